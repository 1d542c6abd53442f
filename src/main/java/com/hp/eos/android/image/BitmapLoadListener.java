package com.hp.eos.android.image;

import android.graphics.Bitmap;

/**
 * Told when an image has been loaded, or could not be.
 */
public interface BitmapLoadListener {

    void onSucceed(Bitmap bitmap);

    void onFailed();
}
