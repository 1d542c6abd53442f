// Stand-in for the old Sina Weibo SDK (com.weibo.sdk.android), which no registry serves: the
// answer of a sign-in.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onError(WeiboDialogError e);

    void onCancel();
}
