/*
 * Adjusts the settings of the WebView created by the base widget. On API 16 and higher it enables
 * universal access from file URLs through reflection, then turns on the wide viewport,
 * single-column layout and overview mode.
 */
package com.torderio.china.eshowcase.phone.widget;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.WebViewWidget;

import java.lang.reflect.Method;

public class SpecialWebViewWidget extends WebViewWidget {

    public SpecialWebViewWidget(WebViewModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        super.onCreateView(context);

        // getMethod throws instead of returning null when the method is missing. Any reflection
        // failure is printed, and setup continues with the remaining settings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            Class<?> clazz = ((WebView) innerView()).getSettings().getClass();
            Method method = null;
            try {
                method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if(method != null){
                    method.invoke(((WebView) innerView()).getSettings(), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ((WebView) innerView()).getSettings().setUseWideViewPort(true);
        ((WebView) innerView()).getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ((WebView) innerView()).getSettings().setLoadWithOverviewMode(true);
    }
}
