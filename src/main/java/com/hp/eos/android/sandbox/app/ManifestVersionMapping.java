package com.hp.eos.android.sandbox.app;

import com.hp.eos.android.model.Manifest;

/**
 * Tells whether an app's manifest is new or of another version than the one installed.
 */
public interface ManifestVersionMapping {

    /**
     * True when no app with this id is known, or the known one's version differs.
     */
    boolean isAppChanged(Manifest manifest);
}
