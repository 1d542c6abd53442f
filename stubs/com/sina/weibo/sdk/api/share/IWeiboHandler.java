// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves: what is told of
// the Weibo app's answers.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
