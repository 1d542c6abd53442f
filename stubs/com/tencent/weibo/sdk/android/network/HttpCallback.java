// Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no registry serves:
// the answer of a request.
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {

    void onResult(Object object);
}
