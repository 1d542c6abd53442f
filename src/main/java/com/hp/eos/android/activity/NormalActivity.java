/*
 * Deprecated activity that shows one runtime page. It builds a PagePanel from the top page model
 * of the current application. Inside a tab or metro tab parent, it uses the top page of the
 * selected tab's top application instead. Resume, pause and destroy are passed on to the panel. A
 * single stored callback receives the results of activities started through it.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.Map;

@Deprecated
public class NormalActivity extends Activity
{
	private String TAG = getClass().getName();

	private PagePanel pagePanel;

	private ApplicationModelManager modelManager = ApplicationModelManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A restore with no runtime context cannot rebuild the page, so the activity just
		// finishes.
		if (savedInstanceState != null && RuntimeContext.getContext() == null)
		{
			finish();
		}
		else
		{
			PageModel pageModel = (PageModel) modelManager.currentApp().getPageModels().peek();
			if (getParent() instanceof TabActivity || getParent() instanceof MetroTabActivity)
			{
				// Follows the selected tab item to its top application model, then to that
				// application's top page model.
				pageModel = (PageModel) ((ApplicationModel) ((TabPageItemModel) pageModel.getTabs().get(pageModel.getSelectedTab())).getAppModels().peek()).getPageModels().peek();
			}

			if (savedInstanceState == null)
			{
				// A fresh start gets the sandbox of the page's application from the global
				// sandbox.
				AppSandbox appSandbox = GlobalSandbox.sandbox().getAppSandbox(pageModel.getAppModel().getId());
				pagePanel = WidgetFactory.createPage(pageModel, appSandbox);
			}
			else
			{
				// A restored page is rebuilt from the current page model without an app sandbox.
				pagePanel = WidgetFactory.createPage(pageModel, null);
			}
			pagePanel.setActivity(this);
			if (getParent() instanceof TabActivity)
			{
				// The panel's content size comes from the parent. A metro parent also passes the
				// intent's "tabPageItemMaps" map to the page sandbox as "metromodel".
				pagePanel.setContentSize(((TabActivity) getParent()).getContentRefSize());
			}
			else if (getParent() instanceof MetroTabActivity)
			{
				pagePanel.setContentSize(((MetroTabActivity) getParent()).getContentSize());
				Map<String, Object> map = (Map<String, Object>) getIntent().getSerializableExtra("tabPageItemMaps");
				pagePanel.getPageSandbox().put_value("metromodel", map);

			}
			pagePanel.onCreated();
			// The content view is the parent of the panel's view, not the view itself.
			setContentView((View) pagePanel.getView().getParent());

		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		pagePanel.onFront();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		pagePanel.onBackend();
	}

	@Override
	protected void onDestroy()
	{
		if (pagePanel != null)
		{
			pagePanel.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Every key event is reported as not handled, and the superclass is never called.
		return false;
	}

	public PagePanel getPagePanel()
	{
		return pagePanel;
	}

	public void setPagePanel(PagePanel pagePanel)
	{
		this.pagePanel = pagePanel;
	}

	/**
	 * Holds one callback at a time. Each startActivityForResult call through this class replaces
	 * it, and it is not cleared once a result arrives.
	 */
	private PageActivityIntentCallBack pageActivityIntentCallBack;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result from an activity started without a callback is only logged.
		if (pageActivityIntentCallBack != null)
		{
			pageActivityIntentCallBack.onReslut(requestCode, resultCode, data);
		}
		Log.d(TAG, "unregist a callback:" + pageActivityIntentCallBack);
	}

	public void startActivityForResult(Intent intent, int requestCode, PageActivityIntentCallBack pageActivityIntentCallBack)
	{
		this.pageActivityIntentCallBack = pageActivityIntentCallBack;
		Log.d(TAG, "regist a callback:" + pageActivityIntentCallBack);
		super.startActivityForResult(intent, requestCode);
	}

	public interface PageActivityIntentCallBack
	{
		public void onReslut(int requestCode, int resultCode, Intent data);
	}
}
