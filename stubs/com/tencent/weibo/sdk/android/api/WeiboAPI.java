// Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no registry serves:
// posting refuses (Tencent Weibo's servers can't be reached from here): the answer carries an
// error message and no data.
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

public class WeiboAPI {

    public WeiboAPI(AccountModel account) {
    }

    public void addPic(Context context, String content, String format, double longitude, double latitude, Bitmap pic,
            int syncflag, int compatibleflag, HttpCallback callback, Class<?> mClass, int resultType) {
        refuse(callback);
    }

    public void addWeibo(Context context, String content, String format, double longitude, double latitude,
            int syncflag, int compatibleflag, HttpCallback callback, Class<?> mClass, int resultType) {
        refuse(callback);
    }

    private void refuse(HttpCallback callback) {
        ModelResult result = new ModelResult();
        result.setError_message("Tencent Weibo posting is not available");
        callback.onResult(result);
    }
}
