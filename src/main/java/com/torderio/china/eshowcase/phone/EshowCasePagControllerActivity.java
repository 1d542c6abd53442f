package com.torderio.china.eshowcase.phone;

import android.content.Intent;
import android.view.KeyEvent;

import com.hp.eos.android.activity.PageContainerActivity;
import com.torderio.china.eshowcase.phone.live.ActivityLifeManager;
import com.torderio.china.eshowcase.phone.sns.QzoneService;
import com.torderio.china.eshowcase.phone.sns.sina.Sina_WB_ShareUtil;

/**
 * The app's page activity: the framework's, with the live room's overlays told of its lifecycle
 * and given the back key first, and the QQ and Sina Weibo sign-ins' results handed to their shares.
 */
public class EshowCasePagControllerActivity extends PageContainerActivity {

    /** The Sina Weibo share in progress, which gets the sign-in result and Weibo's answer. */
    public Sina_WB_ShareUtil mshareUtils;

    /** The QZone share last started, which gets the QQ sign-in's result. */
    public static QzoneService mQzoneService;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mshareUtils != null) {
            mshareUtils.authCallBack(requestCode, resultCode, data);
        }
        if (mQzoneService != null) {
            mQzoneService.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mshareUtils != null) {
            mshareUtils.handleWeiboResponse(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifeManager.doResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityLifeManager.doPause();
    }

    @Override
    protected void onDestroy() {
        ActivityLifeManager.doDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && ActivityLifeManager.doBackKeyDown()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
