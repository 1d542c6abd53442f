/*
 * Plain Dialog subclass that adds only the platform constructors, one of which takes a theme
 * resource.
 */
package com.torderio.china.eshowcase.phone.live.widget;

import android.app.Dialog;
import android.content.Context;

public class PrepareDialog extends Dialog {

	public PrepareDialog(Context context) {
		super(context);
	}

	public PrepareDialog(Context context, int theme) {
		super(context, theme);
	}
}
