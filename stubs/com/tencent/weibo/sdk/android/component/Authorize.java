// Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no registry serves:
// the web sign-in screen, which refuses: it closes at once.
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

public class Authorize extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
