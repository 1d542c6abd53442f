/*
 * Activity events from ActivityLifeManager; a true onDestroy keeps the listener after a back key.
 */
package com.torderio.china.eshowcase.phone.live;

public interface ActivityListener {

    boolean onDestroy();
    void onPause();
    void onResume();

}
