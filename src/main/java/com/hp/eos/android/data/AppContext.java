package com.hp.eos.android.data;

import java.util.Map;

/**
 * The parameters a page is opened with.
 */
public class AppContext extends EOSMap {

    public AppContext() {
    }

    public AppContext(Map<String, Object> values) {
        // A null map gives an empty context.
        if (values != null) {
            putAll(values);
        }
    }
}
