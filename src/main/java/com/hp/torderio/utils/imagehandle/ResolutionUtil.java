/*
 * Scales sizes drawn for a 640x960 design layout to the current screen and converts between dp and
 * pixels. setDefinedSize reads the display metrics once, so ratio and density reflect the screen
 * at that call; the ToIPhone methods always use the 640x960 constants, whatever size was defined.
 */
package com.hp.torderio.utils.imagehandle;

import android.util.DisplayMetrics;

import com.hp.eos.android.context.RuntimeContext;

public class ResolutionUtil {

	public final static int IPHONE_WIDTH = 640;
	public final static int IPHONE_HEIGHT = 960;
	private float screenWidth, screenHeight;
	private float definedWidth, definedHeight;
	private float ratio;
	private float density;

	public ResolutionUtil() {
		setDefinedSize(IPHONE_WIDTH, IPHONE_HEIGHT);
	}

	public void setDefinedSize(int width, int height) {
		definedWidth = width;
		definedHeight = height;

		DisplayMetrics metric = RuntimeContext.getContext().getResources().getDisplayMetrics();
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;

		// Takes the smaller factor so the scaled layout fits both directions; a 1080x1920 screen
		// gives min(2, 1.6875) = 1.6875, so 20 becomes 33.
		ratio = Math.min(screenHeight / definedHeight, screenWidth / definedWidth);
		density = metric.density;
	}

	/**
	 * 获取某个距离基于定义分辨率的在当前手机上的兼容距离
	 */
	public int getCompatibleCoordinate(int position) {
		return (int) (position * ratio);
	}

	/**
	 * 获取字体基于定义分辨率的在当前手机上的兼容字体大小
	 */
	public int getCompatibleFontSize(int fontSize) {
		return (int) (fontSize * ratio);
	}

	/**
	 * @return 当前手机分辨率宽度
	 */
	public int getScreenWidth() {
		return (int) screenWidth;
	}

	/**
	 * @return 当前手机分辨率高度
	 */
	public int getScreenHeight() {
		return (int) screenHeight;
	}

	/**
	 * @return 当前手机尺寸与定义尺寸的比例
	 */
	public float getRatio() {
		return ratio;
	}

	/**
	 * @return 设定的界面宽度
	 */
	public float getDefinedWidth() {
		return definedWidth;
	}

	/**
	 * @return 设定的界面高度
	 */
	public float getDefinedHeight() {
		return definedHeight;
	}
	
	/**
	 * @return 当前手机尺寸与界面设计尺寸（按照IPHONE）的比例
	 */
	public float getRatioToIPhone() {
		return Math.min(screenHeight / (float)IPHONE_HEIGHT, screenWidth / (float)IPHONE_WIDTH);
	}
	
	/**
	 * 获取某个距离基于IPHONE分辨率的在当前手机上的兼容距离
	 */
	public int getCoordinateToIPhone(int position) {
		return (int) (position * getRatioToIPhone());
	}
	
	/**
	 * 获取字体基于IPHONE分辨率的在当前手机上的兼容字体大小
	 */
	public int getFontSizeToIPhone(int fontSize) {
		return (int) (fontSize * getRatioToIPhone());
	}
	
	public int dip2px(float dp) {
	    // Adding 0.5 before truncating rounds non-negative values to the nearest pixel; at density
	    // 2.75, 10 dp gives 28.
	    return (int) (dp * density + 0.5f);
	}

	public int px2dip(float px) {
	    return (int) (px / density + 0.5f);
	}
}
