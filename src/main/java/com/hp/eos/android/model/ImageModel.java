package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

/**
 * An image: its source (a file of the app, a URL, a LuaImage or a Bitmap), how it is scaled
 * into the frame, and the file shown until it has loaded.
 */
public class ImageModel extends UIModel {

    private static final long serialVersionUID = 1L;

    public Object src;
    public String scale;
    private String placeholder;

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        // Read as an object because src need not be a string.
        src = data.getObject("src");
        scale = data.getString("scale");
        placeholder = data.getString("placeholder");
    }

    public Object getSrc() {
        return src;
    }

    public void setSrc(Object src) {
        this.src = src;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
}
