package com.torderio.china.eshowcase.phone.service;

import com.hp.eos.luajava.LuaFunction;

/**
 * Description： 一个 返回 拍照图片路径的服务 
 */
public interface CameraService {
	/**
	 * 提供一个方法 执行 OK 函数
	 * @param okFunc lua 拍照成功后调用的函数
	 * @param failFunc  lua 拍照失败后要 调用的函数
	 * @param maskImageFunc 显示蒙级图片的 fun
	 */
	public void takePhoto(final LuaFunction okFunc,final LuaFunction failFunc,final LuaFunction maskImageFunc);

}
