// Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no registry serves:
// the answer of a request: its data, or an error message.
package com.tencent.weibo.sdk.android.model;

public class ModelResult {

    private Object obj;
    private String error_message;

    public Object getObj() {
        return obj;
    }

    public String getError_message() {
        return error_message;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }
}
