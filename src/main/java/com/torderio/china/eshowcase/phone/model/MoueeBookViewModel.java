/*
 * Keeps four untyped values from ModelData, under the keys "onTurnPage", "willTurnPage",
 * "onPageTouched" and "onBookParsed", for a book-style page view. UIModel reads its own keys
 * first, then each value is stored as given, and getters and setters expose them.
 */
package com.torderio.china.eshowcase.phone.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class MoueeBookViewModel extends UIModel{
    
    private static final String TAG = "MoueeBookViewModel";
    
    private Object onTurnPage;
    private Object willTurnPage;
    private Object onPageTouched;
    private Object onBookParsed;
    
    @Override
    public void mergeFromModelData(ModelData data) {
        // The parent merge runs first so UIModel's own fields are filled before this class reads
        // its four keys.
        super.mergeFromModelData(data);
        // Each key is read on every merge, so a later merge replaces all four values with whatever
        // getObject returns.
        onTurnPage=data.getObject("onTurnPage");
        willTurnPage=data.getObject("willTurnPage");
        onPageTouched=data.getObject("onPageTouched");
        onBookParsed=data.getObject("onBookParsed");
    }

    public Object getOnTurnPage() {
        return onTurnPage;
    }

    public void setOnTurnPage(Object onTurnPage) {
        this.onTurnPage = onTurnPage;
    }

    public Object getWillTurnPage() {
        return willTurnPage;
    }

    public void setWillTurnPage(Object willTurnPage) {
        this.willTurnPage = willTurnPage;
    }

    public Object getOnPageTouched() {
        return onPageTouched;
    }

    public void setOnPageTouched(Object onPageTouched) {
        this.onPageTouched = onPageTouched;
    }

    public Object getOnBookParsed() {
        return onBookParsed;
    }

    public void setOnBookParsed(Object onBookParsed) {
        this.onBookParsed = onBookParsed;
    }
    
}
