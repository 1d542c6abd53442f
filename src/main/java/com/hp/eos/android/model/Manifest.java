package com.hp.eos.android.model;

import java.util.Collections;
import java.util.Map;

/**
 * An app's manifest.json: its id, version, start page, metadata and pages (see the README).
 */
public class Manifest {

    private final Map<String, Object> values;

    public Manifest(Map<String, Object> values) {
        // The map is kept as given and read on every call.
        this.values = values;
    }

    public String getAppId() {
        // Null when absent; a non-string id throws ClassCastException.
        return (String) values.get("id");
    }

    public String getVersion() {
        Object version = values.get("version");
        // A number turns into a string with toString, so 2 gives "2". Absent gives "0".
        return version == null ? "0" : version.toString();
    }

    /** The page an app opens on when no page is named; "index" by default. */
    public String getStartPage() {
        Object start = values.get("startPage");
        return start == null ? "index" : start.toString();
    }

    /** The app's mode, which lists of apps filter on; "app" by default. */
    public String getMode() {
        Object mode = values.get("mode");
        return mode == null ? "app" : mode.toString();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMetadata() {
        Object metadata = values.get("metadata");
        // A missing or non-map value gives an immutable empty map, so callers must not write to
        // it.
        return metadata instanceof Map ? (Map<String, Object>) metadata : Collections.<String, Object>emptyMap();
    }

    /** The entry of a page in "pages", or an empty map. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPage(String pageId) {
        Object pages = values.get("pages");
        // Both levels are checked with instanceof, so a badly shaped manifest gives an empty map
        // rather than an exception.
        Object page = pages instanceof Map ? ((Map<String, Object>) pages).get(pageId) : null;
        return page instanceof Map ? (Map<String, Object>) page : Collections.<String, Object>emptyMap();
    }
}
