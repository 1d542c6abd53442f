/*
 * Declares the delegate type that RoundViewWidget implements, adding nothing to Delegate.
 */
package com.torderio.china.eshowcase.phone.widget;

import com.hp.eos.android.delegate.Delegate;

public interface RoundViewWidgetDelegate extends Delegate {

}
