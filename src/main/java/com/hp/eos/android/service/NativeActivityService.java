package com.hp.eos.android.service;

import android.app.Activity;

/**
 * The app's own Android screens that scripts open by a name.
 */
public interface NativeActivityService {

    /**
     * The instance is found through CurrentService under the name "nativeActivityService".
     */
    NativeActivityService nativeActivityService = CurrentService.of(NativeActivityService.class, "nativeActivityService");

    /**
     * Registering a name again points it at the new screen.
     */
    void regist(String name, Class<? extends Activity> activity);

    /** Opens the screen registered as {@code name} with the script's parameters; false when there is none. */
    boolean start(String name, Object params);
}
