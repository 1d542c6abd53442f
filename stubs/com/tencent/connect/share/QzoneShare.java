// Stand-in for the Tencent QQ SDK (com.tencent.connect), which no registry serves: a share to QQ
// zone refuses (the QQ app and its servers can't be reached from here).
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QzoneShare {

    private final QQToken token;

    public QzoneShare(Context context, QQToken token) {
        this.token = token;
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        String reason = token.isSessionValid() ? "QQ zone sharing is not available" : "not signed in to QQ";
        listener.onError(new UiError(-1, reason, null));
    }
}
