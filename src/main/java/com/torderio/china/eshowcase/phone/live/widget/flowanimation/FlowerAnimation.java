/*
 * Floats flower images up from a start view along random curves, at a rate set by the viewer
 * count. startAnimation schedules a Timer task. On each tick, on the timer thread, it reads the
 * start view's screen position, picks start, middle and end points and posts message 1. The
 * handler then adds an ImageView to rootView and runs a 2-second AnimatorSet of alpha, scale and a
 * Bezier path, and removes the view when the set ends or is cancelled. Click bursts use a second
 * timer, and onActivityDestroy stops both timers and any pending messages.
 */
package com.torderio.china.eshowcase.phone.live.widget.flowanimation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @description:花动画
 */
public class FlowerAnimation extends FlowerSendAnimation implements
		IGetPointFType, IFlowerAnimationClickListener {
	private List<AnimatorSet> animatorSets = new ArrayList<AnimatorSet>();

	/**
	 * 底层界面数据的根布局
	 */
	private ViewGroup rootView;
	/**
	 * 花朵动画的总的时间
	 */
	private static final int ANIMATION_DURATION = 2000;
	/**
	 * 花朵出现速度的单位时间
	 */
	private static final int FLOWER_GET_SPEED_BASE = 1000;

	/**
	 * 最大flower出现速度
	 */
	private static final int SPEED_MAX = 150;

	/**
	 * 花朵出现的间隔时间
	 */
	private int flowerSpeed;

	/**
	 * 动画效果 1 为原图大小 2 为原图的2倍 3 为变大小效果
	 */
	private byte animtaionSizeType = ANIMATION_SIZE_CHANGE;
	/**
	 * 横坐标的偏移量
	 */
	private int leftMarghinLength = 0;
	/**
	 * 纵坐标的偏移量
	 */
	private int topMarginLength = 0;

	/**
	 * The no-argument Handler posts to the looper of the thread that builds this object, so
	 * building it on the main thread keeps view changes off the timer thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				addFlower();
			}
			super.handleMessage(msg);
		};
	};

	private Timer timer = new Timer();
	private TimerTask task = null;
	private final int location[] = new int[2];
	private List<View> iv_flowers = new ArrayList<View>();
	/**
	 * Nineteen keyframes spread evenly over the 2000 ms set, about 111 ms apart: the flower grows
	 * from 0.4 to full size, holds, then shrinks to 0.5 at the end.
	 */
	private float[] animationSize = new float[] { 0.4f, 0.5f, 0.6f, 0.7f,
			0.8f, 0.9f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
			1.0f, 1.0f, 0.8f, 0.5f };
	private float[] animationAlpha = new float[] { 0.2f, 0.3f, 0.4f, 1.0f,
			1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
			1.0f, 0.8f, 0.5f, 0.2f };

	private long exitTime = 0;
	private Timer timers = null;
	private TimerTask tasks = null;
	private int index = 0;
	private int speedMore = SPEED_MAX;
	/**
	 * Divides SPEED_MAX for bursts. It grows each time a burst timer is stopped and is capped at
	 * 10, so the first burst runs at 150 ms, the next at 75 ms, and later bursts down to 15 ms.
	 */
	private int times = 1;

	public FlowerAnimation(ModelFlowerProperty flowerProperty,Context contextT,ViewGroup rootViewT) {
		super(flowerProperty, contextT);
		this.rootView = rootViewT;
	}


	/**
	 * 设置左右边界的偏移量
	 * 
	 * @param topMargin
	 * @param leftMargin
	 */
	public void setMarginLengh(int topMargin, int leftMargin) {
		this.leftMarghinLength = leftMargin;
		this.topMarginLength = topMargin;
	}

	private void initTask() {
		task = new TimerTask() {
			public void run() {
				getPoint();
				handler.sendEmptyMessage(1);
			}
		};
	}

	private void getPoint() {
		viewStart.getLocationOnScreen(location);
		getStartPoint();
		getMiddle1Point();
		getEndPoint();
	}

	@Override
	public void startAnimation(View viewStartT) {
		viewStart = viewStartT;
		// The running task and timer are cancelled first because a cancelled Timer cannot schedule
		// again. A fresh pair is made even when viewStartT is null, but then nothing is scheduled.
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		initTask();
		if (timer == null) {
			timer = new Timer();
		}
		if (viewStartT != null) {
			flowerMoveWidth = viewStartT.getWidth();
			if (flowerMoveWidth == 0) {
				flowerMoveWidth = FLOWERMOVEWIDTH_DEFAULT;
			}
			// With a level max of 5 and a current level of 2, flowers come 200 * 4 = 800 ms apart;
			// values under 150 ms are raised to 150.
			flowerSpeed = getAnimationSpeed();
			if (flowerSpeed < SPEED_MAX) {
				flowerSpeed = SPEED_MAX;
			}
			timer.schedule(task, 0, flowerSpeed);
		}
	}

	public void startAnimation() {
		startAnimation(viewStart);
	}

	/**
	 * 每次增加的花朵的delay
	 * 
	 * @return
	 */
	private int getAnimationSpeed() {

		// Integer arithmetic: 1000 ms is split into levelMax steps and multiplied by the level max
		// plus one minus the current level, so the top level gives one step. A max of 3 gives 333
		// per step, and Math.max guards a max of zero.
		return (FLOWER_GET_SPEED_BASE / Math.max(1, animationLevelMax))
				* (animationLevelMax + 1 - animationLevelCurrent);

	}

	private void addFlower() {
		ImageView iv_flower = new ImageView(context);
		// This local index only picks a random resource; it is separate from the burst counter
		// field.
		int index = random.nextInt(flowerProperty.getFlowsRes().length);
		iv_flower.setImageResource(flowerProperty.getFlowsRes()[index]);
		iv_flower.setX(pointFStart.x);
		iv_flower.setY(pointFStart.y);
		if (rootView != null) {
			rootView.addView(iv_flower, layoutParams);
		}
		addFlowerByValueAnim(iv_flower);
	}

	/**
	 * 根据ValueAnimator加载动画
	 */
	public void addFlowerByValueAnim(final View iv_flower) {
		ObjectAnimator aniamAlpha = ObjectAnimator.ofFloat(iv_flower, "alpha",
				animationAlpha);
		final AnimatorSet set = new AnimatorSet();
		// Sets are tracked only while isOnDestory is false, which also keeps adds and removes off
		// the list once onActivityDestroy has set it to null.
		if (!isOnDestory) {
			animatorSets.add(set);
		}
		iv_flowers.add(iv_flower);
		set.setDuration(ANIMATION_DURATION);
		// LARGE applies to a single flower: after one scale from 1x to 2x the type drops to
		// NORMAL, which animates only alpha and path.
		if (animtaionSizeType == ANIMATION_SIZE_LARGE) {
			ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(iv_flower,
					"scaleX", 1f, 2f);
			ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(iv_flower,
					"scaleY", 1f, 2f);
			set.play(aniamAlpha).with(scaleXAnimator).with(scaleYAnimator)
					.with(getValueAnimator(iv_flower));
			animtaionSizeType = ANIMATION_SIZE_NORMAL;
		} else if (animtaionSizeType == ANIMATION_SIZE_CHANGE) {
			ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(iv_flower,
					"scaleX", animationSize);
			ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(iv_flower,
					"scaleY", animationSize);
			set.play(aniamAlpha).with(scaleXAnimator).with(scaleYAnimator)
					.with(getValueAnimator(iv_flower));
		} else {
			set.play(aniamAlpha).with(getValueAnimator(iv_flower));
		}
		// The set's interpolator is applied to each child animation when the set starts, replacing
		// the one chosen in getValueAnimator.
		set.setInterpolator(interpolators[random
				.nextInt(interpolators.length)]);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (rootView != null) {
					rootView.removeView(iv_flower);
				}
				iv_flowers.remove(iv_flower);
				if (!isOnDestory) {
					animatorSets.remove(set);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
				if (rootView != null) {
					rootView.removeView(iv_flower);
				}
				iv_flowers.remove(iv_flower);
				if (!isOnDestory) {
					animatorSets.remove(set);
				}
			}
		});
		set.start();
	}

	/**
	 * 单个花朵动画效果
	 * 
	 * @param view
	 * @return
	 */
	private ValueAnimator getValueAnimator(final View view) {
		// The evaluator captures the current point objects. Because getPoint replaces them with
		// new PointF instances on each tick, flowers already in flight keep their own curve. The
		// single value passed becomes the end value.
		ValueAnimator animator = ValueAnimator.ofObject(
				new MyTypeEvaluator(pointFStart, pointFMiddle), pointFEnd);
		animator.setDuration(ANIMATION_DURATION);
		animator.setRepeatCount(0);
		animator.setInterpolator(interpolators[random
				.nextInt(interpolators.length)]);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				PointF point = (PointF) animation.getAnimatedValue();
				view.setX(point.x);
				view.setY(point.y);
			}
		});

		return animator;
	}

	/**
	 * 三次贝塞尔曲线: 起点和中间点各作为两个控制点, 终点取动画的结束值
	 */
	public static class MyTypeEvaluator implements TypeEvaluator<PointF> {
		public MyTypeEvaluator(PointF startPoint, PointF middlePoint) {
			this.startPoint = startPoint;
			this.middlePoint = middlePoint;
		}

		private PointF startPoint, middlePoint;

		@Override
		public PointF evaluate(float fraction, PointF startValue,
				PointF endValue) {

			// Cubic Bezier with the start point as both first control points. At fraction 0.5, t
			// is 0.5, so x = 0.5*start + 0.375*middle + 0.125*end. startValue is not read.
			float t = (float) (1 - fraction);
			PointF point = new PointF();

			point.x = t * t * t * startPoint.x + 3 * t * t * fraction
					* startPoint.x + 3 * t * fraction * fraction
					* middlePoint.x + fraction * fraction * fraction * endValue.x;
			point.y = t * t * t * startPoint.y + 3 * t * t * fraction
					* startPoint.y + 3 * t * fraction * fraction
					* middlePoint.y + fraction * fraction * fraction
					* endValue.y;
			return point;
		}
	}

	@Override
	public void stopAnimation() {
		// Returns early when no periodic task is running. Flower views leave rootView at once,
		// while their sets keep running and their listeners drop them from iv_flowers later.
		if (task == null || timer == null) {
			return;
		}
		for (View view : iv_flowers) {
			if (rootView != null) {
				rootView.removeView(view);
			}
		}
		timer.cancel();
		timer = null;
		task.cancel();
		task = null;
	}

	/**
	 * 处理连续快速点击效果
	 */
	@Override
	public void addFlowerClick() {
		if (task == null) {
			return;
		}
		if (pointFStart != null) {
			addFlowerMore();
		}
	}

	private void addFlowerMore() {
		stopMoreFlower();
		speedMore = SPEED_MAX / times;
		timers = new Timer();
		tasks = new TimerTask() {
			public void run() {
				index++;
				// index is incremented before the test, so ticks 1 to 9 each add a flower and the
				// tenth stops the burst.
				if (index < 10) {
					getPoint();
					handler.sendEmptyMessage(1);
				} else {
					stopMoreFlower();
				}
			}
		};
		timers.schedule(tasks, 0, speedMore);
	}

	private void stopMoreFlower() {
		index = 0;
		if (timers != null) {
			// times rises only when a burst timer existed, so the first click, made before any
			// timer exists, keeps the 150 ms interval.
			times++;
			if (times >= 10) {
				times = 10;
			}
			timers.cancel();
			timers = null;
		}
		if (tasks != null) {
			tasks.cancel();
			tasks = null;
		}
	}

	@Override
	public void resetFlowerSpeedByNumber(int onlineUserNumber) {
		this.onlineUserNumber = onlineUserNumber;
		getCurrentLevelByNumbers(onlineUserNumber);
		startAnimation(viewStart);
	}

	public void resetFlowerSpeedByView(View view) {
		startAnimation(view);
	}

	@Override
	public PointF getStartPoint() {
		// x spreads across flowerMoveWidth, centred on the view's left screen edge: a screen x of
		// 300 and a width of 80 give 260 to 339, minus the left margin.
		float x = location[0]
				- flowerMoveWidth / 2
				+ random.nextInt((int) flowerMoveWidth)
				- leftMarghinLength;
		float y = location[1] - viewStart.getHeight()
				- viewStart.getTop() - topMarginLength;
		pointFStart = new PointF(x, y);
		return pointFStart;
	}

	@Override
	public PointF getMiddle1Point() {

		float x = getXByRandom() - leftMarghinLength;
		float y = location[1] - animationHeight + random.nextFloat()
				* animationHeight - topMarginLength;
		pointFMiddle = new PointF(x, y);
		return pointFMiddle;
	}

	@Override
	public PointF getMiddle2Point() {
		return null;
	}

	@Override
	public PointF getEndPoint() {
		float x = getXByRandom() - leftMarghinLength;
		float y = location[1] - animationHeight - topMarginLength;
		pointFEnd = new PointF(x, y);
		return pointFEnd;
	}

	/**
	 * 增加随机增减的组合
	 * 
	 * @return
	 */
	private float getXByRandom() {
		// Half the time x lies up to the full width right of the view's left edge, otherwise up to
		// half the width left of it. A width under 2 makes the second bound 0, which nextInt
		// rejects.
		if (random.nextBoolean()) {
			return location[0] + random.nextInt((int) flowerMoveWidth);
		} else {
			double x = flowerMoveWidth;
			return location[0] - random.nextInt((int) (x * 0.5));
		}
	}

	public boolean isAnimationRunning() {
		if (timer != null && task != null) {
			return true;
		}
		return false;
	}

	public void onActivityDestroy() {
		// isOnDestory is set first so that listeners fired by the cancels below leave animatorSets
		// alone while the loop iterates over it.
		isOnDestory = true;
		stopAnimation();
		stopMoreFlower();
		handler.removeMessages(1);
		for (AnimatorSet AnimationSet : animatorSets) {
			if (AnimationSet != null && AnimationSet.isRunning()) {
				AnimationSet.cancel();
			}
		}
		animatorSets.clear();
		animatorSets = null;
		System.gc();
	}

}
