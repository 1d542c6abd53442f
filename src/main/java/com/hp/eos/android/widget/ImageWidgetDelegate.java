package com.hp.eos.android.widget;

import android.graphics.Bitmap;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.Delegate;

/**
 * What scripts call on an image widget: its source, scale and placeholder, and the image it
 * shows.
 */
public interface ImageWidgetDelegate extends Delegate {

    Bitmap getImage();

    /** The image shown, for a script; null when there is none. */
    default LuaImage _LUA_getImage() {
        // Scripts see this method as getImage, ahead of the plain getImage, so they get a LuaImage
        // rather than a Bitmap. Null reaches the script as nil.
        Bitmap image = getImage();
        return image == null ? null : LuaImage.create(image);
    }

    void setSrc(Object src);

    Object getSrc();

    void setScale(String scale);

    String getScale();

    String getPlaceholder();

    /** The image shown, as JPEG in Base64. */
    String getImageBase64String();

    void setData(Object data);

    void setImage(LuaImage image);
}
