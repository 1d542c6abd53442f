// Stand-in for the old Sina Weibo SDK (com.weibo.sdk.android), which no registry serves: an error
// of the sign-in dialog.
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {

    public WeiboDialogError(String message) {
        super(message);
    }
}
