/*
 * Holds a spin wheel's style number and its center point, both read from ModelData after UIModel's
 * keys. The center is kept as two PNum values, and getters and setters expose all three fields.
 */
package com.torderio.china.eshowcase.phone.model;

import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

/**
 * SpinWheel Model<br>
 * style: animation style for the spin wheel
 */
public class SpinWheelModel extends UIModel {
    
    private static final long serialVersionUID = 1L;
    
    private int style;
    private PNum centerX;
    private PNum centerY;
    
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        // Read into a primitive int with no default passed, so a missing key depends on what
        // getInteger returns.
        style = data.getInteger("style");
        
        // Kept as PNum and not converted here; whoever uses them turns them into pixels.
        centerX = data.getPNum("centerX");
        centerY = data.getPNum("centerY");
    }
    
    public int getStyle() {
        return style;
    }
    
    public void setStyle(int style) {
        this.style = style;
    }
    
    public PNum getCenterX() {
        return centerX;
    }
    
    public void setCenterX(PNum centerX) {
        this.centerX = centerX;
    }
    
    public PNum getCenterY() {
        return centerY;
    }
    
    public void setCenterY(PNum centerY) {
        this.centerY = centerY;
    }
}
