/*
 * Serializable record of screen orientation, play state, overlay id and page number for passing
 * media status.
 */
package com.zallato.reader.view.book.model;

import java.io.Serializable;

/**
 * 封装媒体信息的类，便于传递媒体的各个状态
 */
public class QPMediaMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String FLAG = "overlayInfo";
	public ScreenState screenState;
	public MediaState playState;
	public String overlayId;
	public int pageNum;
}
