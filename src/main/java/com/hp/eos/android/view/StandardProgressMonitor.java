/*
 * Drives a ProgressDialog from a running count toward max. perform adds a step, clamps it to max
 * and posts the rounded percentage to the UI thread, attaching the dialog to the root view on its
 * first update; done and cancel detach it on the UI thread.
 */
package com.hp.eos.android.view;

import android.view.ViewGroup;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.service.dialog.ProgressDialog;

import org.apache.commons.lang.NullArgumentException;

public class StandardProgressMonitor implements ProgressMonitor {
	private long max;
	private long current;
	private ViewGroup rootView;
	private ProgressDialog progressDialog;
	
	public StandardProgressMonitor(ViewGroup rootView, ProgressDialog progressDialog) {
		if (progressDialog == null) {
			throw new NullArgumentException("progressDialog");
		}
		this.rootView = rootView;
		this.progressDialog = progressDialog;
	}

	@Override
	public void init(long max) {
		init(max, 0);
	}

	@Override
	public void init(long max, long current) {
		this.max = max;
		this.current = current;
		// The dialog's own max stays 100, so its progress is always a percentage of max.
		progressDialog.setMax(100);
		perform(0);
	}

	@Override
	public long perform(long percentage) {
		// The argument is an increment in units of max, not a percentage. Example: max 200,
		// current 150, perform(80) clamps to 200 and shows 100.
		current = Math.min(current + percentage, max);
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// current is read when the runnable runs, so it may already include later perform
				// calls.
				progressDialog.setProgress(Math.round(current * 100.f / max));
				if(progressDialog.getParent()==null){//尚未显示时加入根视图
					rootView.addView(progressDialog);
				}
			}
		});
		return current;
	}

	@Override
	public void done() {
		current = max;
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setProgress(progressDialog.getMax());
				rootView.removeView(progressDialog);
			}
		});
	}

	@Override
	public void cancel() {
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rootView.removeView(progressDialog);
				progressDialog.setProgress(0);
			}
		});
	}
}
