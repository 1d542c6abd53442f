package com.zallato.reader.view.book.model;

/**
 * 媒体状态枚举
 */
public enum MediaState {
	/**
	 * Three states only; code that switches on this enum must handle each one.
	 */
	PLAYING, // 播放状态
	STOP, // 停止状态
	PAUSE;// 暂停状态
}
