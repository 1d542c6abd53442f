/*
 * Feeds a table-shaped list. Each row inflates layout_table_listitem, which holds a fixed left
 * cell and a SyncHorizontalScrollView containing one widget cell per column. Row, column and
 * layout data come from TableModel values that are either Maps or LuaFunctions; getMap evaluates
 * the functions with the row, the column or a layout identifier. Widget cells are ListWidgetCell
 * instances built from the layout map for their identifier and pooled by identifier, so a row
 * rebind returns its old cell and takes a matching one. Every scroll view the adapter creates is
 * registered in one shared map, so the rows scroll horizontally together.
 */
package com.hp.torderio.mycustomer.view.table;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ListWidgetCell;
import com.hp.eos.luajava.LuaFunction;
import com.hp.torderio.lib.R;
import com.hp.torderio.mycustomer.model.TableModel;
import com.hp.torderio.mycustomer.widget.TableWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyRightAdapter extends BaseAdapter {
	
	private TableModel model;

	/**
	 * Converts model lengths to pixels through getActualLength.
	 */
	public ScreenScale scale;
	private TableWidget mTableWidget;
	
	/**
	 * Idle cells grouped by identifier. A cell enters the pool when its host is rebound
	 * (returnReuseCell) and leaves through getReuseCell.
	 */
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();
	/**
	 * Every cell created, appended and never removed.
	 */
	private ArrayList<ListWidgetCell> allCells = new ArrayList<>();
	
	
	/**
	 * Every SyncHorizontalScrollView made by getView, used as a set (the values are empty
	 * strings). The same map is handed to each view, so a scroll in one row reaches all rows.
	 */
	public HashMap<SyncHorizontalScrollView, String> views = new HashMap<>();
	
	public MyRightAdapter(TableWidget tableWidget, TableModel model){
		mTableWidget = tableWidget;
		this.model = model;
		scale = tableWidget.getPageSandbox().getAppSandbox().scale;
		leftItemWidth = scale.getActualLength(mTableWidget.getFloatValue(model.get__left_width()));
	}
	
	
	/**
	 * The new cell goes into allCells but not into the pool; it joins the pool only after it is
	 * later returned.
	 */
	private ListWidgetCell createReuseCell(String identifier, UIModel model){
		ListWidgetCell cell = new ListWidgetCell(RuntimeContext.getContext());
		cell.setWillNotDraw(true);
		cell.setAlwaysDrawnWithCacheEnabled(true);
		cell.setClipChildren(true);
		cell.identifier = identifier;
		
		AbstractUIWidget widget = WidgetFactory.createWidget(model, cell, mTableWidget.getPageSandbox());
		long time = System.currentTimeMillis();
        widget.createView();
		cell.setWidget(widget);

        allCells.add(cell);
		return cell;
	}
	
	/**
	 * Pops the most recently returned cell for the identifier, or returns null. An empty list is
	 * created on a miss.
	 */
	private ListWidgetCell getReuseCell(String identifier){
		ArrayList<ListWidgetCell> lists = reuseMap.get(identifier);
		if (lists == null){
			lists = new ArrayList<ListWidgetCell>();
			reuseMap.put(identifier, lists);
		}
		if (lists.size() > 0){
			return lists.remove(lists.size() - 1);
		}
		return null;
	}
	
	private void returnReuseCell(ListWidgetCell cell){
		ArrayList<ListWidgetCell> lists = reuseMap.get(cell.identifier);
		if (lists == null){
			lists = new ArrayList<ListWidgetCell>();
			reuseMap.put(cell.identifier, lists);
		}
		lists.add(cell);
	}
	
	 /**
	  * Pixel width of the left column, recomputed in the constructor and in reloadAdapter.
	  */
	 float leftItemWidth = 0;

	 /**
	  * Column views detached from rows and shared across all rows; getView takes them from the
	  * front when rebuilding columns.
	  */
	 public ArrayList<View> idleview = new ArrayList<View>();
	
	static class ViewHold{
		TextView textView0;
		
		TextView textView1;
		
		TextView textView2;
		
		
		TextView textView3;
		TextView textView4;
		TextView textView5;
	}
	
    private static final String TAG = "TableAdapter";




	/**
	 * left_data is either a Map used for every row or a LuaFunction called with the row position.
	 */
	public Object getItemLeft(int position) {
        Object itemsObject = model.get__left_data();
        if (itemsObject != null){
            Map<?, ?> itemMap = getMap(itemsObject, position);
            return itemMap;
        }

        return null;
    }


    /**
     * Binds the fixed left cell of a row. It works like the column getView, but the width is the
     * table widget's full current width and no layout params are set.
     */
    public View getViewLeft(int position, View convertView, ViewGroup parent){
        float cellWidth = mTableWidget.getCurrentRect().width;
        FrameLayout cell = null;
        if (convertView == null || !(convertView instanceof  FrameLayout)){
            cell = new EOSLayout(RuntimeContext.getContext());
        }else {
            cell = (FrameLayout) convertView;
        }
        // The tag holds the cell last bound to this host, and it goes back to the pool first. A
        // row with the same identifier can then get it straight back.
        ListWidgetCell lwc = (ListWidgetCell) cell.getTag();
        if (lwc != null){
            returnReuseCell(lwc);
        }

        String identifier = null;
        Map cellData = (Map) getItemLeft(position);
        if (cellData == null){

            return new FrameLayout(RuntimeContext.getRootActivity());
        }
        // A missing or non-String identifier stays null. Cells are only ever created with a
        // non-null identifier, so such a row gets no widget and hits the "cell null." log.
        Object tempIdentifier = cellData.get("identifier");
        if (tempIdentifier != null && tempIdentifier instanceof String){
            identifier = (String) tempIdentifier;
        }

        float cellHeight = mTableWidget.getFloatValue(model.get__cell_height(), position);

        lwc = getReuseCell(identifier);
        if (lwc == null){
            UIModel cellModel = null;
            if (model.get__layout() != null){
                if (identifier != null){
                    Map map = getMap(model.get__layout(), identifier);

                    if (map != null){
                        cellModel = WidgetFactory.createModel(ModelDataFactory.parse(map));
                    }

                }
            }


            if (lwc == null){
                if (cellModel != null){
                    lwc = createReuseCell(identifier, cellModel);
                }
            }

        }

        // A pooled cell may still sit in another row's host, so it is detached from its old parent
        // before it is added here.
        cell.removeAllViews();
        cell.setTag(lwc);

        if (lwc != null){
            if (lwc.getParent() != null){
                ((ViewGroup)lwc.getParent()).removeView(lwc);
            }
            cell.addView(lwc);

            AbstractUIWidget widget = lwc.getWidget();
            if (widget != null){
                // The data and the measured rect are applied while layout is suspended, then
                // reloadRect uses the new rect.
                widget.suspendLayout();
                widget.setDataProvider(cellData);
                ESize cellSize = new ESize(cellWidth, cellHeight);
                widget.setCurrentRect(widget.measureRect(cellSize));

                widget.resumeLayout();
                widget.reloadRect();

                // Android allows a view only one parent, so innerView is detached before it is
                // added next to the cell.
                if (widget.innerView().getParent() != null){
                    ((ViewGroup)widget.innerView().getParent()).removeView(widget.innerView());
                }

                cell.addView(widget.innerView());
            }else {
                System.err.println("widget is null");
            }

        }else {
            Log.e(TAG, "cell null.");
        }

        return cell;
    }


	/**
	 * A LuaFunction is called with the table widget and the argument, and only a Map result is
	 * kept. A non-Map constant or result yields null.
	 */
	public Map<?, ?> getMap(Object dataObject, Object args1){
		if (dataObject == null){
			return null;
		}

		if (dataObject instanceof LuaFunction){
			dataObject = ((LuaFunction)dataObject).executeWithReturnValue(mTableWidget, args1);
		}

		if (dataObject instanceof Map){
			return (Map<?,?>)dataObject;
		}

		return null;
	}

	/**
	 * Row and column variant, used for cell_data.
	 */
	public Map<?, ?> getMap(Object dataObject, Object args1, Object args2){
		if (dataObject == null){
			return null;
		}

		if (dataObject instanceof LuaFunction){
			dataObject = ((LuaFunction)dataObject).executeWithReturnValue(mTableWidget, args1, args2);
		}

		if (dataObject instanceof Map){
			return (Map<?,?>)dataObject;
		}

		return null;
	}


	/**
	 * Identifier variant, used to look up a cell template in the layout data.
	 */
	public Map<?, ?> getMap(Object dataObject, String key){
		if (dataObject == null){
			return null;
		}

		if (dataObject instanceof LuaFunction){
			dataObject = ((LuaFunction)dataObject).executeWithReturnValue(mTableWidget, key);
		}

		if (dataObject instanceof Map){
			return (Map<?,?>)dataObject;
		}

		return null;
	}


	
	/**
	 * Replaces the widget and the model and notifies the list, so every visible row is rebound.
	 */
	public void reloadAdapter(TableWidget tableWidget, TableModel model){
		mTableWidget = tableWidget;
		this.model= model;
		scale = tableWidget.getPageSandbox().getAppSandbox().scale;
		this.notifyDataSetChanged(); 
		leftItemWidth = scale.getActualLength(mTableWidget.getFloatValue(model.get__left_width()));
	}
	
	/**
	 * Only swaps the model; rows pick it up when they are next bound.
	 */
	public void reSetTable( TableModel model ){
		this.model= model;
	}
	
	


	@Override
	public int getCount() {
		
		// The row count is truncated, so 12.7 gives 12 rows.
		return (int)mTableWidget.getFloatValue(model.get__row_count());
	}

	@Override
	public Object getItem(int position) {
		
		
		// Only the position is returned; the real cell data comes from getItem(row, column).
		return position;
	}

	public Object getItem(int rowIndex, int columnIndex){
		Object cellObject = model.get__cell_data();
        if (cellObject != null){
            Map<?, ?> cellMap = getMap(cellObject, rowIndex, columnIndex);
            return cellMap;
        }

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds one row: the scroll area, the left cell, then one column cell per column, reusing
	 * convertView when given.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		

		FrameLayout cellContent;
		if(convertView == null){
			cellContent = (FrameLayout) LayoutInflater.from(RuntimeContext.getRootActivity()).inflate(
					R.layout.layout_table_listitem, null);
			SyncHorizontalScrollView scrollView = (SyncHorizontalScrollView)cellContent.findViewById(R.id.scroll_content);

			
			// A plain Number cell_width becomes the snap width in pixels. Otherwise item_width
			// keeps its old value (0 on a new view), and the view does not snap on release.
			if (model.get__cell_width() instanceof Number){
				scrollView.item_width = scale.getActualLength(mTableWidget.getFloatValue(model.get__cell_width(), position));
			}
			

			
			scrollView.setModel(model);
			// A new row joins the shared set and starts at the offset the other rows already show.
			views.put(scrollView, "");
			scrollView.setScrollView(views);
			scrollView.scrollTo(SyncHorizontalScrollView.currentscroll, 0);
			
			

			FrameLayout.LayoutParams layout  = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
			
			// The left margin equals the left column width, so the scroll area begins right of the
			// fixed cell.
			layout.leftMargin = scale.getActualLength(mTableWidget.getFloatValue(model.get__left_width()));
			
		}else{
			// A recycled row is already registered in views, so only the width and the model are
			// refreshed.
			cellContent = (FrameLayout) convertView;
			SyncHorizontalScrollView scrollView = (SyncHorizontalScrollView)cellContent.findViewById(R.id.scroll_content);

			if (model.get__cell_width() instanceof Number){
				scrollView.item_width = scale.getActualLength(mTableWidget.getFloatValue(model.get__cell_width(), position));
			}
			scrollView.setModel(model);
			
			

			FrameLayout.LayoutParams layout  = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
			
			layout.leftMargin = scale.getActualLength(mTableWidget.getFloatValue(model.get__left_width()));
		}

		FrameLayout left_layout = (FrameLayout) cellContent.findViewById(R.id.left_content);

			if(left_layout.getChildCount() == 0 )
		{
			// With no existing child the left cell is built with no convertView, so a new
			// EOSLayout is made.
			left_layout.addView(getViewLeft(position, null, left_layout));
		}else{
			// The old left host is passed as convertView so its widget cell returns to the pool
			// and the host is reused.
			View oldLeft = left_layout.getChildAt(0);
			left_layout.removeAllViews();
			left_layout.addView(getViewLeft(position, oldLeft, left_layout));
		}
			
			
		LinearLayout contentLine = (LinearLayout) cellContent.findViewById(R.id.content);

		// Despite its name, rowCount holds the number of columns, taken from column_count.
		int rowCount = (int)mTableWidget.getFloatValue(model.get__column_count());

		int contentCount = contentLine.getChildCount();

		// recycle the previous column views of this row
		for (int i = 0; i < contentCount; i++){
			// Every current column view goes to the shared idle list before the row is refilled,
			// possibly with views from other rows.
			idleview.add(contentLine.getChildAt(i));
		}

		contentLine.removeAllViews();

		for (int  i = 0 ; i < rowCount; i++){
			contentLine.addView(getView( position,i, idleview.size() > 0 ? idleview.remove(0) : null));
		}
		return cellContent;
	}


	/**
	 * Binds one column cell, with width from cell_width for the column and height from cell_height
	 * for the row.
	 */
	public View getView(int position, int columnIndex, View convertView){
		float rowWidth = mTableWidget.getFloatValue(model.get__cell_width(), columnIndex);
		FrameLayout cell = null;
		if (convertView == null || !(convertView instanceof  FrameLayout)){
			cell = new EOSLayout(RuntimeContext.getContext());
		}else {
			cell = (FrameLayout) convertView;
		}
		ListWidgetCell lwc = (ListWidgetCell) cell.getTag();
		if (lwc != null){
			returnReuseCell(lwc);
		}

		String identifier = null;
		Map cellData = (Map) getItem(position, columnIndex);
		if (cellData == null){

			return new FrameLayout(RuntimeContext.getRootActivity());
		}
		Object tempIdentifier = cellData.get("identifier");
        if (tempIdentifier != null && tempIdentifier instanceof String){
            identifier = (String) tempIdentifier;
        }

		// The height is truncated to whole units, so 44.6 becomes 44.
		float rowHeight = (int) mTableWidget.getFloatValue(model.get__cell_height(), position);

		lwc = getReuseCell(identifier);
		if (lwc == null){
			UIModel cellModel = null;
			if (model.get__layout() != null){
				if (identifier != null){
					Map map = getMap(model.get__layout(), identifier);

					if (map != null){
					   cellModel = WidgetFactory.createModel(ModelDataFactory.parse(map));
					}

				}
			}


			if (lwc == null){
				if (cellModel != null){
					lwc = createReuseCell(identifier, cellModel);
				}
			}

		}

		cell.removeAllViews();
		cell.setTag(lwc);

		if (lwc != null){
			if (lwc.getParent() != null){
				((ViewGroup)lwc.getParent()).removeView(lwc);
			}
			cell.addView(lwc);

			AbstractUIWidget widget = lwc.getWidget();
			if (widget != null){
				widget.suspendLayout();
				widget.setDataProvider(cellData);
				ESize cellSize = new ESize(rowWidth, rowHeight);
				widget.setCurrentRect(widget.measureRect(cellSize));

				widget.resumeLayout();
				widget.reloadRect();

				// Pixel layout params let each column take its exact width inside the row's
				// LinearLayout.
				cell.setLayoutParams(new LinearLayout.LayoutParams(scale.getActualLength(rowWidth), scale.getActualLength(rowHeight)));


				if (widget.innerView().getParent() != null){
					((ViewGroup)widget.innerView().getParent()).removeView(widget.innerView());
				}

				cell.addView(widget.innerView());
			}else {
				System.err.println("widget is null");
			}

		}else {
			Log.e("right Adapter", "cell null.");
		}

		return cell;
	}
	
}
