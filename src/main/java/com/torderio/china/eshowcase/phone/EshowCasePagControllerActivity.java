package com.torderio.china.eshowcase.phone;

import android.view.KeyEvent;

import com.hp.eos.android.activity.PageContainerActivity;
import com.torderio.china.eshowcase.phone.live.ActivityLifeManager;

/**
 * The app's page activity: the framework's, with the live room's overlays told of its lifecycle
 * and given the back key first.
 */
public class EshowCasePagControllerActivity extends PageContainerActivity {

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
