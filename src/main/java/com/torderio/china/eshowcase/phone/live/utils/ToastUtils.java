/*
 * Shows MToast messages from any thread by posting their creation to a handler on the main looper.
 * The short and long variants differ only in duration, and the int overloads first resolve string
 * resource ids to text.
 */
package com.torderio.china.eshowcase.phone.live.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Bound to the main looper so background threads, such as the share senders, can request
     * toasts.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Object synObj = new Object();

    public static void showBaseToast(final Context context, final int time, final String... msg) {
        handler.post(new Runnable() {
            public void run() {
                // Each toast is created and configured under the shared synObj lock.
                synchronized (synObj) {
                    MToast toast = new MToast(context);
                    toast.setDuration(time);
                    toast.setView(1, msg);
                }
            }
        });
    }


    /**
     * Toast提示
     */
    public static void showToast(Context context, String... msg) {
        showBaseToast(context, Toast.LENGTH_SHORT, msg);
    }

    /**
     * Toast提示
     */
    public static void showLongToast(Context context, String... msg) {
        showBaseToast(context, Toast.LENGTH_LONG, msg);
    }


    /**
     * Toast提示
     */
    public static void showToast(Context context, int... msg) {
        // Each resource id is resolved to its string in order; a null array is passed on as null.
        String[] str = null;

        if (msg != null) {
            str = new String[msg.length];
            for (int i = 0; i < msg.length; i++) {
                str[i] = context.getResources().getString(msg[i]);
            }
        }
        showToast(context, str);
    }

    /**
     * Toast提示
     */
    public static void showLongToast(Context context, int msg) {
        showLongToast(context, context.getResources().getString(msg));
    }


}
