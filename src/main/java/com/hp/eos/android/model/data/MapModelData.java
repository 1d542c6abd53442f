/*
 * Reads widget definitions out of a java.util.Map, with nested tables also wrapped as
 * MapModelData.
 */
package com.hp.eos.android.model.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Model data over a map: a JSON object parsed by JSONUtil, or a script's table.
 */
public class MapModelData extends ModelData {

    /**
     * Kept as given, not copied, so later changes to the map show through the getters.
     */
    private final Map<?, ?> map;

    public MapModelData(Map<?, ?> map) {
        this.map = map;
    }

    @Override
    public Object getObject(String key) {
        return map.get(key);
    }

    @Override
    public boolean has(String key) {
        return map.containsKey(key);
    }

    @Override
    public Iterable<ModelData> each(String key) {
        List<ModelData> items = new ArrayList<ModelData>();
        Object value = map.get(key);
        // A value that is missing or is not a List gives an empty result. Entries that are not
        // maps are skipped, so a list like [{...}, 3, "x"] yields one item.
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Map) {
                    items.add(new MapModelData((Map<?, ?>) item));
                }
            }
        }
        return items;
    }
}
