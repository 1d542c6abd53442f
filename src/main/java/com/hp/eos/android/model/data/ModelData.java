package com.hp.eos.android.model.data;

import com.hp.eos.android.model.PNum;

/**
 * The definition of a widget as models read it: a layout table from JSON or from a script, with
 * typed getters over its values. A missing or unreadable value gives the getter's default.
 */
public abstract class ModelData {

    public abstract Object getObject(String key);

    public abstract boolean has(String key);

    /** The tables in the list under {@code key}; empty when there is none. */
    public abstract Iterable<ModelData> each(String key);

    public String getString(String key) {
        Object value = getObject(key);
        if (value == null) {
            return null;
        } else if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
            return String.valueOf(((Number) value).longValue());
        }
        return value.toString();
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    /**
     * A number is truncated toward zero. A string is read as a double first, so "12.7" gives 12.
     * Anything else gives def.
     */
    public Integer getInteger(String key, int def) {
        Object value = getObject(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    /**
     * A number or numeric string converts directly; anything else, or an unparsable string, gives
     * def.
     */
    public float getFloat(String key, float def) {
        Object value = getObject(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /** A boolean, the strings "true" and "false", or a number (0 is false). */
    public boolean getBoolean(String key, boolean def) {
        Object value = getObject(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Any non-zero number is true, 0.5 included.
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String) {
            // Surrounding spaces and case are ignored, so " TRUE " counts; other strings give def.
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text)) {
                return true;
            } else if ("false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return def;
    }

    /**
     * A missing key gives the same empty value that ViewModel uses for unset padding.
     */
    public PNum getPNum(String key) {
        return PNum.pnumWithObject(getObject(key));
    }
}
