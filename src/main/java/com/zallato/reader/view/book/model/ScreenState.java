/*
 * Two orientation values used as the screen state in media messages.
 */
package com.zallato.reader.view.book.model;

/**
 * 屏幕状态枚举
 */
public enum ScreenState {
	LANDSCAPE, PORTRAIT;
}
