/*
 * Holds a scroll container's keys on top of those ViewModel reads. The four handlers are kept as
 * the objects ModelData returns and are not checked here.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

/**
 * A container that scrolls its children, "vertical" (the default) or "horizontal", with the
 * script handlers of its scroll and touch events.
 */
public class ScrollViewModel extends ViewModel {

    private static final long serialVersionUID = 1L;

    public Object onchange;
    public Object ontouchdown;
    public Object ontouchmove;
    public Object ontouchup;
    public boolean decelerationEnabled = true;
    private String direction = "vertical";

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        onchange = data.getObject("onchange");
        ontouchdown = data.getObject("ontouchdown");
        ontouchmove = data.getObject("ontouchmove");
        ontouchup = data.getObject("ontouchup");
        // Deceleration stays on unless the layout sets it to false.
        decelerationEnabled = data.getBoolean("decelerationEnabled", true);
        // Only a given direction replaces the current one, so merging data without the key keeps
        // "vertical" or whatever an earlier merge set.
        if (data.getString("direction") != null) {
            direction = data.getString("direction");
        }
    }

    public boolean getDecelerationEnabled() {
        return decelerationEnabled;
    }

    public void setDecelerationEnabled(boolean decelerationEnabled) {
        this.decelerationEnabled = decelerationEnabled;
    }

    public String getDirection() {
        return direction;
    }
}
