/*
 * Declares the navigation contract the container uses to push and pop application pages, relay
 * activity results, report layout and size, and handle the back key.
 */
package com.hp.eos.android.activity;

import android.content.Intent;

import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModelManager;

public interface PageController {
	int ONKEY_BACK_STATE_CANBACK=2;
	int ONKEY_BACK_STATE_LASTBACK=1;
	int ONKEY_BACK_STATE_NONE =0;
	public void push(Action action);
	public void popApp(Action action);
	public void popAndPushApp(Action action);
	public void popAll();
	public void pop();
	public void pop(boolean popAll);
	public void popPage(Action action);
	public ApplicationModelManager getModelManager();
	public SizeManager getPageContainerSize();
	public void setPageActivityIntentCallback(PageActivityIntentCallback callback);
	public void startActivityForResult(Intent intent, int requestCode, PageActivityIntentCallback callback);
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public int getLayoutID();
	public int onKeyBack();
	public void reLoadRect();
	/**
	 * Receives activity results for requests made through startActivityForResult or registered
	 * with setPageActivityIntentCallback.
	 */
	public interface PageActivityIntentCallback{
		public void onResult(int requestCode, int resultCode, Intent data);
	}
}
