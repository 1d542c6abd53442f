/*
 * Turns a model's list of subitems into a tabbed screen: a content area on top and a strip of
 * equally wide tab buttons below it, with one page panel per subitem. onCreateView must run before
 * onCreated, because onCreated fills the content area and hooks the tab buttons that onCreateView
 * made. A tab click shows its panel only when the subitem has a page id; otherwise it runs the
 * subitem's onclick script and leaves the current tab selected. switchTab lets callers select a
 * tab by name through the same click path, and onFront, onBackend and onDestroy pass lifecycle
 * events down to the panels.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.hp.eos.android.activity.TabActivity;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.TabWebViewModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.page.TabPageItem;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;

import java.util.ArrayList;
import java.util.List;

public class TabWebViewWidget extends AbstractUIWidget<TabWebViewModel> {
	/**
	 * Kept parallel to model.getSubitems() and to the children of tabWidget, so one index names
	 * the same tab in all three.
	 */
	protected List<PagePanel> pagePanels = new ArrayList<PagePanel>();
	private WebViewEOSLayout container;
	private EOSLayout content;
	/**
	 * Index into pagePanels and the tab strip of the shown panel, which onFront and onBackend
	 * target; set from the model and on every tab switch to a page-backed item.
	 */
	private int currentIndex = -1;
	/**
	 * Index of the panel now in the content area; the click handler compares against it and uses
	 * it to send the outgoing panel to the back.
	 */
	private int oldIndex = -1;
	private LinearLayout tabWidget;

	public TabWebViewWidget(TabWebViewModel model,
			PageSandbox pageSandbox) {
		super(model, pageSandbox);
		// The selected index must be a valid subitem index, because onCreateView highlights the
		// tab child at that position.
		oldIndex = currentIndex = model.getSelected();
	}
	
	@Override
	protected void onCreated() {
		super.onCreated();
		final ScreenScale screenScale = pageSandbox.getAppSandbox().scale;
		// The content area spans the app window width and the view height; the tab strip is placed
		// below this height, so it is not part of the page area.
		ESize contentActualSize =
				new ESize(DeviceService.deviceService.getAppWindowSize().width,  DeviceService.deviceService.getViewSize().height);
		
		for (int i = 0, j = model.getSubitems().size(); i < j; i++) {
			final TabWebViewModel.ItemModel itemMdel = model.getSubitems().get(i);
			PagePanel pagePanel = WidgetFactory.createPage(itemMdel.getPageModel(), pageSandbox.getAppSandbox());
			pagePanel.setActivity(getPageSandbox().getPage().getActivity());
			// Converts the pixel size to the sandbox's reference units before handing it to the
			// page.
			pagePanel.setContentSize(screenScale.getRefSize(contentActualSize));
			pagePanels.add(pagePanel);
			pagePanel.onCreated();
			if (currentIndex == i) {
				// Only the initially selected panel is attached, and it is the parent of the
				// panel's view that goes into the content area; the others stay created but
				// detached until clicked.
				content.addView((View) pagePanel.getView().getParent());
			}
		}
		
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			TabPageItem t= (TabPageItem) tabWidget.getChildAt(i);
			t.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					
					// The clicked child's position in the strip equals its subitem and panel
					// index, since onCreateView adds one tab per subitem in order.
					int currentIndex=tabWidget.indexOfChild(arg0);
					if(currentIndex!=oldIndex){
						PagePanel pagePanel = pagePanels.get(currentIndex);
						PagePanel oldPagePanel = pagePanels.get(oldIndex);
						// A subitem with no page id is an action tab: its onclick runs and neither
						// the highlight nor oldIndex changes, so the previous page stays shown.
						if (model.getSubitems().get(currentIndex).getPageModel().getId() == null) {
							Object _callback = model.getSubitems().get(currentIndex).getOnclick();
							OSUtils.executeDirect(_callback, pageSandbox);
						} else {
							// 清除tab的样式，设置选中tab的样式
							for (int i = 0, count = tabWidget.getChildCount(); i < count; i++) {
								TabPageItem view = (TabPageItem) tabWidget.getChildAt(i);
								view.normal();
							}
							((TabPageItem)tabWidget.getChildAt(currentIndex)).hight();
							
							// Steps in order: re-run onCreated on the new panel, empty the content
							// area, send the old panel to the back, attach the new one, then bring
							// it to the front.
							pagePanel.onCreated();
							content.removeAllViews();
							oldPagePanel.onBackend();
							content.addView((View) pagePanel.getView().getParent());
							pagePanel.onFront();
							// Updates both the field that onFront and onBackend use and the
							// comparison index, so a second click on the same tab does nothing.
							oldIndex = TabWebViewWidget.this.currentIndex = currentIndex;
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		// Every panel is destroyed, including ones never shown, before the widget's own teardown.
		for (int i = 0, j = pagePanels.size(); i < j; i++) {
			PagePanel pagePanel = pagePanels.get(i);
			pagePanel.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onFront() {
		super.onFront();
		// Only the shown panel gets the event; hidden panels were already sent to the back when
		// they were switched out.
		if (pagePanels.size() > currentIndex) {
			pagePanels.get(currentIndex).onFront();
		}
	}
	
	@Override
	public void onBackend() {
		super.onBackend();
		if (pagePanels.size() > currentIndex) {
			pagePanels.get(currentIndex).onBackend();
		}
	}


	@Override
	protected void onCreateView(Context context) {
		super.onCreateView(context);

		// The content area sits at the origin and has the same width and height used for the page
		// content size in onCreated.
		EOSLayout.LayoutParams layoutParams = new EOSLayout.LayoutParams(DeviceService.deviceService.getAppWindowSize().width,DeviceService.deviceService.getViewSize().height, 0, 0);

		container = new WebViewEOSLayout(context);
		container.setId(99999);
		content = new EOSLayout(context);
		content.setLayoutParams(layoutParams);
		container.addView(content);

		tabWidget = new LinearLayout(pageSandbox.getPage().getActivity());
		tabWidget.setOrientation(LinearLayout.HORIZONTAL);
		
		//这个需要复用tabactivity的一些样式
		tabWidget.setBackgroundDrawable(new BitmapDrawable(TabActivity.class.getResourceAsStream("tabbar_bg.png")));

		// The strip spans the window width and the tab height; the view height goes in the last
		// argument, the same value the content area uses as its height, so the strip sits directly
		// under the content.
		EOSLayout.LayoutParams layoutParams1 = new EOSLayout.LayoutParams(DeviceService.deviceService.getAppWindowSize().width, DeviceService.deviceService.getTabSize().height, 0, DeviceService.deviceService.getViewSize().height);
		tabWidget.setLayoutParams(layoutParams1);

		container.addView(tabWidget);

		// 创建tab条目
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		for (int i = 0, j = model.getSubitems().size(); i < j; i++) {
			final TabWebViewModel.ItemModel itemMdel = model.getSubitems().get(i);
			TabPageItem t = new TabPageItem(context);
			t.setText(itemMdel.getLabel());
			t.setImage(this.getPageSandbox().getAppSandbox().resolveFile(itemMdel.getImage()).getAbsolutePath());
			t.setBadge(itemMdel.getBadge());
			// Each tab gets weight 1 on one shared params object, so the strip is split equally;
			// with four subitems each tab takes a quarter of the width.
			lp.weight = 1;
			tabWidget.addView(t,lp);
		}
		((TabPageItem)tabWidget.getChildAt(currentIndex)).hight();
	}
	


	@Override
	public View innerView() {
		return container;
	}

	/**
	 * Root view that the widget returns; it exposes switchTab so that a tab can be chosen by name
	 * from outside the tab strip.
	 */
	public class WebViewEOSLayout extends EOSLayout {

		public WebViewEOSLayout(Context context) {
			super(context);
		}
		
		/**
		 * Compares the name with each subitem's name; a null name matches nothing, and every
		 * matching tab gets a click posted to the UI thread, which runs the normal click listener.
		 */
		public void switchTab(String tab){		
			for (int i = 0, j = model.getSubitems().size(); i < j; i++) {
				final int ii = i;
				final TabWebViewModel.ItemModel itemMdel = model.getSubitems().get(i);
				if(tab!=null&&tab.equals(itemMdel.getName())){
					RuntimeContext.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							tabWidget.getChildAt(ii).performClick();
						}
						
					});
					
				}
			}
		}

	}
}
