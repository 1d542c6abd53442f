package com.hp.eos.luajava;

/**
 * Several values returned at once: a method that returns one gives the script that many results.
 */
public class PackedArray {

    final Object[] values;

    public PackedArray(Object... values) {
        // A null array, e.g. new PackedArray((Object[]) null), gives one nil result, not zero.
        this.values = values == null ? new Object[]{null} : values;
    }
}
