package com.hp.torderio.utils.imagehandle;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An activity that tells the jobs started on it (Util.startBackgroundJob) when it is destroyed, so
 * that they close their dialogs with it.
 */
public class MonitoredActivity extends Activity {

    private final ArrayList<Runnable> mOnDestroy = new ArrayList<Runnable>();

    void addOnDestroy(Runnable r) {
        mOnDestroy.add(r);
    }

    void removeOnDestroy(Runnable r) {
        mOnDestroy.remove(r);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Runnable r : new ArrayList<Runnable>(mOnDestroy)) {
            r.run();
        }
    }
}
