/*
 * Carries the two Lua callbacks that ContactWidget uses; ContactWidget calls the success one with
 * a picked contact's name and phone after the picker returns.
 */
package com.torderio.china.eshowcase.phone.contact;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.luajava.LuaFunction;

public class ContactModel extends UIModel {
    
    private LuaFunction successFunction;
    
    private LuaFunction fialFunction;

    /**
     * Missing entries leave the callbacks null, and an entry that is not a LuaFunction makes the
     * cast throw ClassCastException.
     */
    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        this.setSuccessFunction((LuaFunction) modelData.getObject("success"));
        
        this.setFialFunction((LuaFunction) modelData.getObject("fail"));
    }

    public LuaFunction getSuccessFunction() {
        return successFunction;
    }

    public void setSuccessFunction(LuaFunction successFunction) {
        this.successFunction = successFunction;
    }

    public LuaFunction getFialFunction() {
        return fialFunction;
    }

    public void setFialFunction(LuaFunction fialFunction) {
        this.fialFunction = fialFunction;
    }
    
}
