package com.torderio.china.eshowcase.phone.live.widget.flowanimation;

import android.view.View;

/**
 * Controls for the flower effect: start, stop, speed by audience size and extra burst on click.
 */
public interface IFlowerAnimationClickListener {
	/**
	 * 添加一朵花 快速连续点击效果
	 */
	void addFlowerClick();

	/**
	 * 
	 * 重设flower的速度
	 * 
	 * @param number
	 */
	void resetFlowerSpeedByNumber(int number);

	/**
	 * 开启动画
	 * 
	 * @param viewScan
	 */
	void startAnimation(View viewScan);

	/**
	 * 关闭动画
	 */
	void stopAnimation();
}
