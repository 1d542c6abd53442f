/*
 * Starts the system image-capture activity through the sandbox's page container. When the result
 * comes back, the returned bitmap extra becomes a LuaImage for the ok callback; otherwise fail is
 * called. photo holds the check on the result, so it can be tested apart from the intent round
 * trip.
 */
package com.hp.eos.android.service;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.luajava.LuaFunction;

/**
 * Asks the camera app for a photo and hands its picture to the script.
 */
public class CameraServiceImpl implements CameraService {

    /**
     * Passed along with the intent; the callback gets it back as requestCode but does not check
     * it.
     */
    static final int REQUEST_CODE = 0x4341;

    private final GlobalSandbox globalSandbox;

    public CameraServiceImpl(GlobalSandbox globalSandbox) {
        this.globalSandbox = globalSandbox;
    }

    @UIThread
    @Override
    public void takePhoto(final LuaFunction ok, final LuaFunction fail) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        globalSandbox.pageContainer.startActivityForResult(intent, REQUEST_CODE, new PageController.PageActivityIntentCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                Bitmap photo = photo(resultCode, data);
                if (photo != null) {
                    ok.executeWithoutReturnValue(LuaImage.create(photo));
                } else if (fail != null) {
                    fail.executeWithoutReturnValue();
                }
            }
        });
    }

    /** The picture a camera app sent back with its result; null when it took none. */
    static Bitmap photo(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
                ? (Bitmap) data.getExtras().get("data") : null;
    }
}
