package com.hp.torderio.sns;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaFunction;

public interface ShareWidgetDelegate extends Delegate {
    public void setCallback(LuaFunction callback);
    public void setImage(Object imageData);
    public void setSendweixin(Object text);
}
