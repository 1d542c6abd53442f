/*
 * Navigation contract: push a page for an action, or pop pages, optionally by app.
 */
package com.hp.eos.android.activity;

import com.hp.eos.android.context.model.Action;

public interface PageContainer
{
	public void push(Action action);
	
	public void pop();
	
	public void pop(String app);
}
