/*
 * Adds cropped-photo retrieval and rotation to the image widget delegate.
 */
package com.torderio.china.eshowcase.phone.widget;

import com.hp.eos.android.widget.ImageWidgetDelegate;

public interface CircleImageWidgetDelegate extends ImageWidgetDelegate {
    String getCroppedPhoto();

    void rotate();

}
