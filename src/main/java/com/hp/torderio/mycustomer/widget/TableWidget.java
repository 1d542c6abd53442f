/*
 * Builds a table view that scrolls both ways, driven by a TableModel that script code fills
 * through the _LUA_ accessors. onCreateView inflates the layout and caches its child views. It
 * then builds the left title, the right titles and the row adapter through initData, and onReload
 * repeats initData. An optional header widget is built from a script-supplied map in initHeader,
 * which then posts reBuildHeight so the list's height and bottom padding are set after the table
 * view has been measured. Model values may be plain values or Lua functions, which getFloatValue,
 * getInteger and getMap resolve.
 */
package com.hp.torderio.mycustomer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.torderio.lib.R;
import com.hp.torderio.mycustomer.model.TableModel;
import com.hp.torderio.mycustomer.view.table.FloatListView;
import com.hp.torderio.mycustomer.view.table.InitLeftTitle;
import com.hp.torderio.mycustomer.view.table.InitRightTitle;
import com.hp.torderio.mycustomer.view.table.MyRightAdapter;
import com.hp.torderio.mycustomer.view.table.SyncHorizontalScrollView;

import java.math.BigDecimal;
import java.util.Map;

public class TableWidget extends AbstractUIWidget<TableModel> {
	/**
	 * Created by the first initData call and reused; later calls only reload it with the current
	 * model.
	 */
	MyRightAdapter myRightAdapter ;
	private LinearLayout tab_content;
	private FrameLayout tab_header_content;
	private LinearLayout left_title_container;
	private LinearLayout right_title_container;
	/**表体整个View**/
	private LinearLayout mTableView;
	/**横向联动的ScrollView,放置右标题，LeftAdapter**/
	private SyncHorizontalScrollView titleHorsv;
	
	
	FloatListView list_content;
	
	Context context;
	
	InitRightTitle rightTitles;
	float oldwidth=0;
	public TableWidget(TableModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}
	/**
	 * Converts model lengths to actual pixel lengths; it is assigned in onCreateView, so every
	 * method that uses it needs the view created first.
	 */
	public ScreenScale scale;
	@Override
	protected void onCreateView(Context c) {
		context = c;
		mTableView = (LinearLayout) LayoutInflater.from(RuntimeContext.getRootActivity()).inflate(R.layout.layout_tab_view, null);
		list_content = (FloatListView) mTableView.findViewById(R.id.list_content);
		tab_content = (LinearLayout) mTableView.findViewById(R.id.tab_content);
		tab_header_content = (FrameLayout) mTableView.findViewById(R.id.tab_header_content);
		left_title_container = (LinearLayout) mTableView.findViewById(R.id.left_title_container);
		right_title_container = (LinearLayout) mTableView.findViewById(R.id.right_title_container);
		titleHorsv = (SyncHorizontalScrollView) mTableView.findViewById(R.id.title_horsv);
		titleHorsv.setModel(model);
		titleHorsv.setTag("title");
		scale=pageSandbox.getAppSandbox().scale;
		
		
		initLetfTitle();
		initData();
		// Resets the shared static horizontal offset so the new table starts scrolled fully left.
		SyncHorizontalScrollView.currentscroll = 0;
	}
	/**
	 * Sizes list_content so the header can scroll away. Worked example: a header length of 100 and
	 * a top height of 40 give ht_long 60 and lay_bottom 100, while a header of 30 with a top of 40
	 * gives ht_long 0 and lay_bottom stays 40. The list gets the table view's height plus ht_long,
	 * and a bottom padding of lay_bottom. It reads mTableView.getHeight(), which is why initHeader
	 * posts it to run after layout.
	 */
	public void reBuildHeight(){
		if(model.getHeaderHeight()==null){
			return;
		}
		list_content.setScrollParent(tab_content);
		
		float f_tabheaderheight=getFloatValue(model.getHeaderHeight());
		list_content.setScrollParentScrollDistance(scale.getActualLength(f_tabheaderheight));

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab_content.getLayoutParams();
		
		//获取上拉关闭的高度
		int lay_bottom=scale.getActualLength(getInteger(model.get__top_height(), this));
		int ht_long=scale.getActualLength(f_tabheaderheight)-lay_bottom;
		if(ht_long<=0){
			ht_long=0;
		}else{
			lay_bottom=lay_bottom+ht_long;
		}
		// With a non-zero header, the previous pulled-up offset lastScroller is restored so a
		// refresh keeps its position; a zero header resets the scroll to the top.
		if(f_tabheaderheight!=0){
			//处理表格刷新后继续表格上拉滚动
			tab_content.scrollTo(0, list_content.lastScroller);
			
			if(lp.height==ViewGroup.LayoutParams.MATCH_PARENT){
				lp.height=mTableView.getHeight()+ht_long;
			}else{
				lp.height=mTableView.getHeight()+ht_long;
			}
			
			list_content.setLayoutParams(lp);
			list_content.setPadding(0,0, 0, lay_bottom);
		}else{
			tab_content.scrollTo(0, 0);
			lp.height=mTableView.getHeight()+ht_long;
			list_content.setLayoutParams(lp);
			list_content.setPadding(0,0, 0, lay_bottom);
		}
		
	}
	@Override
	protected void onReload() {
		super.onReload();
		initData();
	}

	public void initData(){
		iniRightTitle();

		// Compares references, so the left title is rebuilt only when a different layout object
		// has been set since the last build.
		if (stableModel.getLeftTopLayout() != model.getLeftTopLayout()) {
			initLetfTitle();
			stableModel.setLeftTopLayout(model.getLeftTopLayout());
		}

		if (null==myRightAdapter) {
			myRightAdapter = new MyRightAdapter(this,model);
			
			if (model.get__cell_width() instanceof Number) {
				titleHorsv.item_width = scale.getActualLength(getFloatValue(model.get__cell_width()));
			}
			// 添加head（作为一个View）到第一行

			myRightAdapter.views.put(titleHorsv, "");
			titleHorsv.setScrollView(myRightAdapter.views);

			list_content.setAdapter(myRightAdapter);

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleHorsv.getLayoutParams();
			// Supplies MATCH_PARENT by WRAP_CONTENT params when none exist yet, so the margin
			// below has an object to set.
			if (null==lp){
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				titleHorsv.setLayoutParams(lp);
			}


			// The left margin equals the left column width, so the right titles start beside the
			// left title.
			lp.leftMargin = scale.getActualLength(getFloatValue(model.get__left_width()));

		}else{
			// 添加head（作为一个View）到第一行

			if (model.get__cell_width() instanceof Number) {
				titleHorsv.item_width = scale.getActualLength(getFloatValue(model.get__cell_width()));
			}

			myRightAdapter.views.put(titleHorsv, "");
			titleHorsv.setScrollView(myRightAdapter.views);
			
			myRightAdapter.reloadAdapter(this,model);
			// Relies on titleHorsv already having FrameLayout params from the first-time branch.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleHorsv.getLayoutParams();
			lp.leftMargin = scale.getActualLength(getFloatValue(model.get__left_width()));
		}

		initHeader();
	}
	
	/**
	 * Resolves a model value to a float. Null gives 0, and a Lua function is called with this
	 * widget and the optional first argument. Double and Integer convert directly, and anything
	 * else is parsed from toString, e.g. "8" gives 8.0. Unparsable text throws
	 * NumberFormatException.
	 */
	public float getFloatValue(Object v,int... args){
		if (v==null){
			return 0;
		}
		Object v2=v;
		if (v2 instanceof LuaFunction){
			if (args!=null&&args.length>0){
				v2 = ((LuaFunction)v2).executeWithReturnValue(this,args[0]);
			}else{
				v2 = ((LuaFunction)v2).executeWithReturnValue(this);
			}
		}
		if(v2 instanceof Double){
			BigDecimal v2_1 = new BigDecimal((Double) v2);
			BigDecimal v2_2=v2_1;
	        return v2_2.floatValue();
		}
		if(v2 instanceof Integer){
			BigDecimal v2_1 = new BigDecimal((Integer) v2);
			BigDecimal v2_2=v2_1;
	        return v2_2.floatValue();
		}
        return Float.valueOf(v2.toString());
	}
	
	/**
	 * Only a Double result counts, truncated toward zero, e.g. 3.9 gives 3; an Integer, a string
	 * or null gives 0.
	 */
	public int getInteger(Object v,Object record){
		if (v==null){
			return 0;
		}
		Object v2=v;
		if (v2 instanceof LuaFunction){
			v2 = ((LuaFunction)v2).executeWithReturnValue(record);
		}
		if(v2 instanceof Double){
			return ((Double)v2).intValue();
		}
		return 0;
	}
	
	/**
	 * Calls a Lua function with this widget and the tag, and returns the result only if it is a
	 * Map; otherwise it returns null.
	 */
	public Map<?,?> getMap(Object v,String tag){
		if (v==null){
			return null;
		}
		Object v2=v;
		if (v2 instanceof LuaFunction){
			v2 = ((LuaFunction)v2).executeWithReturnValue(this,tag);
		}
		if(v2 instanceof Map){
			return (Map<?,?>) v2;
		}
		return null;
	}

	/**
	 * Does nothing when no left-top layout is set, leaving any earlier title views in place.
	 */
	public void initLetfTitle() {
		if (model.getLeftTopLayout()!= null) {
			left_title_container.removeAllViews();
			new InitLeftTitle(left_title_container,this);
		}
	}

	/**
	 * Builds the right titles once, then reloads that same instance on later calls.
	 */
	public void iniRightTitle() {
		if(null ==rightTitles){
			rightTitles = new InitRightTitle(right_title_container,this);
		}
		else{
			rightTitles.reload();
		}
	}
	@Override
	public View innerView() {
		return mTableView;
	}
	
	/**
	 * Each of these four data and layout setters hands the previous value to OSUtils.unref before
	 * storing the new one.
	 */
	public void _LUA_set__cell_data(Object datasource) {
		
		OSUtils.unref(model.get__cell_data());
		this.model.set__cell_data(datasource);
	}
	public void _LUA_set__layout(Object __layout) {
		OSUtils.unref(model.get__layout());
		this.model.set__layout(__layout);
	}
	
	public void _LUA_set__left_data(Object datasource){
		OSUtils.unref(model.get__left_data());
		model.set__left_data(datasource);
	}
	public void _LUA_set__top_data(Object datasource){
		OSUtils.unref(model.get__top_data());
		model.set__top_data(datasource);
	}
	

	@UIThread
	public void _LUA_setLeftTopLayout(Object leftTopLayout) {
		model.setLeftTopLayout(leftTopLayout);
		this.initLetfTitle();
	}
	@Override
	public void reloadRect(){
		super.reloadRect();
		initHeader();
	}

	public Object _LUA_getLeftTopLayout() {
		return this.model.getLeftTopLayout();
	}
	public Object _LUA_get__cell_data() {
		return model.get__cell_data();
	}
	public Object _LUA_get__layout() {
		return model.get__layout();
	}
	public Object _LUA_get__left_data() {
		return this.model.get__left_data();
	}
	public Object _LUA_get__top_data() {
		return this.model.get__top_data();
	}
	
	
	/**
	 * These size setters only store the value; the views pick it up on the next reload.
	 */
	public void _LUA_set__column_count(Object __column_count) {
		this.model.set__column_count(__column_count);
	}
	public void _LUA_set__row_count(Object __row_count) {
		this.model.set__row_count(__row_count);
	}
	public void _LUA_set__top_height(Object __top_height) {
		this.model.set__top_height(__top_height);
	}

	public void _LUA_set__cell_width(Object cell_width) {
		this.model.set__cell_width(cell_width);
	}

	public void _LUA_set__cell_height(Object cell_height) {
		this.model.set__cell_height(cell_height);
	}

	public void _LUA_set__left_width(Object __left_width) {
		this.model.set__left_width(__left_width);
	}

	public Object _LUA_get__column_count() {
		return model.get__column_count();
	}
	public Object _LUA_get__row_count() {
		return model.get__row_count();
	}
	public Object _LUA_get__top_height() {
		return model.get__top_height();
	}
	public Object _LUA_get__left_width() {
		return model.get__left_width();
	}

	public void _LUA_setNoAlign(boolean b){
		this.model.setNoAlign(b);
	}
	public boolean _LUA_getNoAlign(){
		return this.model.noAlign;
	}
	
	public Object _LUA_getHeaderHeight(){
		return model.getHeaderHeight();
	}
	
	public void _LUA_setHeaderHeight(Object ngo){
		this.model.setHeaderHeight(ngo);
		initHeader();
	}
	public Object _LUA_getHeader(){
		return this.model.getHeader();
	}

	public void _LUA_setHeader(Object ngo){
		this.model.setHeader(ngo);
		initHeader();
	}
	AbstractUIWidget<?> headerwidget;
	/**
	 * Returns early while the header, its height or the header container is missing, so a call
	 * before onCreateView does nothing.
	 */
	public void initHeader(){
		//Header视图初始化
		if (model.getHeader()==null){
			return;
		}
		if (model.getHeaderHeight()==null){
			return;
		}
		if (tab_header_content==null){
			return;
		}
		if (headerwidget==null){
			// First call: builds the header widget from the map the header resolves to with tag
			// "tabheader", sizes it to the table width by the header height, and adds its view to
			// the header container.
			oldwidth=getCurrentRect().getSize().width;
			headerwidget = WidgetFactory.createWidget(ModelDataFactory.parse((Map)getMap(this.model.getHeader(), "tabheader")), pageSandbox);
			ESize esize = new ESize(oldwidth,getFloatValue(model.getHeaderHeight()));
			ERect rect = headerwidget.measureRect(esize);
			headerwidget.setCurrentRect(rect);
			headerwidget.createView();
			headerwidget.reloadRect();
			tab_header_content.addView(headerwidget.innerView());
			
			// Posted so reBuildHeight runs after layout, when mTableView has a measured height.
			mTableView.post(new Runnable(){
	
				@Override
				public void run() {
					reBuildHeight();
					
				}
			});
		
		}else {
			// Later calls only remeasure the existing widget; a new header value does not recreate
			// it. A header height that resolves to 0 forces the rect height to 0 so the header
			// collapses.
			stableModel.setHeaderHeight(model.getHeaderHeight());
			oldwidth=getCurrentRect().getSize().width;
			ESize esize = new ESize(getCurrentRect().getSize().width,getFloatValue(model.getHeaderHeight()));
			ERect rect = headerwidget.measureRect(esize);
			if(getFloatValue(model.getHeaderHeight())==0){
				rect.height=0;	
			}
			headerwidget.setCurrentRect(rect);
			headerwidget.reloadRect();
			
			mTableView.post(new Runnable(){
	
				@Override
				public void run() {
					reBuildHeight();
					
				}
			});
		}
	}
	
}
