// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves: the Weibo app's
// answer to a request.
package com.sina.weibo.sdk.api.share;

public abstract class BaseResponse {

    public int errCode;
    public String errMsg;
}
