/*
 * Reads three untyped values from ModelData under the keys "doDeleteImage", "doAddPic" and
 * "showLargePic" after UIModel's own keys, and exposes them through getters and setters.
 */
package com.torderio.china.eshowcase.phone.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class DynamicGridModel extends UIModel {
    private static final long serialVersionUID = 1L;
    
    private Object showLargePic;
    private Object doDeleteImage;
    private Object doAddPic;
    
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        // Each value is stored as the script gave it, with no type check, so users of the getters
        // must check its type before they use it.
        doDeleteImage=data.getObject("doDeleteImage");
        doAddPic=data.getObject("doAddPic");
        showLargePic=data.getObject("showLargePic");
    }
    
    public Object getShowLargePic() {
        return showLargePic;
    }

    public void setShowLargePic(Object showLargePic) {
        this.showLargePic = showLargePic;
    }

    public Object getDoDeleteImage() {
        return doDeleteImage;
    }
    
    public void setDoDeleteImage(Object doDeleteImage) {
        this.doDeleteImage = doDeleteImage;
    }
    
    public Object getDoAddPic() {
        return doAddPic;
    }
    
    public void setDoAddPic(Object doAddPic) {
        this.doAddPic = doAddPic;
    }
    
}
