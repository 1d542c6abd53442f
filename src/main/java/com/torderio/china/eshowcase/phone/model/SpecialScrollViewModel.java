/*
 * Extends the scroll view model with two untyped values, "onSwipe" and "onTouch". Both are public
 * fields and also have getters and setters.
 */
package com.torderio.china.eshowcase.phone.model;

import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.model.data.ModelData;

public class SpecialScrollViewModel extends ScrollViewModel {
    
    private static final long serialVersionUID = 1L;
    
    public Object onSwipe;
    public Object onTouch;
    
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        
        // The has checks mean a merge without the key keeps the earlier value and does not clear
        // it, unlike the models here that assign on every merge.
        if (data.has("onSwipe"))
            this.onSwipe = data.getObject("onSwipe");
        if (data.has("onTouch"))
            this.onTouch = data.getObject("onTouch");
        
    }
    
    public Object getOnTouch() {
        return onTouch;
    }
    
    public void setOnTouch(Object onTouch) {
        this.onTouch = onTouch;
    }
    
    public Object getOnSwipe() {
        return onSwipe;
    }
    
    public void setOnSwipe(Object onSwipe) {
        this.onSwipe = onSwipe;
    }
    
}
