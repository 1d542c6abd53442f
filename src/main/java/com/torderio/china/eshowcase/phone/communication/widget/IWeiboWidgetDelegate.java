/*
 * Declares a Weibo widget's calls: a named invoke with values and a callback name, a UI-thread
 * login, HTML built from values, and UTC date formatting.
 */
package com.torderio.china.eshowcase.phone.communication.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

import java.util.Map;

public interface IWeiboWidgetDelegate extends Delegate{ 
    void invoke(String method, Map<String, Object> ineVal,String cbName);
    
    @UIThread
    void login();

    
    String generateHtml(Map<String, Object> vals);
    
    String formatUTCDateTime(String utc,String format);
}
