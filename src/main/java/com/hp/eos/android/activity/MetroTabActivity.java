/*
 * Hosts a tab page whose tabs form a horizontal strip that wraps around like a carousel, with the
 * selected tab moved to the left edge. Each tab's current page is shown in a content frame by
 * running a NormalActivity through the local activity manager. onCreate builds the page panel,
 * lays out header, strip and content, adds and measures the tab items, then selects the saved tab.
 * Taps, flings and drags on the strip end in TabController.setCurrentTab, which loads the page and
 * re-lays the items. push and pop edit the selected tab's stack of application and page models and
 * swap the shown window.
 */
package com.hp.eos.android.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.MetroTabPageModel;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.page.MetroTabPageItem;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.ViewWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

@Deprecated
public class MetroTabActivity extends ActivityGroup implements PageContainer {
	private static final String TAG = MetroTabActivity.class.getName();
	/**
	 * Shared model manager; its current application's top page model is the tab page this activity
	 * shows, and tab state is read from and written back to it.
	 */
	private final ApplicationModelManager modelManager = ApplicationModelManager
			.getInstance();
	private ViewWidget<ViewModel> container;
	private ViewWidget<ViewModel> header;
	private FrameLayout content;
	private TabController controller;
	private PagePanel pagePanel;
	/**
	 * Size of the content frame in reference units, kept for getContentSize; the actual pixel size
	 * is derived from it through screenScale.
	 */
	private ESize contentRefSize;
	private ScreenScale screenScale;
	private MetroTabPageModel.MetroTabPageControlsModel metroTabPageControlsModel;
	/**
	 * Pixel size of the tab strip, from a 3000-unit-wide reference size and the controls height;
	 * its height is reused for every tab item and to place the content frame.
	 */
	private ESize controllerActualSize;
	private ESize headerActualSize;

	private GestureDetector gestureDetector;
	
	/**
	 * control whether controller moving
	 */
	private boolean isDrag = false;
	
	/**
	 * drag enable
	 */
	private boolean dragEnable = false;
	
	/**
	 * Fling enable
	 */
	private boolean isFling = false;


	/**
	 * Setup order matters: initLayout must run before items are added because it creates the
	 * controller, and the gesture listener must be built after initLayout because its band limits
	 * read the header and controller sizes when it is constructed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance with no runtime context has no model to rebuild from, so the
		// activity closes itself instead of building an empty page.
		if (savedInstanceState != null && RuntimeContext.getContext() == null) {
			this.finish();
			return;
		}

		PageModel pageModel = modelManager.currentApp().getPageModels().peek();
		pagePanel = WidgetFactory.createPage(
				pageModel,
				GlobalSandbox.sandbox().getAppSandbox(
						pageModel.getAppModel().getId()));


		initLayout(pageModel);
		pagePanel.setActivity(this);// set current context to the page

		// The loop index becomes each item's indicator, so indicators match positions in the
		// model's tab list and are used as keys for setSelectedTab and tabPageItemMaps.
		List<TabPageItemModel> pageModels = pagePanel.getModel().getTabs();
		for (int i = 0; i < pageModels.size(); i++) {
			final TabPageItemModel itemModel = pageModels.get(i);
			controller.addItem(itemModel, i);
		}
		
		pagePanel.onCreated();
		
			// Measures each item with unspecified width and height, then places the items side by
			// side from left 0. Example: measured widths 100, 80 and 120 give lefts 0, 100 and
			// 180, and the total width ends at 300.
			if (tabItemsTotalWidth == 0) {
				for (final MetroTabPageItem item : controller.tabItems) {
					int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

					item.measure(w, h);
					
					EOSLayout.LayoutParams lp = new EOSLayout.LayoutParams(item.getMeasuredWidth(),
							controllerActualSize.height, tabItemsTotalWidth, 0);
					item.setLayoutParams(lp);
					tabItemsTotalWidth += item.getMeasuredWidth();
					
				}
			}

		if (controller.getTabItems().size() > 0) {
			// Selecting the saved tab runs onTabChanged, which loads its page and lays out the
			// strip. This needs the items added and measured and the page created first.
			controller.setCurrentTab(pageModel.getSelectedTab());
		}

        // Both this activity's dispatchTouchEvent and the controller's touch listener feed the
        // same detector.
        gestureDetector = new GestureDetector(new MetroTabGestureListener());
        
        //set Controller onTouchListener
        View.OnTouchListener controllerListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		controller.setOnTouchListener(controllerListener);
        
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

	/**
	 * controller is null when onCreate finished early, so the teardown of items, container and
	 * page panel runs only after a full setup.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy...");
		if (controller != null) {
			controller.tabItems.clear();
			container.onDestroy();
			pagePanel.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Never calls the Activity default handling and reports every key as unhandled from this
	 * level.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * Sum of the tab items' widths, rebuilt by the measuring loop in onCreate and by onTabChanged;
	 * it is the distance an item wraps when it moves from before the selected tab to after the
	 * last one.
	 */
	private float tabItemsTotalWidth;
	
	/**
	 * On the finger lift that ends a drag, the strip is put back at left 0 and the drag offset
	 * chooses the new tab. A positive offset (dragged right) brings the rightmost item to the
	 * front; otherwise the item under the offset is chosen.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (isDrag) {
				float dragLeft = controller.getLeft();
				// Resets the controller to its home position under the header; the items are moved
				// individually below instead of the whole strip.
				EOSLayout.LayoutParams lp = new EOSLayout.LayoutParams(3000, this.controllerActualSize.height, 0, this.headerActualSize.height);
				controller.setLayoutParams(lp);
				
				// 向右侧拖动
				float maxLeft = 0;
				MetroTabPageItem lastItem = null;
				// Dragged right: every item shifts right by the width of the rightmost item, which
				// is then placed at left 0. Example: lefts 0, 100, 180 with widths 100, 80, 120
				// become 120, 220 and 0.
				if (dragLeft > 0) {
					for (MetroTabPageItem item : controller.getTabItems()) {
						if (item.getLeft() > maxLeft) {
							maxLeft = item.getLeft();
							lastItem = item;
						}
					}
					
					for (MetroTabPageItem item : controller.getTabItems()) {
						EOSLayout.LayoutParams lp1 = new EOSLayout.LayoutParams(item.getWidth(), this.controllerActualSize.height, item.getLeft() + lastItem.getWidth(), 0);
						item.setLayoutParams(lp1);
					}
					lp = new EOSLayout.LayoutParams(lastItem.getWidth(), this.controllerActualSize.height, 0, 0);
					lastItem.setLayoutParams(lp);
					controller.setCurrentTab(lastItem.getIndicator());
					
				} else {  // 左侧
					float itemRight = 0;
					MetroTabPageItem currentItem = null;
					
					// Sorting by left lets the loop find the first item whose right edge lies past
					// the dragged distance.
					Collections.sort(controller.getTabItems(), new MetroTabPageItemComparator());
					
					for (MetroTabPageItem item : controller.getTabItems()) {
						itemRight = item.getLeft() + item.getWidth();
						if (Math.abs(dragLeft) < itemRight) {
							// The item is chosen only while no more than three quarters of it has
							// been dragged past. Example: items 100 wide at 0, 100, 200 and offset
							// -160: the second item's right is 200 and 160 <= 175, so it is
							// chosen; at -180 it is not.
							if (Math.abs(dragLeft) <= (itemRight - item.getWidth()*0.25)) {
								currentItem = item;
							}
							break;
						}
					}
					
					// When too much of that item was passed, the next item is taken, the one whose
					// left equals the right edge found above; with offset -180 this is the item at
					// 200.
					if (currentItem == null) {
						for (MetroTabPageItem item : controller.getTabItems()) {
							if (item.getLeft() == itemRight) {
								currentItem = item;
							}
						}
					}
					
					// Rotates the strip so the chosen item sits at 0 and items before it wrap
					// after the end. Example: total 300 and chosen left 200 give items at 0 and
					// 100 new lefts 100 and 200.
					if (currentItem != null) {
						for (MetroTabPageItem item : controller.getTabItems()) {
							float newLeft = 0;
							if ((item.getLeft() - currentItem.getLeft()) < 0) {

								newLeft = tabItemsTotalWidth - currentItem.getLeft()
										+ item.getLeft();

							} else {
								newLeft = item.getLeft() - currentItem.getLeft();

							}
							EOSLayout.LayoutParams lp1 = new EOSLayout.LayoutParams(item.getWidth(), this.controllerActualSize.height, newLeft, 0);
							item.setLayoutParams(lp1);
						}
						controller.setCurrentTab(currentItem.getIndicator());
					}
				}
			}
		}

		// If the detector consumed the event, children receive a cancel instead of the original
		// action, so no item click fires for that gesture.
		if (gestureDetector.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
        
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Fling limits in pixels: minimum horizontal travel, maximum vertical travel, and minimum
	 * horizontal speed in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// for animation
	private static final long DURATIONMILLIS = 250;
    
    /**
     * Turns gestures near the tab strip into tab changes. controllerTop and controllerBottom bound
     * the strip vertically in pixels; flings are accepted within 50 pixels of that band, while
     * drags must stay inside it.
     */
    class MetroTabGestureListener extends GestureDetector.SimpleOnGestureListener {
       
    	// the top of controller
        private final float controllerTop = headerActualSize.height;
        
        // the bottom of controller
        private final float controllerBottom = controllerActualSize.height + headerActualSize.height;
        
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
        	
        	// while dragging is enabled, flings on the controller are ignored
            if (((e1.getY() > controllerTop && e1.getY() < controllerBottom)
    				|| (e2.getY() > controllerTop && e2.getY() < controllerBottom))) {
    			// When a fling starts or ends on the strip while dragging is enabled, it is left
    			// to the drag handling. A fling wholly off the strip clears isDrag.
    			if (dragEnable) {
    				return false;
    	        }
    		} else {
    			isDrag = false;
    		}
        	
            try {
            	// vertical moving don't response
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                
                // isFling blocks the item click listener until a later single tap clears it.
                if (e1.getY() > controllerTop - 50 && e1.getY() < controllerBottom + 50
                		&& e2.getY() > controllerTop - 50 && e2.getY() < controllerBottom + 50){
                	isFling = true;
                	
                	// right to left swipe
                	if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE 
                			&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                		
                		float currentItemLeft = 0;
                		for (MetroTabPageItem item : controller.tabItems) {
                			// 已经选中
        					if (item.getIndicator() == controller.currentTab) {
        						currentItemLeft = item.getWidth();
        						break;
        					}
        				}
                		
                		MetroTabPageItem currentItem = null;
                		for (MetroTabPageItem item : controller.tabItems) {
        					if (item.getLeft() == currentItemLeft) {
        						currentItem = item;
        						break;
        					}
        				}
                		
                		controller.setCurrentTab(currentItem.getIndicator());
                		
            			currentItemLeft = currentItem.getLeft();
                		// Each item slides to its rotated place and keeps it when the animation
                		// ends. Example: widths 100, 80, 120 at 0, 100, 180, total 300 and new
                		// current at 100: the first item moves from 300 to 200, the others end at
                		// 0 and 80.
                		for (final MetroTabPageItem tabItem : controller.tabItems) {

    						float fromXDelta = 0;
    						float toXDelta = 0;
    						float newLeft = 0;

    						if ((tabItem.getLeft() - currentItemLeft) < 0) {

    							fromXDelta = tabItemsTotalWidth
    									+ tabItem.getLeft();
    							toXDelta = tabItemsTotalWidth
    									- currentItemLeft;
    							newLeft = tabItemsTotalWidth
    									- currentItemLeft
    									+ tabItem.getLeft();

    						} else {
    							fromXDelta = 0;
    							toXDelta = -currentItemLeft;
    							newLeft = tabItem.getLeft()
    									- currentItemLeft;

    						}

    						TranslateAnimation translateAnimation = (TranslateAnimation) MetroTabItemAnimation(
    								tabItem, fromXDelta,
    								toXDelta,
    								newLeft);

    						tabItem.startAnimation(translateAnimation);
    					}
                		// Returns false so the detector does not report the fling as consumed and
                		// the touch is not turned into a cancel.
                		return false;
                	}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE 
                			&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {  // left to right swipe
                		
            			// Rightward swipe: the rightmost item becomes current and every other item
            			// slides right by its width.
            			float maxLeft = 0;
            			MetroTabPageItem lastItem = null;
                		for (MetroTabPageItem item : controller.getTabItems()) {
            				if (item.getLeft() > maxLeft) {
            					maxLeft = item.getLeft();
            					lastItem = item;
            				}
            			}
                		
                		controller.setCurrentTab(lastItem.getIndicator());
                		
                		for (final MetroTabPageItem tabItem : controller.getTabItems()) {

    						float fromXDelta = 0;
    						float toXDelta = 0;
    						float newLeft = 0;

    						if ((tabItem != lastItem)) {
    							fromXDelta = 0;
    							toXDelta = lastItem.getWidth();
    							newLeft = (tabItem.getLeft() + lastItem.getWidth());
    						} else {
    							// The rightmost item, laid out at total minus its width, is drawn
    							// from one width left of the edge and slides to 0. Example: total
    							// 300 and width 120 give a layout left of 180, drawn from -120 to
    							// 0.
    							fromXDelta = -tabItemsTotalWidth;
    							toXDelta = -tabItemsTotalWidth + lastItem.getWidth();
    							newLeft = 0;
    						}

    						TranslateAnimation translateAnimation = (TranslateAnimation) MetroTabItemAnimation(
    								tabItem, fromXDelta,
    								toXDelta,
    								newLeft);

    						tabItem.startAnimation(translateAnimation);
    					}
                		
                		return false;
                	}
                	
            		
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

		/**
		 * While dragging is enabled and both points are on the strip, the whole controller follows
		 * the finger by distanceX, which is the previous position minus the current one. isDrag
		 * then makes the next finger lift in dispatchTouchEvent pick a tab.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if (dragEnable) {
				if ((e1.getY() > controllerTop && e1.getY() < controllerBottom)
	    				&& (e2.getY() > controllerTop && e2.getY() < controllerBottom)) {
					EOSLayout.LayoutParams lp = new EOSLayout.LayoutParams(3000, controllerActualSize.height,
							controller.getLeft() - distanceX, headerActualSize.height);
					controller.setLayoutParams(lp);
					
					// 开始拖动
					isDrag = true;
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		/**
		 * Clears both flags so a plain tap on an item is again handled by its click listener.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			isDrag = false;
			isFling = false;
			return super.onSingleTapUp(e);
		}
        
        
        
    }
    
	/**
	 * A TranslateAnimation only moves the drawing of the item, so on end the item's layout params
	 * are set to newLeft and the animation is cleared; the item then stays where the animation
	 * left it.
	 */
	private Animation MetroTabItemAnimation(final MetroTabPageItem tabItem, float fromXDelta,
			float toXDelta, final float newLeft) {
		TranslateAnimation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);

		translateAnimation.setDuration(DURATIONMILLIS);
		
		Animation.AnimationListener animListener = new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				EOSLayout.LayoutParams lp = new EOSLayout.LayoutParams(
						tabItem.getWidth(),
						controllerActualSize.height, newLeft, 0);
				tabItem.setLayoutParams(lp);
				
				tabItem.clearAnimation();
			}
		};

		translateAnimation.setAnimationListener(animListener);
		
		return translateAnimation;
	}


	/**
	 * Builds the view tree inside the container: header at top, the tab strip below it, then the
	 * content frame. Sizes are computed in reference units from the app window size and turned
	 * into pixels through screenScale.
	 */
	private void initLayout(PageModel pageModel) {
		MetroTabPageModel metroTabPageModel = pageModel.getMetroTabPageModel();
		screenScale = pagePanel.getPageSandbox().getAppSandbox().scale;
		ESize containerRefSize = screenScale.getRefSize(DeviceService.deviceService.getAppWindowSize());
		
		// 主容器
		container = (ViewWidget<ViewModel>) WidgetFactory.createWidget(
				metroTabPageModel.getContainerModel(),
				pagePanel.getPageSandbox());
		if (container != null) {
			container.createView();
			ERect rect = container.measureRect(containerRefSize);
			container.setCurrentRect(rect);
			container.reloadRect();
		}
		this.setContentView(container.innerView());

		// page标题模块
		ViewModel metroTabPageHeaderModel = metroTabPageModel.getHeader();
		// The header height is a reference value; it is used once converted for positions and once
		// raw for the content's reference height.
		float headerHeight = metroTabPageHeaderModel.getHeight().value;
		headerActualSize = screenScale.getActualSize(new ESize(containerRefSize.width, (int)headerHeight));
		
		header = (ViewWidget<ViewModel>) WidgetFactory.createWidget(
				metroTabPageHeaderModel,
				pagePanel.getPageSandbox());
		if (header != null) {
			header.createView();
			ERect rect = header.measureRect(new ESize(containerRefSize.width, (int)headerHeight));
			header.setCurrentRect(rect);
			header.reloadRect();
		}
		((EOSLayout) container.innerView()).addView(header.innerView());
		
		
		metroTabPageControlsModel = metroTabPageModel.getControls();

		controller = new TabController(this);
		controller.setBackgroundDrawable(null);
		// The strip is 3000 reference units wide so items placed past the screen edge still get
		// laid out.
		controllerActualSize = screenScale.getActualSize(new ESize(3000.0F, metroTabPageControlsModel.getHeight()));
		EOSLayout.LayoutParams controllerLP = new EOSLayout.LayoutParams(
				controllerActualSize.width, controllerActualSize.height, 0, headerActualSize.height);
		
		controllerLP.leftMargin = screenScale.getActualLength(metroTabPageControlsModel.getMarginLeft());
		controller.setLayoutParams(controllerLP);
		((EOSLayout) container.innerView()).addView(controller);

		content = new FrameLayout(this);
		content.setId(android.R.id.tabcontent);
		float contentTop = controllerActualSize.height + headerActualSize.height;
		// Content reference height is the window height minus header and controls heights.
		// Example: 1000 reference units with 80 header and 60 controls leaves 860.
		contentRefSize = new ESize(containerRefSize.width, containerRefSize.height - headerHeight - metroTabPageControlsModel.getHeight());
		ESize contentActualSize = screenScale.getActualSize(contentRefSize);
		EOSLayout.LayoutParams contentLP = new EOSLayout.LayoutParams(
				contentActualSize.width, contentActualSize.height, 0, contentTop);
		content.setLayoutParams(contentLP);
		((EOSLayout) container.innerView()).addView(content);
	}

	/**
	 * Opens the page named by the action inside the selected tab. An action for the current
	 * application adds the page to that tab's top application; any other application id gets a new
	 * application model, holding the page, pushed onto the tab's application stack.
	 */
	public void push(Action action) {
		PageModel pageModel = new PageModel(action.getPageId());

		ApplicationModel appModel = modelManager.currentApp();
		boolean tabInnerApp = true;
		if (appModel.getId().equals(action.getApplicationId())) {
			tabInnerApp = false;
		}
		if (tabInnerApp) {
			appModel = new ApplicationModel(action.getApplicationId());
			appModel.getPageModels().add(pageModel);
		}

		pageModel.setAppModel(appModel);

		PageModel tabPageModel = modelManager.currentApp().getPageModels()
				.peek();
		if (tabInnerApp) {

			Stack<ApplicationModel> appModels = tabPageModel.getTabs()
					.get(controller.getCurrentTab()).getAppModels();
			appModels.push(appModel);

		} else {
			Stack<PageModel> pageModels = tabPageModel.getTabs()
					.get(controller.getCurrentTab()).getAppModels().peek().getPageModels();
			pageModels.push(pageModel);
		}

		WidgetFactory.fillPageModel(pageModel);

		// Each page runs as a NormalActivity keyed by the page model's string form, and its window
		// replaces whatever the content frame showed.
		Intent i = new Intent(this, NormalActivity.class);
		Window w = getLocalActivityManager().startActivity(
				pageModel.toString(), i);

		content.removeAllViews();
		content.addView(w.getDecorView(), new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

	}

	/**
	 * Goes back one page in the selected tab. With one application holding one page, the root
	 * activity pops instead; otherwise the top page, or a top application with one page, is
	 * removed. The next page's window is attached before the old activity is destroyed by its key.
	 */
	public void pop() {
		PageModel tabPageModel = modelManager.currentApp().getPageModels()
				.peek();
		Stack<ApplicationModel> applicationModels = tabPageModel.getTabs()
				.get(controller.getCurrentTab()).getAppModels();
		if (applicationModels.size() == 1) {
			Stack<PageModel> pageModels = applicationModels.peek()
					.getPageModels();
			if (pageModels.size() == 1) {
				RuntimeContext.getRootActivity().pop();
			} else {
				PageModel currentPageModel = pageModels.pop();
				PageModel nextPageModel = pageModels.peek();
				Intent i = new Intent(this, NormalActivity.class);
				Window w = getLocalActivityManager().startActivity(
						nextPageModel.toString(), i);

				content.removeAllViews();
				content.addView(w.getDecorView(), new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				getLocalActivityManager().destroyActivity(
						currentPageModel.toString(), true);
				Log.d(TAG, "pop destroy activity " + currentPageModel.toString());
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
				content.addView(w.getDecorView(), new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

				getLocalActivityManager().destroyActivity(
						currentPageModel.toString(), true);
				Log.d(TAG, "pop and destroyed activity "
						+ currentPageModel.toString());

			} else if (top.getPageModels().size() > 1) {
				Stack<PageModel> pageModels = top.getPageModels();
				PageModel currentPageModel = pageModels.pop();
				PageModel nextPageModel = pageModels.peek();
				Intent i = new Intent(this, NormalActivity.class);
				Window w = getLocalActivityManager().startActivity(
						nextPageModel.toString(), i);
				content.removeAllViews();
				content.addView(w.getDecorView(), new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

				getLocalActivityManager().destroyActivity(
						currentPageModel.toString(), true);
				Log.d(TAG, "pop and destroyed activity "
						+ currentPageModel.toString());
			}
		}

	}

	/**
	 * With toTop, drops every page above the bottom one of the current application's page stack
	 * and shows that bottom page; without it, behaves like pop().
	 */
	public void pop(boolean toTop) {
		if (toTop) {
			Stack<PageModel> pageModels = modelManager.currentApp()
					.getPageModels();
			while (pageModels.size() > 1) {
				pageModels.pop();
			}
			PageModel topPageModel = pageModels.peek();
			Intent i = new Intent(this, NormalActivity.class);
			Window w = getLocalActivityManager().startActivity(
					topPageModel.toString(), i);

			content.removeAllViews();
			content.addView(w.getDecorView(), new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			for (PageModel pageModel : pageModels) {
				if (pageModel != topPageModel) {
					getLocalActivityManager().destroyActivity(
							pageModel.toString(), true);
				}
			}
		} else {
			this.pop();
		}
	}

	public void pop(String app) {

	}

	/**
	 * Returns the reference size, not pixels.
	 */
	public ESize getContentSize() {
		return this.contentRefSize;
	}

	public PagePanel getPagePanel() {
		return pagePanel;
	}

	public TabController getController() {
		return controller;
	}

	public ApplicationModelManager getModelManager() {
		return modelManager;
	}

	/**
	 * The tab strip: an EOSLayout holding the tab items, the selected indicator, and each tab's
	 * model map by indicator. tabItems is re-sorted by on-screen left, so its order follows
	 * positions, while indicators keep the model's tab order.
	 */
	public class TabController extends EOSLayout {
		private int currentTab;
		private ArrayList<MetroTabPageItem> tabItems;
		private boolean firstInit = true;
		private boolean resetLocation = false;
		public static final String TABPAGEITEM_MAPDATA_KEY = "tabPageItemMaps";
		
		// 保存每个TabPageItem相关Action的Map对象
		private Map<String, HashMap<String, Object>> tabPageItemMaps;

		public TabController(Context context) {
			super(context);
			tabItems = new ArrayList<MetroTabPageItem>();
			tabPageItemMaps = new HashMap<String, HashMap<String,Object>>();
		}

		/**
		 * An indicator of -1 appends the item, using the current item count as its indicator and
		 * map key.
		 */
		public void addItem(final TabPageItemModel itemModel, int indicator) {
			final MetroTabPageItem item = new MetroTabPageItem(
					MetroTabActivity.this, metroTabPageControlsModel, screenScale);
			
			// indicator记录 MetroTabPageItem in tabItems 索引 && 保存MetroTabPageItemModel数据(onclick)
			if (indicator == -1) {
				item.setIndicator(tabItems.size()); 
				tabPageItemMaps.put(String.valueOf(tabItems.size()), (HashMap<String, Object>) itemModel.getMap());
			} else {
				item.setIndicator(indicator);
				tabPageItemMaps.put(String.valueOf(indicator), (HashMap<String, Object>) itemModel.getMap());
			}
			
			// tabitem 设置 LayoutParams
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			
			item.setLayoutParams(lp);
			item.setText(itemModel.getLabel());
			item.setBackgroundDrawable(null);
			item.setPadding(0, 0, 15, 0);
			item.normal();

			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (!isDrag && !isFling) { // 不是滑屏和拖动
						final MetroTabPageItem currentItem = (MetroTabPageItem) v;
						// An item already at left 0 is the one shown, so tapping it does nothing;
						// any other item becomes current and the strip rotates by animation.
						if (currentItem.getLeft() > 0) {
							setCurrentTab(currentItem.getIndicator());

							float currentItemLeft = currentItem.getLeft();
							for (final MetroTabPageItem tabItem : tabItems) {

								float fromXDelta = 0;
								float toXDelta = 0;
								float newLeft = 0;

								if ((tabItem.getLeft() - currentItemLeft) < 0) {

									fromXDelta = tabItemsTotalWidth
											+ tabItem.getLeft();
									toXDelta = tabItemsTotalWidth
											- currentItemLeft;
									newLeft = tabItemsTotalWidth
											- currentItemLeft
											+ tabItem.getLeft();

								} else {
									fromXDelta = 0;
									toXDelta = -currentItemLeft;
									newLeft = tabItem.getLeft()
											- currentItemLeft;

								}

								TranslateAnimation translateAnimation = (TranslateAnimation) MetroTabItemAnimation(
										tabItem, fromXDelta, toXDelta,
										newLeft);

								tabItem.startAnimation(translateAnimation);

							}
						}
					}
				}
			});

			tabItems.add(item);
			addView(item);
		}

		/**
		 * Saves the selected tab in the page model, then shows the top page of that tab's top
		 * application. A page with an id opens directly; a tab with neither page nor application
		 * id runs its onclick action; otherwise the page model is filled first. Afterwards the
		 * items are re-laid side by side and the current one is highlighted.
		 */
		private void onTabChanged() {
			PageModel tabPageModel = modelManager.currentApp().getPageModels()
					.peek();
			tabPageModel.setSelectedTab(currentTab);
			
			// 得到当前selected Tab的ApplicationModel
			Stack<ApplicationModel> applicationModels = tabPageModel.getTabs()
					.get(tabPageModel.getSelectedTab()).getAppModels();
			
			PageModel nextPageModel = applicationModels.peek().getPageModels()
					.peek();

			if (nextPageModel.getId() != null) {

				HashMap<String, Object> mapData = new HashMap<String, Object>();
				// Walks the map entries for the key equal to currentTab; without a match an empty
				// map is passed on.
				Iterator<Map.Entry<String, HashMap<String, Object>>> itor = tabPageItemMaps.entrySet().iterator();
				while(itor.hasNext()) {
					Map.Entry<String, HashMap<String, Object>> entry = itor.next();
					String key = entry.getKey();
					if (key.equals(String.valueOf(currentTab))) {
						mapData = entry.getValue();
						break;
					}
				}
				
				Intent intent = new Intent(MetroTabActivity.this,
						NormalActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(TABPAGEITEM_MAPDATA_KEY, mapData);
				intent.putExtras(bundle);
				
				Window w = getLocalActivityManager().startActivity(
						nextPageModel.toString(), intent);

				content.removeAllViews();
				content.addView(w.getDecorView(),
						new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
			} else if (nextPageModel.getId() == null
					&& nextPageModel.getAppModel().getId() == null) {
				// Skipped on the first call, so the tab selected during setup does not run its
				// action.
				if (!firstInit) {
					Action action = tabPageModel.getTabs()
							.get(tabPageModel.getSelectedTab()).getOnclick();
					OSUtils.executeDirect(action, pagePanel.getPageSandbox());
				}
			} else {
				// 外部应用
				
				
				
				HashMap<String, Object> mapData = new HashMap<String, Object>();
				
				Iterator<Map.Entry<String, HashMap<String, Object>>> itor = tabPageItemMaps.entrySet().iterator();
				
				while(itor.hasNext()) {
					Map.Entry<String, HashMap<String, Object>> entry = itor.next();
					
					String key = entry.getKey();
					
					if (key.equals(String.valueOf(currentTab))) {
						mapData = entry.getValue();
						break;
					}
					
				}
				
				WidgetFactory.fillPageModel(nextPageModel);
				Intent intent = new Intent(MetroTabActivity.this,
						NormalActivity.class);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable(TABPAGEITEM_MAPDATA_KEY, mapData);
				intent.putExtras(bundle);
				
				Window w = getLocalActivityManager().startActivity(
						nextPageModel.toString(), intent);

				content.removeAllViews();
				content.addView(w.getDecorView(),
						new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
			}

			// Items are placed side by side in order of their current lefts, so their order on
			// screen is kept while the gaps are closed.
			Collections.sort(tabItems, new MetroTabPageItemComparator());

			tabItemsTotalWidth = 0;
			for (int i = 0; i < tabItems.size(); i++) {
				MetroTabPageItem item = tabItems.get(i);

				if (item.getIndicator() == currentTab) {
					item.high();
				} else {
					item.normal();
				}

				LayoutParams newPositionlp = new LayoutParams(
						item.getLayoutParams().width,
						controllerActualSize.height, tabItemsTotalWidth, 0);
				item.setLayoutParams(newPositionlp);
				// layout is called directly besides setting params so getLeft reports the new
				// place at once; the code below and the comparator read it.
				item.layout((int) tabItemsTotalWidth, 0,
						(int) (tabItemsTotalWidth + item.getLayoutParams().width),
						(int) controllerActualSize.height);

				tabItemsTotalWidth += item.getLayoutParams().width;
			}

			// Only on the first call or after setResetLocation(true) is the strip rotated so the
			// current item starts at 0; otherwise the callers move the items themselves.
			if (firstInit || resetLocation) {

				MetroTabPageItem currentItem = tabItems.get(currentTab);
				
				if (currentItem.getLeft() > 0) {
					float currentItemLeft = currentItem.getLeft();
					for (MetroTabPageItem tabItem : tabItems) {
						float newLeft = 0;
						if ((tabItem.getLeft() - currentItemLeft) < 0) {

							newLeft = tabItemsTotalWidth - currentItemLeft
									+ tabItem.getLeft();

						} else {
							newLeft = tabItem.getLeft() - currentItemLeft;

						}
						LayoutParams lp = new LayoutParams(tabItem.getWidth(),
								controllerActualSize.height, newLeft, 0);
						tabItem.setLayoutParams(lp);
					}
				}
			}

			firstInit = false;
			resetLocation = false;
		}

		public int getCurrentTab() {
			return currentTab;
		}

		/**
		 * Every tab change goes through here, so any assignment also reloads content and re-lays
		 * the strip.
		 */
		public void setCurrentTab(int currentTab) {
			this.currentTab = currentTab;
			onTabChanged();
		}

		public ArrayList<MetroTabPageItem> getTabItems() {
			return tabItems;
		}

		public boolean isResetLocation() {
			return resetLocation;
		}

		public void setResetLocation(boolean resetLocation) {
			this.resetLocation = resetLocation;
		}

	}
	
	/**
	 * Orders items by ascending left edge; equal lefts compare as 0.
	 */
	class MetroTabPageItemComparator implements Comparator<MetroTabPageItem> {

		@Override
		public int compare(MetroTabPageItem itemA, MetroTabPageItem itemB) {
			return itemA.getLeft() > itemB.getLeft() ? 1 : (itemA.getLeft() < itemB.getLeft() ? -1 : 0);
		}
		
	}
}
