/*
 * A view widget that sends the view's touch events through an Android GestureDetector and maps
 * single taps, long presses and flings to the handlers stored in its GestureModel. Each handler is
 * read from the model when its event fires, so the setters here, which write through to the model,
 * take effect on the next gesture. A string handler runs as script in the page sandbox. A Lua
 * function handler is called with this widget, and for swipes the direction comes first.
 * onDoubleTouch can be stored and read here, but the listener never reads it.
 */
package com.torderio.china.eshowcase.phone;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;

public class GestureView extends ViewWidget<GestureModel> {
	public GestureView(GestureModel model, PageSandbox pageSandbox) {
		super(model,pageSandbox);
	}

	private GestureDetector gdt;

	public Object getOnTouch() {
		return model.getOnTouch();
	}

	public void setOnTouch(Object onTouch) {
		model.setOnTouch(onTouch);
	}

	public Object getOnDoubleTouch() {
		return model.getOnDoubleTouch();
	}
	
	public void setOnDoubleTouch(Object onDoubleTouch) {
		model.setOnDoubleTouch(onDoubleTouch);
	}

	public Object getOnLongPress() {
		return model.getOnLongPress();
	}
	
	public void setOnLongPress(Object onLongPress) {
		model.setOnLongPress(onLongPress);
	}

	public Object getOnSwipe() {
		return model.getOnSwipe();
	}

	public void setOnSwipe(Object onSwipe) {
		model.setOnSwipe(onSwipe);
	}

	@Override
	protected void onCreateView(Context context) {
		super.onCreateView(context);

		// The detector is built after super.onCreateView, because it needs the view that call
		// creates.
		gdt = new GestureDetector(view.getContext(), new GestureListener());

		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector's result tells Android whether the touch event was used.
				return gdt.onTouchEvent(event);
			}
		});
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Both limits are in pixels (distance) and pixels per second (velocity), the units
		 * MotionEvent and GestureDetector report.
		 */
		private final int SWIPE_MIN_DISTANCE = 80;
		private final int SWIPE_THRESHOLD_VELOCITY = 160;
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A string handler runs as script; a Lua function is called with the widget; any
			// other value leaves the tap unhandled.
			if (GestureView.this.model.getOnTouch() instanceof String) {
				OSUtils.executeDirect(GestureView.this.model.getOnTouch(), pageSandbox);
				return true;
			} else if (GestureView.this.model.getOnTouch() instanceof LuaFunction) {
				LuaFunction func = (LuaFunction) GestureView.this.model.getOnTouch();
				func.executeWithoutReturnValue(GestureView.this);
				return true;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Long press returns nothing, so a missing or non-matching handler simply does
			// nothing.
			if (GestureView.this.model.getOnLongPress() instanceof String) {
				OSUtils.executeDirect(GestureView.this.model.getOnLongPress(), pageSandbox);
			} else if (GestureView.this.model.getOnLongPress() instanceof LuaFunction) {
				LuaFunction func = (LuaFunction) GestureView.this.model.getOnLongPress();
				func.executeWithoutReturnValue(GestureView.this);
			}
		}
		
		/**
		 * A string handler does not receive the direction; only a Lua function gets it, as its
		 * first argument before the widget.
		 */
		private boolean onSwipe(String direction) {
			if (GestureView.this.model.getOnSwipe() instanceof String) {
				OSUtils.executeDirect(GestureView.this.model.getOnSwipe(), pageSandbox);
				return true;
			} else if (GestureView.this.model.getOnSwipe() instanceof LuaFunction) {
				LuaFunction func = (LuaFunction) GestureView.this.model.getOnSwipe();
				func.executeWithoutReturnValue(direction, GestureView.this);
				return true;
			}
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Horizontal checks come first, so a diagonal fling that passes both axes counts as
			// left or right. For example, a move from x=300 to x=180 at -400 px/s travels 120 > 80
			// and 400 > 160, so it is "left".
			if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("left");
			} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("right");
			} else if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("up");
			} else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("down");
			}
			return false;
		}
	}
}
