/*
 * A FrameLayout that stacks a ViewPager of section lists under a floating header frame, and moves
 * one shared header view between the bound list's head view and that frame as the list scrolls.
 * setPages installs the adapter and page listener; setCurrentList binds one SectionListWidget's
 * list, head view and pull-to-refresh events, reading headerHeight, keepHeight and the model, so
 * those setters and setHeaderLayout must run first. The header's top margin is always rewritten as
 * currentRefresh plus currentScroll, the first fed by the refresh callback and the second by the
 * scroll listener. While page 0 is shown, child heights and offsets are recorded to estimate the
 * list's scroll distance, which picks header state 1 or 2 for the model's Lua callback.
 */
package com.hp.torderio.mycustomer.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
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
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.torderio.mycustomer.model.ComplexListModel;

import java.util.List;

public class MyComplexLayout extends FrameLayout{
	
	private ViewPager content;
	FrameLayout.LayoutParams header_param;
	FrameLayout.LayoutParams content_param;
	public FrameLayout header;
	public FrameLayout toolbar;
	public float headerHeight;
	public ComplexListModel model;
	public float keepHeight;
	public ViewWidget widget;
	public List<SectionListWidget> views;
	public int currentfirst;
	/**
	 * currentRefresh is the negated pull-to-refresh offset, currentScroll the list-driven part,
	 * and currentTotalTop their sum, which is what ends up as the header's top margin.
	 */
	public volatile int currentRefresh = 0;
	public volatile int currentTotalTop = 0;
	public volatile int currentScroll = 0;
	private int current;
	PinnedHeaderListView currentList;
	View headerLayout;
	/**
	 * Starts at 0; set to 2 while the header sits in the list head view and 1 while it floats, and
	 * the Lua callback only fires when the value changes.
	 */
	int headerState;
	public ViewGroup listheader;
	int index = 0;
	int oldindex = 0;

	/**
	 * Like the other constructors, this one calls init to create content and header.
	 */
	public MyComplexLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		init(getContext());
	}
	
	public void setWidget(ViewWidget widget){
		this.widget = widget;
	}

	public MyComplexLayout(Context context) {
		super(context);
		mScroller = new Scroller(context);
		init(getContext());
	}

	public void setComplexModel(ComplexListModel model) {
		this.model = model;

	}
	
	public MyComplexLayout(Context context, AttributeSet attrs) {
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
		// current is set here as well as in onPageSelected, so the scroll listener sees the new
		// page even before the pager reports it.
		current = i;
	}
	/**
	 * Each page is the innerView of the matching SectionListWidget, and that view itself is the
	 * page key, so isViewFromObject is an identity test; views must be assigned by setPages before
	 * the pager queries the adapter.
	 */
	PagerAdapter pageAdapter=new PagerAdapter() {
		
		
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

	private Scroller mScroller;

	@Override
	public void computeScroll() {
		// While mScroller is animating, the header frame and the list head view are both shifted
		// up by its current Y, and listheader must already be bound.
		if (mScroller.computeScrollOffset()) {
			header_param.topMargin= -1*mScroller.getCurrY();
			listheader.setTop(-1*mScroller.getCurrY());
			header.setLayoutParams(header_param);
		}
	}
	
	public void setPages(List<SectionListWidget> views,final Object onChange,final Object onWillChange) {
		this.views = views;
		content.setAdapter(pageAdapter);
		content.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// onWillChange runs before current is updated and onChange after it, both with the
				// widget and the new position; values that are not LuaFunction are ignored.
				if(onWillChange instanceof LuaFunction)
					((LuaFunction)onWillChange).executeWithoutReturnValue(widget,position);
				current = position;
				if(onChange instanceof LuaFunction)
					((LuaFunction)onChange).executeWithoutReturnValue(widget,position);
			}
		});
	}

	public void init(Context context) {
		header = new EOSLayout(context);

		content = new ViewPager(context);

		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the width at its
		// natural height while the pager fills the layout.
		header_param = new FrameLayout.LayoutParams(-1, -2);
		content_param = new FrameLayout.LayoutParams(-1, -1);

		header.setLayoutParams(header_param);
		content.setLayoutParams(content_param);
		addView(content);
		// The header is added after the pager so it is drawn on top of the pages.
		addView(header);
	}
	
	public void setHeaderLayout(View headerLayout){
		// A view can have only one parent, so it is detached first; otherwise addView would throw.
		if(headerLayout.getParent()!=null){
			((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
		}
		this.headerLayout = headerLayout;
		if(listheader!=null)
			listheader.addView(headerLayout);
		else
			header.addView(headerLayout);
	}
	
	public void setHeaderHeigth(float f){
		headerHeight = f;
	}
	
	public void setKeepHeigth(float f){
		this.keepHeight = f;
	}
	
	public void setCurrentList(SectionListWidget list) {
		
		this.currentList = (PinnedHeaderListView)list.getListView();
		// The head view reserves headerHeight plus keepHeight inside the list, e.g. 200 + 48 = 248
		// px, so the first rows start below the floating header.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, (int) (headerHeight+keepHeight));
		
		// model must be set before this call, since its drag-down settings are copied onto the
		// list here.
		list._LUA_setDragDownLayout(model.dragDownLayout);
		list._LUA_setDragDownMinMovement(model.dragDownMinMovement);
		list._LUA_setOnDragDownAction(model.onDragDownAction);
		list._LUA_setOnDragDownStateChanged(model.onDragDownStateChanged);
		
		
		
		this.listheader = list.getHeadView();
		listheader.setLayoutParams(params);
		currentList.setOnScrollListener(scrollListener);
		list.getRefreshView().setOnScrollEvent(new PullToRefreshBase.OnScrollEvent() {

			@Override
			public void onScrollEvent(final int l, final int t) {
				// t is negated, so pulling the list down to t = -60 gives currentRefresh 60; with
				// currentScroll at -40 the header's top margin becomes 20.
				currentRefresh = -t;
				currentTotalTop = currentRefresh +currentScroll;
				header_param.topMargin =currentTotalTop;
				header.setLayoutParams(header_param);
				header.postInvalidate();
			
			}
		});
		
	}
	
	

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		// Records keyed first by page index, then by adapter position of the first visible item.
		private SparseArray<SparseArray<ItemRecod>> recordSp = new SparseArray<SparseArray<ItemRecod>>(
				0);

		@Override
		public void onScrollStateChanged(final AbsListView view,
				final int scrollState) {
			
			// State 0 is SCROLL_STATE_IDLE; once the list settles, the header is placed again
			// using the last currentfirst, and the test reads as scroll estimate no greater than
			// headerHeight.
			if(scrollState==0){
				if (-(getListScrollY(currentfirst)) >= -headerHeight) {
					// Only re-added when the head view is empty, so a header already inside it is
					// not detached and re-attached.
					if(listheader.getChildCount()==0){
					if(headerLayout.getParent()!=null)
						((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
					listheader.addView(headerLayout);
					}
				}else{
					if(headerLayout.getParent()!=null)
						((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
					header.addView(headerLayout);
				}
				
				
			}
		}

		// Sum of the recorded heights of the items above "first", minus the offset of "first".
		public int getListScrollY(int first) {
			int i = 0;
			int top=0;
			// Records are only made while page 0 is shown, so other pages may have none.
			if (recordSp.get(current) == null) {
				return 0;
			}
		
			for (i = 0; i < first; ++i) {
				ItemRecod itemRecod = recordSp.get(current).get(i);
				if (itemRecod != null) {

				top += itemRecod.height;
				}

			}
			
			ItemRecod itemRecod = recordSp.get(current).get(first);
			if (itemRecod == null) {
				itemRecod = new ItemRecod();
			}
			// A missing record for first is treated as top 0.
			return top - itemRecod.top;
		}
		
		

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Stored before the page check, so the idle handler has a position on every page.
			MyComplexLayout.this.currentfirst = firstVisibleItem;
			if (current != 0)
				return;
			
			View c = view.getChildAt(0);
	
			if (c != null) {
				// Only the first visible child is measured, and an existing record is updated in
				// place; append with a key already present just replaces the value.
				SparseArray<ItemRecod> sp = recordSp.get(current);
				if (sp == null) {
					sp = new SparseArray<ItemRecod>(0);
					recordSp.append(current, sp);
				}
				ItemRecod r = sp.get(firstVisibleItem);
				if (r == null) {
					r = new ItemRecod();
				}
				r.height = c.getHeight();
				r.top = c.getTop();
				sp.append(firstVisibleItem, r);

			}
			// The list has scrolled no more than headerHeight, so the header lives in the list
			// head view; e.g. with headerHeight 200 an estimate of 150 passes.
			if (-getListScrollY(currentfirst) >= -headerHeight) {
				if(listheader.getChildCount()==0){
				if(headerLayout.getParent()!=null)
					((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
				listheader.addView(headerLayout);
				}
				
				// Past the first item the head view no longer reflects the scroll, so the header
				// is pinned fully up at -headerHeight; on item 0 it follows the head view's top.
				if(firstVisibleItem>=1){
					currentScroll = (int)(-headerHeight);
				}else{
					currentScroll = listheader.getTop();
				}
				currentTotalTop = currentRefresh +currentScroll;
				
				header_param.topMargin = currentTotalTop;
				header.setLayoutParams(header_param);
		
				header.postInvalidate();
				if(2!=headerState){
					headerState=2;
					if(model.getOnHeaderStateChanged() instanceof LuaFunction)
						((LuaFunction)model.getOnHeaderStateChanged()).executeWithoutReturnValue(widget,headerState);
					}
					
			} else {
				// Scrolled beyond headerHeight: the header moves into the floating frame and is
				// pinned at -headerHeight, still offset by any pull-to-refresh distance.
				if(headerLayout.getParent()!=null)
					((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
				header.addView(headerLayout);
				currentScroll = (int)(-headerHeight);
				currentTotalTop = currentRefresh +currentScroll;
				header_param.topMargin =currentTotalTop;
				header.setLayoutParams(header_param);
		
				header.postInvalidate();
				
				
				if(1!=headerState){
				   headerState=1;
				   if(model.getOnHeaderStateChanged() instanceof LuaFunction)
					((LuaFunction)model.getOnHeaderStateChanged()).executeWithoutReturnValue(widget,headerState);
				}
				
			}
		}
	};

	/**
	 * Last seen height and top of a list item, both 0 when nothing has been recorded.
	 */
	class ItemRecod {
		int height = 0;
		int top = 0;
	}
	
	public void setMode(){
		
	}

	


}
