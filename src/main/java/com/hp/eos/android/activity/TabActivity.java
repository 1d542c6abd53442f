/*
 * Shows a tabbed page as an ActivityGroup: a TabHost whose content frame sits above a tab bar,
 * with one tab per tab model of the page model on top of the current application's page stack.
 * Each tab keeps a stack of application models, and each of those keeps a stack of page models.
 * push, pop and tab changes move along these stacks. Each time, they start a NormalActivity
 * through the local activity manager, keyed by the page model's string, and put its window into
 * the content frame in place of the page shown before. Lifecycle callbacks are forwarded to the
 * page panel, which must exist before initTabHost runs because the layout reads its sandbox's
 * screen scale.
 */
package com.hp.eos.android.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.page.TabPageItem;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;

import java.util.List;
import java.util.Stack;

@SuppressWarnings("deprecation")
@Deprecated
public class TabActivity extends ActivityGroup implements PageContainer,
		TabHost.OnTabChangeListener {

	/**
	 * Set in onCreate; stays null when a restored activity finishes at once, which is why
	 * onDestroy checks it.
	 */
	private PagePanel pagePanel;

	private ApplicationModelManager modelManager = ApplicationModelManager
			.getInstance();
	/**
	 * Tab index taken from the page model; applied only after every tab has been added.
	 */
	private int selectIndex;

	public TabHost tabHost;
	public TabWidget tabWidget;
	private EOSLayout container;
	private FrameLayout content;

	/**
	 * Content area size converted by the app sandbox's screen scale into reference units; null
	 * until initTabHost runs.
	 */
	private ESize contentRefSize;

	/**
	 * The ids android.R.id.tabhost, tabcontent and tabs are what TabHost.setup() looks up, so they
	 * must be set before setup() is called. The content frame is placed at (0,0) with window width
	 * and view height, and the tab bar directly below it at y = view height.
	 */
	private void initTabHost() {
		tabHost = new TabHost(this);
		tabHost.setId(android.R.id.tabhost);
		tabHost.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(tabHost);

		container = new EOSLayout(this);
		container.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		tabHost.addView(container);

		content = new FrameLayout(this);
		content.setId(android.R.id.tabcontent);

		ScreenScale screenScale = pagePanel.getPageSandbox().getAppSandbox().scale;
		ESize contentActualSize = new ESize(
				DeviceService.deviceService.getAppWindowSize().width, DeviceService.deviceService.getViewSize().height);
		contentRefSize = screenScale.getRefSize(contentActualSize);

		EOSLayout.LayoutParams layoutParams = new EOSLayout.LayoutParams(
				DeviceService.deviceService.getAppWindowSize().width, DeviceService.deviceService.getViewSize().height, 0, 0);
		content.setLayoutParams(layoutParams);
		container.addView(content);

		tabWidget = new TabWidget(this);
		tabWidget.setId(android.R.id.tabs);

		// Loaded as a class resource, so the image is resolved relative to this class's package.
		tabWidget
				.setBackgroundDrawable(new BitmapDrawable(this.getClass()
						.getResourceAsStream("tabbar_bg.png")));

		EOSLayout.LayoutParams layoutParams1 = new EOSLayout.LayoutParams(
				DeviceService.deviceService.getAppWindowSize().width, DeviceService.deviceService.getTabSize().height, 0,
				DeviceService.deviceService.getViewSize().height);
		tabWidget.setLayoutParams(layoutParams1);
		container.addView(tabWidget);

		tabHost.setup();
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance without a runtime context cannot rebuild its models, so it closes
		// instead.
		if (savedInstanceState != null && RuntimeContext.getContext() == null) {
			this.finish();
		} else {

			// The page on top of the current application's stack is the tab page this activity
			// shows.
			PageModel pageModel = modelManager.currentApp().getPageModels()
					.peek();
			pagePanel = WidgetFactory.createPage(pageModel,
					GlobalSandbox.sandbox().getAppSandbox(
							pageModel.getAppModel().getId()));
			initTabHost();
			selectIndex = pageModel.getSelectedTab();

			pagePanel.setActivity(this);
			List<TabPageItemModel> pageModels = pagePanel.getModel().getTabs();
			for (TabPageItemModel tabPageItemModel : pageModels) {
				addTab(tabPageItemModel);
			}
			// firstInit keeps the first onTabChanged call from running a tab's onclick script for
			// the initial selection.
			pagePanel.onCreated();
			tabHost.setCurrentTab(selectIndex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		pagePanel.onFront();
	}

	@Override
	protected void onPause() {
		super.onPause();

		pagePanel.onBackend();
	}

	@Override
	protected void onDestroy() {
		if (pagePanel != null) {
			pagePanel.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Returns false without calling super, so this activity handles no key itself, Back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * A page from another application gets a new application model pushed onto the current tab's
	 * app stack. A page from the same application is pushed onto the page stack of that tab's top
	 * app. Either way, the page is then filled and shown.
	 */
	@Override
	public void push(Action action) {

		PageModel pageModel = new PageModel(action.getPageId());

		ApplicationModel appModel = modelManager.currentApp();

		boolean tabInnerApp = !appModel.getId().equals(
				action.getApplicationId());

		if (tabInnerApp) {
			appModel = new ApplicationModel(action.getApplicationId());
			appModel.getPageModels().add(pageModel);
		}

		pageModel.setAppModel(appModel);

		// Only the current tab's stacks change; the manager's own page stack keeps the tab page on
		// top.
		PageModel tabPageModel = modelManager.currentApp().getPageModels()
				.peek();

		if (tabInnerApp) {
			((TabPageItemModel) tabPageModel.getTabs().get(
					tabHost.getCurrentTab())).getAppModels().push(appModel);
		} else {
			((TabPageItemModel) tabPageModel.getTabs().get(
					tabHost.getCurrentTab())).getAppModels().peek()
					.getPageModels().push(pageModel);
		}
		WidgetFactory.fillPageModel(pageModel);
		Intent i = new Intent(this, NormalActivity.class);
		// The page model's string is the activity id that pop and onTabChanged later use to
		// restart or destroy this embedded activity.
		Window w = getLocalActivityManager().startActivity(pageModel.toString(),
				i);
		// Cleared first so the frame only ever holds one page's window.
		content.removeAllViews();
		// Add the Activity to the ViewGroup.
		content.addView(w.getDecorView(),
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * If the tab has one app, its top page is popped unless it is the last one, so a tab never
	 * loses its root page. If there are several apps and the top app has one page, the whole app
	 * is popped. For example, apps [A{p1}, B{q1}] become [A{p1}]: p1 is shown and q1's activity is
	 * destroyed.
	 */
	@Override
	public void pop() {
		PageModel tabPageModel = modelManager.currentApp().getPageModels()
				.peek();
		Stack<ApplicationModel> applicationModels = ((TabPageItemModel) tabPageModel
				.getTabs().get(tabHost.getCurrentTab())).getAppModels();
		if (applicationModels.size() == 1) {
			Stack<PageModel> pageModels = applicationModels.peek()
					.getPageModels();
			if (pageModels.size() != 1) {
				PageModel currentPageModel = pageModels.pop();
				PageModel nextPageModel = pageModels.peek();

				Intent i = new Intent(this, NormalActivity.class);
				Window w = getLocalActivityManager().startActivity(
						nextPageModel.toString(), i);
				content.removeAllViews();
				// Add the Activity to the ViewGroup.
				content.addView(w.getDecorView(),
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT));
				// Destroyed only after the next page's window has replaced it in the frame.
				getLocalActivityManager().destroyActivity(
						currentPageModel.toString(), true);
			}
		} else if (applicationModels.size() > 1) {
			ApplicationModel top = applicationModels.peek();
			if (top.getPageModels().size() == 1) {
				applicationModels.pop();
				PageModel currentPageModel = top.getPageModels().peek();
				PageModel nextPageModel = applicationModels.peek()
						.getPageModels().peek();
				Intent i = new Intent(this, NormalActivity.class);
				Window w = getLocalActivityManager().startActivity(
						nextPageModel.toString(), i);
				content.removeAllViews();
				// Add the Activity to the ViewGroup.
				content.addView(w.getDecorView(),
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT));
				getLocalActivityManager().destroyActivity(
						currentPageModel.toString(), true);
			} else if (top.getPageModels().size() > 1) {
				Stack<PageModel> pageModels = top.getPageModels();
				PageModel currentPageModel = pageModels.pop();
				PageModel nextPageModel = pageModels.peek();
				Intent i = new Intent(this, NormalActivity.class);
				Window w = getLocalActivityManager().startActivity(
						nextPageModel.toString(), i);
				content.removeAllViews();
				// Add the Activity to the ViewGroup.
				content.addView(w.getDecorView(),
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT));
				getLocalActivityManager().destroyActivity(
						currentPageModel.toString(), true);
			}
		}
	}

	@Override
	public void pop(String popNum) {

	}

	/**
	 * True until the first onTabChanged call finishes.
	 */
	private boolean firstInit = true;

	/**
	 * Stores the chosen index in the tab page model so a later onCreate selects it again. A tab
	 * whose top page has an id shows that page. Otherwise the tab's onclick script runs in the
	 * page sandbox instead.
	 */
	public void onTabChanged(String tabId) {
		PageModel tabPageModel = modelManager.currentApp().getPageModels()
				.peek();
		tabPageModel.setSelectedTab(tabHost.getCurrentTab());

		PageModel nextPageModel = ((TabPageItemModel) tabPageModel.getTabs()
				.get(tabPageModel.getSelectedTab())).getAppModels().peek()
				.getPageModels().peek();

		if (nextPageModel.getId() != null) {
			Window w = getLocalActivityManager().startActivity(
					nextPageModel.toString(),
					new Intent(this, NormalActivity.class));
			content.removeAllViews();
			// Add the Activity to the ViewGroup.
			content.addView(w.getDecorView(),
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
		} else {
			if (!firstInit) {
				OSUtils.executeDirect(
						((TabPageItemModel) tabPageModel.getTabs().get(
								tabPageModel.getSelectedTab())).getOnclick(),
						pagePanel.getPageSandbox());
			}
		}

		// Every indicator comes from customTab, so each child is a TabPageItem: all are reset with
		// normal(), then the current one gets hight().
		int count = tabWidget.getChildCount();
		for (int i = 0; i < count; i++) {
			TabPageItem view = (TabPageItem) tabWidget.getChildTabViewAt(i);
			view.normal();
		}
		((TabPageItem) tabWidget.getChildTabViewAt(tabHost.getCurrentTab()))
				.hight();

		firstInit = false;
	}

	/**
	 * The tab's tag is the top page of its top app. Its TabHost content is only an empty zero-size
	 * view, because the real pages are added to the content frame by push, pop and onTabChanged.
	 */
	public void addTab(TabPageItemModel tabPageItemModel) {
		TabHost.TabSpec spec;

		PageModel nextPageModel = ((ApplicationModel) tabPageItemModel
				.getAppModels().peek()).getPageModels().peek();

		spec = tabHost.newTabSpec(nextPageModel.toString()).setIndicator(
				customTab(tabPageItemModel));
		spec.setContent(new TabHost.TabContentFactory() {

			public View createTabContent(String s) {
				View v = new View(TabActivity.this);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		});

		tabHost.addTab(spec);
	}

	/**
	 * The image name is resolved to an absolute file path through the page's app sandbox.
	 */
	private View customTab(TabPageItemModel tabPageItemModel) {
		TabPageItem t = new TabPageItem(this);
		t.setText(tabPageItemModel.getLabel());
		t.setImage(pagePanel.getPageSandbox().getAppSandbox()
				.resolveFile(tabPageItemModel.getImage()).getAbsolutePath());
		return t;
	}

	public PagePanel getPagePanel() {
		return pagePanel;
	}

	public ESize getContentRefSize() {
		return contentRefSize;
	}
}
