package com.hp.eos.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.service.CameraServiceImpl;

import java.io.IOException;
import java.io.InputStream;

/**
 * "photo": takes a photo with the app's camera screen (the app's camera service), or picks one
 * from the gallery; either reaches the script as an image object.
 */
public class LUA_PhotoServiceImpl extends CameraServiceImpl {

    /**
     * Tags the result of the gallery pick among the page container's results.
     */
    static final int PICK_REQUEST_CODE = 0x5048;

    private final Context context;

    public LUA_PhotoServiceImpl(Context context) {
        this.context = context;
    }

    /** Lets the user pick an image; {@code ok} gets it, {@code fail} is called when none was picked. */
    @UIThread
    public void pickPhoto(final LuaFunction ok, final LuaFunction fail) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the pick to images, of any format.
        intent.setType("image/*");
        GlobalSandbox.sandbox().pageContainer.startActivityForResult(intent, PICK_REQUEST_CODE,
                new PageController.PageActivityIntentCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // A cancel, a result without data, or a file that does not decode all end
                        // in fail; ok has no null check, fail may be null.
                        Bitmap picked = resultCode == Activity.RESULT_OK && data != null ? decode(data.getData()) : null;
                        if (picked != null) {
                            ok.executeWithoutReturnValue(LuaImage.create(picked));
                        } else if (fail != null) {
                            fail.executeWithoutReturnValue();
                        }
                    }
                });
    }

    /**
     * Null for a missing uri, an I/O error, or content BitmapFactory cannot decode.
     */
    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed whether the decode succeeds or not.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
