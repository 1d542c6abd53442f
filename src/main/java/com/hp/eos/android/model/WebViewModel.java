package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

/**
 * A web view: the page it opens, a URL or a file of the app.
 */
public class WebViewModel extends UIModel {

    private static final long serialVersionUID = 1L;

    private String src;

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        // Always overwritten, so a definition without "src" sets it to null.
        src = data.getString("src");
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
