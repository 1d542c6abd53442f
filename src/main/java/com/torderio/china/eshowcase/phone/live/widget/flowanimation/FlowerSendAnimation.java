/*
 * Holds the shared setup for the flower animation. The constructor reads a ModelFlowerProperty
 * into a flight height in px, one decelerate interpolator, a speed level range and a 50 dp flower
 * size. The current level is the online count divided by the interval, capped at the level
 * maximum, and subclasses turn it into a spawn delay. initBaseConfing runs from the constructor,
 * so an override in a subclass runs before that subclass's field initializers.
 */
package com.torderio.china.eshowcase.phone.live.widget.flowanimation;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

/**
 * @description:送花动画基类
 */
public class FlowerSendAnimation {
	protected static final int FLOWERMOVEWIDTH_DEFAULT = 80;
	/**
	 * 动画效果 1 为原图大小 2 为原图的2倍 3 为变大小效果
	 */
	protected static final byte ANIMATION_SIZE_NORMAL = 1;
	protected static final byte ANIMATION_SIZE_LARGE = 2;
	protected static final byte ANIMATION_SIZE_CHANGE = 3;


	/**
	 * 默认的飞行高度单位dp
	 */
	protected static final int ANIMATION_HEIGHT_DEFAULT = 200;
	/**
	 * 花朵的飞行高度(px)
	 */
	protected int animationHeight = 0;
	/**
	 * 动画开始坐标点
	 */
	protected PointF pointFStart = null;
	protected PointF pointFMiddle = null;
	protected PointF pointFEnd = null;
	/**
	 * 花朵动画的多样性实现
	 */
	protected Interpolator[] interpolators;
	protected boolean isOnDestory = true;
	protected ModelFlowerProperty flowerProperty;
	protected Context context;
	protected Random random = new Random();
	/**
	 * flower动画的最大速度级别
	 */
	protected int animationLevelMax = 1;
	/**
	 * 当前速度等级
	 */
	protected int animationLevelCurrent = 1;
	/**
	 * 一次加速需要增加的用户的数据
	 */
	protected int animationInterval = 0;
	/**
	 * 在线人数
	 */
	protected int onlineUserNumber = 0;
	protected ViewGroup.LayoutParams layoutParams;
	/**
	 * 最大人数
	 */
	protected int maxNumber;
	/**
	 * 花朵横向移动的宽度
	 */
	protected int flowerMoveWidth = FLOWERMOVEWIDTH_DEFAULT;

	/**
	 * 动画开始依据的图像(通常为点击按钮)
	 */
	protected View viewStart;


	public FlowerSendAnimation(ModelFlowerProperty flowerProperty,
							   Context context) {
		super();
		this.flowerProperty = flowerProperty;

		this.context = context;
		initBaseConfing();
	}


	/**
	 * 初始化参数配置
	 */
	protected void initBaseConfing() {
		initAnimationHeight();
		initInterpolator();
		initIntervalLevelMaxNumber();
		initOthers();
	}

	private void initAnimationHeight() {
		if (flowerProperty != null) {
			animationHeight = flowerProperty.getAnimationHeight();
			if (animationHeight == 0) {
				animationHeight = ANIMATION_HEIGHT_DEFAULT;
			}
			// The height is configured in dp, with a default of 200, and converted once: 200 dp at
			// density 2.0 becomes 400 px.
			animationHeight = dip2px(animationHeight);
		}
	}

	private void initInterpolator() {
		interpolators = new Interpolator[1];
		interpolators[0] = new DecelerateInterpolator();

	}

	private void initIntervalLevelMaxNumber() {
		if (flowerProperty != null) {
			maxNumber = flowerProperty.getMaxNumber();
			animationInterval = flowerProperty.getInterval();
			if (maxNumber != 0 && animationInterval != 0) {
				// Integer division happens before Math.round, so 95 / 10 gives 9. Both values must
				// be non-zero to replace the default of 1.
				animationLevelMax = Math.round(maxNumber / animationInterval);
			}
		}
	}

	private void initOthers() {
		// Needs flowerProperty non-null; with a zero interval the level stays at its default.
		if (animationInterval != 0) {
			getCurrentLevelByNumbers(flowerProperty.getOnLineNumbers());
		}
		layoutParams = new ViewGroup.LayoutParams(dip2px(50),
				dip2px(50));
	}

	/**
	 * 根据人数设置速度等级
	 * 
	 * @param onlineUserNumber
	 */
	protected void getCurrentLevelByNumbers(int onlineUserNumber) {
		// Integer division also happens before Math.ceil, so 25 online with an interval of 10
		// gives level 2, and fewer than 10 online gives level 0. The interval must be non-zero or
		// the division throws.
		animationLevelCurrent = (int) Math.ceil(onlineUserNumber
				/ animationInterval);
		if (animationLevelCurrent > animationLevelMax) {
			animationLevelCurrent = animationLevelMax;
		}
	}

	protected int dip2px(float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds positive values to the nearest pixel: 50 dp at density 2.75 is 137.5,
		// which gives 138.
		return (int) (dipValue * scale + 0.5f);
	}

}
