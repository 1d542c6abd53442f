/*
 * Abstracts a source of an ESize value, read through getSize.
 */
package com.hp.eos.android.activity;

import com.hp.eos.android.adapter.ESize;

public interface SizeManager {
	ESize getSize();
}
