package com.hp.eos.android.model.data;

import com.hp.eos.android.utils.JSONUtil;

import java.util.Map;

/**
 * Turns a widget definition into model data: a map (a script's table) or a JSON object string.
 */
public class ModelDataFactory {

    /** Null when {@code source} is neither a map nor a JSON object. */
    public static ModelData parse(Object source) {
        // Model data already made is returned as it is, not copied.
        if (source instanceof ModelData) {
            return (ModelData) source;
        } else if (source instanceof Map) {
            return new MapModelData((Map<?, ?>) source);
        } else if (source instanceof String) {
            // A string that JSONUtil can't read as an object gives null, not an empty model.
            Map<String, Object> map = JSONUtil.toHashMap((String) source);
            return map == null ? null : new MapModelData(map);
        }
        return null;
    }
}
