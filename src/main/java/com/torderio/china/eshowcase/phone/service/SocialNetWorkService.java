/*
 * Contract for sharing an info map, with Lua callbacks for success, failure, cancel and finish.
 */
package com.torderio.china.eshowcase.phone.service;

import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

public interface SocialNetWorkService {

    public void share(Map<String, Object> info, LuaFunction onSuccess, LuaFunction onFailed, LuaFunction onCancel,
            LuaFunction onFinish);

}
