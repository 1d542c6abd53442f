package com.zallato.reader.util;

import android.content.Context;

/**
 * Finds the reader's layouts, views and dimensions by name in the host app's resources.
 */
public class ResourceHelper {

	/**
	 * getIdentifier returns 0 when the host package has no resource of that name and kind, so
	 * callers must check for 0.
	 */
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static int getDimenId(Context context, String name) {
		return context.getResources().getIdentifier(name, "dimen", context.getPackageName());
	}
}
