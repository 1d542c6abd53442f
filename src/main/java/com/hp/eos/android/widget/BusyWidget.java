/*
 * Widget that shows a ProgressBar inside a transparent EOSLayout. On every frame change, the bar's
 * layout params are reset to half of the widget's frame.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.model.BusyModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;

public class BusyWidget extends AbstractUIWidget<BusyModel>{
	private EOSLayout view;
	@Override
	public View innerView() {
		return view;
	}
	private ProgressBar bar;
	public BusyWidget(BusyModel model,PageSandbox page) {
		super(model,page);
		Context ctx=page.getGlobalSandbox().getContext();
		bar=new ProgressBar(ctx);
		view=new EOSLayout(ctx);
		view.addView(bar);
		view.setBackgroundColor(ctx.getResources().getColor(android.R.color.transparent));
	}

	@Override
	protected void applyViewFrame(View wholeView, ERect frame) {
		super.applyViewFrame(wholeView, frame);
		// Example: a 200x100 frame gives a 100x50 bar; the last two arguments are passed as 0.
		bar.setLayoutParams(new EOSLayout.LayoutParams(frame.width/2f, frame.height/2f, 0, 0));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// After destroy, innerView returns null, so the widget must not be shown again.
		view.removeAllViews();
		view = null;
	}
}
