/*
 * Start and stop calls, implemented by SpinWheelWidget to show and hide its spinner.
 */
package com.torderio.china.eshowcase.phone.widget;

import com.hp.eos.android.delegate.Delegate;

public interface SpinWheelWidgetDelegate extends Delegate {
    void start();
    void stop();
}
