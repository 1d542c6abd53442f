package com.hp.eos.android.delegate;

/**
 * Marks the interfaces whose methods a widget or page offers to scripts.
 */
public interface Delegate {
}
