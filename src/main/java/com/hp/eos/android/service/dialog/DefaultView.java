package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * What an overlay shows when its layout is missing: a spinner.
 */
public class DefaultView extends ProgressBar {

    public DefaultView(Context context) {
        // A ProgressBar's default style is the indeterminate spinner.
        super(context);
    }
}
