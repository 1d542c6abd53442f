// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves: whether the
// SDK logs.
package com.sina.weibo.sdk.utils;

public class LogUtil {

    public static boolean sIsLogEnable = false;
}
