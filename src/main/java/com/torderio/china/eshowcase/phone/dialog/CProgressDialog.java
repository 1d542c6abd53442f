/*
 * Progress dialog that sizes its container to a square and shows progress as a white, bold
 * percentage. initLayout must run first because it finds the bar and the text by tag. Until it
 * has, setMax does nothing, getMax returns Integer.MAX_VALUE and setProgress shows nothing.
 */
package com.torderio.china.eshowcase.phone.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.dialog.ProgressDialog;

public class CProgressDialog extends ProgressDialog{

	public ProgressBar bar;
	public TextView msg;

	public CProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void initLayout(int screen,SizeManager sizeManager) {
		super.initLayout(screen,sizeManager);
		ESize size = sizeManager.getSize();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)containerView.getLayoutParams();
		// A square of 30% of the short side, set below 30% of the height, as the busy dialog's.
		int dialogSize = (int) (Math.min(size.width, size.height) * 0.3f);
		if(params!=null) {
			params.width = dialogSize;
			params.height = dialogSize;
			// Example with width 600 and height 1000: dialogSize is 180, so the margin is 300 +
			// 180 - 46 = 434.
			params.topMargin =(int)(size.height*0.3+dialogSize-(int)(dialogSize*0.26F));
			params.gravity = Gravity.CENTER_HORIZONTAL;
			containerView.setLayoutParams(params);
		}
		if(containerView instanceof ViewGroup) {
			this.bar = (ProgressBar)containerView.findViewWithTag("progress");
			this.msg = (TextView)containerView.findViewWithTag("message");
			if(msg!=null){
				msg.setTextColor(0xFFFFFFFF);
				msg.getPaint().setFakeBoldText(true);
			}
		}
	}

	@Override
	public void setMax(int max) {
		if(bar!=null)
			bar.setMax(max);
	}

	@Override
	public int getMax() {
		return bar!=null?bar.getMax():Integer.MAX_VALUE;
	}

	@Override
	public void setProgress(int value) {
		// With no bar, max stays Integer.MAX_VALUE, so ordinary values read 0%. With max 200 and
		// value 50, the text reads 25%.
		int max = Integer.MAX_VALUE;
		if(bar!=null) {
			bar.setProgress(value);
			max = bar.getMax();
		}
		if(msg!=null)
			msg.setText((int)(100.0F*value/max)+"%");
	}
}
