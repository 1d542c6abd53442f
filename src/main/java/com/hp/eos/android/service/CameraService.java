package com.hp.eos.android.service;

import com.hp.eos.luajava.LuaFunction;

/**
 * Takes a photo with the device's camera app.
 */
public interface CameraService {

    /** Calls {@code ok} with the photo (an image object), or {@code fail} when none was taken. */
    void takePhoto(LuaFunction ok, LuaFunction fail);
}
