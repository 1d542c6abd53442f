package com.torderio.china.eshowcase.phone.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device.
 */
public class SystemUtil {

    /** True on a large or bigger screen. */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits, so both LARGE and XLARGE pass.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
