package com.hp.eos.android.service.dialog;

import android.content.Context;

/**
 * Base for progress overlays: a maximum and a current value.
 */
public abstract class ProgressDialog extends CustomizableDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    /**
     * The value setProgress counts up to.
     */
    public abstract void setMax(int max);

    public abstract int getMax();

    /**
     * Counted against getMax().
     */
    public abstract void setProgress(int value);
}
