/*
 * Stores one corner radius, read as a float from the "radius" key after UIModel's own keys.
 */
package com.torderio.china.eshowcase.phone.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class RoundViewModel extends UIModel {
    private static final long serialVersionUID = 1L;
    
    private float radius;
    
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        // No default is passed, so a missing key yields whatever getFloat returns.
        radius = data.getFloat("radius");
    }
    
    public float getRadius() {
        return radius;
    }
    
    public void setRadius(float radius) {
        this.radius = radius;
    }
    
}
