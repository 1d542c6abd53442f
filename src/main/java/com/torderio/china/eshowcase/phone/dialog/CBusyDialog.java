/*
 * Busy dialog that shows a square loading GIF instead of text. initLayout sizes the container from
 * the screen width and places it 40% down, then, once the GIF view has been laid out, gives it and
 * its content view the same square size. setMessage does nothing, and setPosition moves the
 * container only when a margin is given.
 */
package com.torderio.china.eshowcase.phone.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ant.liao.GifView;
import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.dialog.BusyDialog;
import com.torderio.china.eshowcase.phone.R;

public class CBusyDialog extends BusyDialog{

	public CBusyDialog (Context context) {
		super(context);
	}

	@Override
	public void initLayout(int screen, SizeManager sizeManager) {
		super.initLayout(screen,sizeManager);
		ESize size = sizeManager.getSize();

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)containerView.getLayoutParams();
		// Scales 90 units of a 750-wide reference to the real width, using integer math: 1080 px
		// wide gives 1080*90/750 = 129 px.
		int width = getResources().getDisplayMetrics().widthPixels * 90 / 750;

		if(params!=null) {
			params.width =width;
			params.height = width;
			params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			// Uses the SizeManager height, not the display metrics; a height of 1920 gives a
			// margin of 768.
			params.topMargin =(int)(size.height*0.4);
			containerView.setLayoutParams(params);
		}
		if(containerView instanceof ViewGroup) {
			// Looked up on the dialog, so the base layout must contain R.id.gifview as a GifView.
			final GifView gifView = (GifView) findViewById(R.id.gifview);
			gifView.setGifImage(R.drawable.loading);
			gifView.setGifImageType(GifView.GifImageType.COVER);
			final int dimension=width;
			// Sizes are applied after the first layout pass, and the listener removes itself, so
			// this runs once.
			gifView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					View view = findViewById(R.id.gifview_content);
					gifView.setShowDimension(dimension, dimension);
					RelativeLayout.LayoutParams relativeLayout= new RelativeLayout.LayoutParams(dimension,dimension);
					relativeLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
					view.setLayoutParams(relativeLayout);
					relativeLayout = new RelativeLayout.LayoutParams(dimension,dimension);
					relativeLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
					relativeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					gifView.setLayoutParams(relativeLayout);
					gifView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	@Override
	public void setMessage(String msg) {

	}

	@Override
	public void setPosition(int position, int margin) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)containerView.getLayoutParams();
		if(params==null) {
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		}
		// A margin of -1 leaves the existing params, or new wrap-content ones, unchanged and sets
		// them back.
		if(margin!=-1){
			params.topMargin = margin;
			params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		}
		containerView.setLayoutParams(params);
	}

	/**
	 * Converts dp to px, rounding to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 =
	 * 28.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}
