package com.hp.eos.android.image;

import com.hp.eos.android.utils.RealtimeDrawable;

/**
 * Told when an image has been loaded as a drawable, or could not be.
 */
public interface DrawableLoadListener {

    void onSucceed(RealtimeDrawable drawable);

    void onFailed();
}
