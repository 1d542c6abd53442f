package com.hp.torderio.superpay;

/**
 * Bitmap helpers of the WeChat share, under the name the old share service imports.
 */
public class WXUtil extends com.hp.torderio.sns2.Util {
}
