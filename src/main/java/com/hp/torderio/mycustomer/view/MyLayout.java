/*
 * A MoveupLayout holding a swipe-toggleable MyViewPager of section lists under a floating header
 * frame whose top margin follows the bound list's head view. setCurrentList sizes that head view
 * to headerHeight plus keepHeight and attaches the scroll listener that drives the header;
 * setPages installs the adapter and, on page change, rebinds the list when showAllHeader is set or
 * otherwise animates the header in or out with mScroller, which computeScroll applies each frame.
 * Touch events are intercepted only over the visible header strip, and events that reach this
 * layout are forwarded to the current list.
 */
package com.hp.torderio.mycustomer.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.widget.SectionListWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;

import java.util.List;

public class MyLayout extends MoveupLayout{
	
	private MyViewPager content;
	FrameLayout.LayoutParams header_param;
	FrameLayout.LayoutParams content_param;
	public FrameLayout header;
	public FrameLayout toolbar;
	public float headerHeight;
	public float keepHeight;
	public ViewWidget widget;
	public List<SectionListWidget> views;
	/**
	 * When true, every page drives the header; when false only page 0 does and other pages keep it
	 * hidden.
	 */
	public boolean showAllHeader = false;
	private int current;
	PinnedHeaderListView currentList;
	ViewGroup listheader;
	int index = 0;
	int oldindex = 0;

	
	public void setWidget(ViewWidget widget){
		this.widget = widget;
	}
	
	public void setSwipeAble(boolean swipeAble){
		if(content!=null){
			content.setScrollble(swipeAble);
		}
	}

	public MyLayout(Context context) {
		super(context);
		mScroller = new Scroller(context);
		init(getContext());
	}

	public MyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		init(getContext());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void switch_(int i) {
		content.setCurrentItem(i);
		current = i;
	}


	private Scroller mScroller;

	/**
	 * Like the other constructors, this one calls init to create content and header.
	 */
	public MyLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		init(getContext());
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// currY grows upward from the start Y, so it is negated; an animation ending at
			// headerHeight 200 leaves the top margin at -200.
			header_param.topMargin= -1*mScroller.getCurrY();
			listheader.setTop(-1*mScroller.getCurrY());
			header.setLayoutParams(header_param);
		}
	}
	
	PagerAdapter pageAdapter = new PagerAdapter() {
		
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			View temp=views.get(position).innerView();
			((ViewPager)container).removeView(temp);
		}
		@Override
		public Object instantiateItem(View container, int position) {
			View temp=views.get(position).innerView();
			((ViewPager)container).addView(temp);
			return temp;
		}
		
		
		@Override
		public int getCount() {
			return views.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}
	};
	
	public void setPages(List<SectionListWidget> views,final Object onChange,final Object onWillChange) {
		this.views = views;
		content.setAdapter(pageAdapter);
		content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int arg0) {
				current = arg0;
				if(showAllHeader){
					// Rebinds the new page's list, jumps it to the top and attaches the listener
					// so the header follows that page.
					setCurrentList(MyLayout.this.views.get(arg0));
					currentList.setSelection(0);
					currentList.setOnScrollListener(scrollListener);
				}else if (current == 0 && header_param.topMargin!=0) {
					mScroller.startScroll(0, getScrollY(), 0, 0-getScrollY(), 500);
					currentList.setSelection(0);
					currentList.setOnScrollListener(scrollListener);
				} else if(current!=0){
					// Leaving page 0: slide the header to -headerHeight unless it is already there
					// or an animation is running, e.g. from scroll Y 0 with headerHeight 200 currY
					// goes 0 to 200.
					if(mScroller.isFinished()&&header_param.topMargin!=-headerHeight)
						mScroller.startScroll(0, getScrollY(), 0, (int)(headerHeight-getScrollY()), 500);
					// The listener is removed so the list on page 0 no longer moves the header
					// while another page is shown.
					currentList.setOnScrollListener(null);
				}
				invalidate();
				index = arg0;
				if(onWillChange instanceof LuaFunction){
				((LuaFunction)onWillChange).executeWithoutReturnValue(widget, arg0);
				}
			}

			@Override
			public void onPageScrolled(final int arg0, final float arg1,
					final int arg2) {
			
				
			}

			@Override
			public void onPageScrollStateChanged(final int arg0) {
				// onChange fires once per new selection, on the next scroll state change after
				// onPageSelected updated index; copying index to oldindex stops repeats.
				if(!(index == oldindex)){
					if(onChange instanceof LuaFunction){
						oldindex = index;
						((LuaFunction)onChange).executeWithoutReturnValue(widget,oldindex);
						}
				}
			
			}
			
			
		});
		// Both callbacks are fired with page 0 right away, so scripts see the initial page.
		if(onWillChange instanceof LuaFunction){
			((LuaFunction)onWillChange).executeWithoutReturnValue(widget, 0);
		}
		if(onChange instanceof LuaFunction){
			((LuaFunction)onChange).executeWithoutReturnValue(widget, 0);
			}
		
	}

	public void init(Context context) {
		header = new EOSLayout(context);

		content = new MyViewPager(context);

		header_param = new FrameLayout.LayoutParams(-1, -2);
		content_param = new FrameLayout.LayoutParams(-1, -1);

		header.setLayoutParams(header_param);
		content.setLayoutParams(content_param);
		addView(content);
		addView(header);
	}
	
	public void setHeaderHeigth(float f){
		headerHeight = f;
	}
	
	public void setKeepHeigth(float f){
		this.keepHeight = f;
	}
	
	public void setCurrentList(SectionListWidget list) {
		
		this.currentList = (PinnedHeaderListView)list.getListView();
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, (int) (headerHeight+keepHeight));
		
		this.listheader = list.getHeadView();
		listheader.setLayoutParams(params);
		
		currentList.setOnScrollListener(scrollListener);
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		

		@Override
		public void onScrollStateChanged(final AbsListView view,
				final int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(current!=0&&!showAllHeader)
				return;
			// While the head view is on screen and not pushed past headerHeight, the header tracks
			// its top; updates wait while mScroller is running so they do not fight the animation.
			if ((firstVisibleItem == 0&&listheader.getTop()>=-headerHeight)) {
				if (mScroller.isFinished()){
					header_param.topMargin = listheader.getTop();
				
				header.setLayoutParams(header_param);
				}
			}else{
				// Once the first item is off screen the header is pinned fully up at
				// -headerHeight.
				if(firstVisibleItem!=0&&header.getTop()!=-headerHeight){
					if (mScroller.isFinished()){
				header_param.topMargin = (int)(-headerHeight);
				header.setLayoutParams(header_param);
					}
				}
			}
			
		}
	};

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// The visible bottom of the header is headerHeight - |top| + keepHeight, e.g. 200 - 50 +
		// 48 = 198; a touch at y 150 goes to the normal interception check, one at y 250 returns
		// false and goes straight to the pager.
		if (ev.getY() <= headerHeight - Math.abs(header.getTop()) + keepHeight) {
			return super.onInterceptTouchEvent(ev);
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		// Returns true only when a list is bound, so the rest of the gesture keeps arriving and
		// being forwarded.
		if(currentList!=null){
			currentList.dispatchTouchEvent(ev);
		}
		return currentList!=null;
	}

	


}
