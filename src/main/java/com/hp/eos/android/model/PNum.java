package com.hp.eos.android.model;

import java.io.Serializable;

/**
 * A length of a layout: a fixed value in reference units, a percentage of a base length ("50%"),
 * "auto", or nothing at all (the key was left out or couldn't be read).
 */
public class PNum implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kind tells null and auto apart from a value; both keep value 0.
     */
    private static final int NULL = 0;
    private static final int VALUE = 1;
    private static final int AUTO = 2;

    /**
     * Shared instance with public mutable fields, so it must never be written to.
     */
    public static final PNum ZERO = pnumWith(0, false);

    /** The number: reference units, or percent when {@link #percentage} is set. */
    public float value;
    public boolean percentage;
    private final int kind;

    private PNum(int kind, float value, boolean percentage) {
        this.kind = kind;
        this.value = value;
        this.percentage = percentage;
    }

    public static PNum pnumWith(float value, boolean percentage) {
        return new PNum(VALUE, value, percentage);
    }

    /**
     * A number is a fixed value; a string is "auto", a number of percent ending in "%", or a
     * number; a PNum is itself. Anything else, or a string that is none of those, gives a null
     * PNum.
     */
    public static PNum pnumWithObject(Object object) {
        if (object instanceof PNum) {
            // Returned as it is, not copied, so both holders share one instance.
            return (PNum) object;
        } else if (object instanceof Number) {
            return pnumWith(((Number) object).floatValue(), false);
        } else if (object instanceof String) {
            // Whitespace is trimmed around the number and before the %, so " 50 % " is 50 percent.
            String text = ((String) object).trim();
            if ("auto".equalsIgnoreCase(text)) {
                return new PNum(AUTO, 0, false);
            }
            boolean percent = text.endsWith("%");
            if (percent) {
                text = text.substring(0, text.length() - 1).trim();
            }
            try {
                // parseFloat also takes forms like "1e2", which gives 100.
                return pnumWith(Float.parseFloat(text), percent);
            } catch (NumberFormatException e) {
                // An unreadable string gives a null PNum rather than an exception.
                return new PNum(NULL, 0, false);
            }
        }
        return new PNum(NULL, 0, false);
    }

    public boolean isNull() {
        return kind == NULL;
    }

    public boolean isNotNull() {
        return kind != NULL;
    }

    public boolean isAuto() {
        return kind == AUTO;
    }

    public boolean isPercentage() {
        // Null and auto are never percentages, so isNotPercentage is true for them.
        return kind == VALUE && percentage;
    }

    public boolean isNotPercentage() {
        return !isPercentage();
    }

    public boolean isFixedValue() {
        return kind == VALUE && !percentage;
    }

    /** The length against {@code base} for a percentage; {@code def} for a null or auto PNum. */
    public float getValue(float base, float def) {
        if (kind != VALUE) {
            return def;
        }
        // Base 320 with 50% gives 160; a fixed 20 gives 20 whatever the base is.
        return percentage ? base * value / 100f : value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PNum)) {
            return false;
        }
        PNum other = (PNum) o;
        // All nulls are equal, and so are all autos; value and percentage only count for a value.
        return kind == other.kind && (kind != VALUE || (value == other.value && percentage == other.percentage));
    }

    @Override
    public int hashCode() {
        return kind == VALUE ? Float.floatToIntBits(value) * 2 + (percentage ? 1 : 0) : kind;
    }

    @Override
    public String toString() {
        // 50 percent prints as "50.0%", since the float is printed as it is.
        return kind == NULL ? "null" : kind == AUTO ? "auto" : percentage ? value + "%" : String.valueOf(value);
    }
}
