/*
 * Keeps many rows at one horizontal offset. Each scroll change stores the new x in the static
 * currentscroll and scrolls every other registered view to it, and a fresh layout restores
 * currentscroll. The standard drag handling is replaced: a move past the touch slop starts
 * interception, onTouchEvent scrolls by the finger delta, and on release the view snaps either to
 * the nearest child x position or to an item_width grid.
 */
package com.hp.torderio.mycustomer.view.table;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.hp.torderio.mycustomer.model.TableModel;

import java.util.HashMap;
import java.util.Map;

public class SyncHorizontalScrollView extends HorizontalScrollView {
	private float mLastMotionX; // 最后一次运动时x坐标
	private static final int TOUCH_STATE_REST = 0; // 稳定的状态
	private static final int TOUCH_STATE_SCROLLING = 1; // 滑动状态
	private int mTouchState = TOUCH_STATE_REST;
	private VelocityTracker mVelocityTracker;

	/**
	 * Horizontal travel in pixels needed before the drag is intercepted.
	 */
	private int mTouchSlop;
	/**
	 * Column width in pixels for grid snapping; 0 turns snapping off.
	 */
	public int item_width;

	/**
	 * Its noAlign flag turns off snapping on release.
	 */
	public TableModel model;

	String TAG = "sync";

	public SyncHorizontalScrollView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(getContext())
				.getScaledTouchSlop();
	}

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(getContext())
				.getScaledTouchSlop();
	}

	public void setModel(TableModel model){
		this.model = model;
	}


	/**
	 * Static, so it is shared by every instance; it holds the last offset any row scrolled to.
	 */
	public static  int currentscroll;
	@Override
	protected void onLayout(boolean changed, int l, int t,
			int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Only a changed layout restores the shared offset, so a row moved to new bounds lines up
		// with the rest.
		if (changed) {
			scrollTo(currentscroll, 0);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		Log.e(TAG, "onTouchEvent-slop:" + mTouchSlop);
		int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();

        switch (action) {
        	case MotionEvent.ACTION_DOWN:{
        		mLastMotionX = x;

        	}
            break;
        
            case MotionEvent.ACTION_MOVE:{
            	// Moving the finger left scrolls the content right. For example, from 300 to 280
            	// gives deltaX 20.
            	final int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                scrollBy(deltaX, 0);

            }
            break;
        
            case MotionEvent.ACTION_UP:{
				// snap to the nearest column unless alignment is disabled
				if(item_width > 0 && (null == model || !model.noAlign)){
					smoothScrollTo(checkPos(), 0);
				}
            	mTouchState = TOUCH_STATE_REST;
            }
            break;

		    case MotionEvent.ACTION_CANCEL:{
                mTouchState = TOUCH_STATE_REST;

            }
            break;
        }
		// Every event is consumed and super is never called, so there is no fling.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * This method JUST determines whether we want to intercept the motion.
		 * If we return true, onTouchEvent will be called and we do the actual
		 * scrolling there.
		 */

		/*
		 * Shortcut the most recurring case: the user is in the dragging state
		 * and he is moving his finger. We want to intercept this motion.
		 */
		
		final int action = ev.getAction();
		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
        case MotionEvent.ACTION_MOVE:{
        	// Only horizontal travel counts. For example, with a slop of 16, a move from 100 to
        	// 120 gives 20, which starts scrolling.
        	final int xDiff = (int) Math.abs(mLastMotionX - x);
            if (xDiff > mTouchSlop) {
                mTouchState = TOUCH_STATE_SCROLLING;
            }
            break;
        }
        
        case MotionEvent.ACTION_DOWN:{
            mLastMotionX = x;
            mTouchState = TOUCH_STATE_REST;
            break;
        }
        
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:{
                mTouchState = TOUCH_STATE_REST;
                break;
            }
        }

        /*
         * The only time we want to intercept motion events is if we are in the
         * drag mode.
         */
        return mTouchState != TOUCH_STATE_REST;
	}
	
	ViewGroup viewGroup;
	
	/**
	 * Walks down a chain of single children until it finds a group with more than one child, and
	 * stores it. viewGroup stays null if the chain ends in a leaf or an empty group.
	 */
	public void checkViewGroup(ViewGroup viewGroup){
		this.viewGroup = null;
		int childCount = viewGroup.getChildCount();
		if (childCount == 1){
			View child = viewGroup.getChildAt(0);
			if (child instanceof ViewGroup){
				checkViewGroup((ViewGroup)child);
			}
		}else if (childCount > 1){
			this.viewGroup = viewGroup;
		}
		
	}
	
	/**
	 * Snap target. With children at x 0, 120 and 240 and scrollX 170, child 2 is the first one
	 * past scrollX; it is 70 away and child 1 is 50 away, so 120 is returned. A scrollX past the
	 * last child returns the last child's x.
	 */
	public int checkPos() {
		checkViewGroup(this);
		
        int scrollX = getScrollX();
        
        int nextMargin = 0;
        
        if (viewGroup != null && viewGroup.getChildCount() > 0){
        	int count = viewGroup.getChildCount();
        	int ret = 0;
        	int[] margins = new int[count];
        	for (int i = 0; i < count; i++){
        		margins[i] = (int) viewGroup.getChildAt(i).getX();
        		
        		if (margins[i] > scrollX){
        			if (i > 0){
        				int forwardleft = Math.abs(margins[i] - scrollX);
        				int backLeft = Math.abs(margins[i - 1] - scrollX);
        				if (forwardleft > backLeft){
        					return margins[i - 1];
        				}else {
							return margins[i];
						}
        				
        			}else {
						return margins[i];
					}
        			
        		}
        		ret = margins[i];
        	}
        	
        	return ret;
        	
        }else {
            // Grid fallback. With item_width 100, scrollX 230 has remainder 30 > 25, so it moves
            // on to 300, while 220 drops back to 200. The only shown caller checks item_width > 0
            // first.
            int mark  = (getScrollX() % item_width);
            int postitionTag =   getScrollX()/item_width ;
            if (mark  > ( item_width/4)) {
                postitionTag++;
                nextMargin = postitionTag * item_width;
            } else {
                nextMargin = postitionTag * item_width;
            }
        }
        return nextMargin;
          
      
	}
	
	
	@Override
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// keep all registered rows at the same horizontal offset
		for (Map.Entry<SyncHorizontalScrollView, String> entry : views.entrySet()) {
			// Other rows are moved with scrollTo; their callbacks scroll this view to the offset
			// it already has, which triggers no further callback.
			currentscroll = l;
		     if (entry.getKey() != SyncHorizontalScrollView.this) {
		    	 entry.getKey().scrollTo(l, t);
		     }
		}
	
	}
	
	
	/**
	 * The map is shared rather than copied, so rows registered later are also reached.
	 */
	public void setScrollView(HashMap<SyncHorizontalScrollView, String> views){
		this.views = views;
	}
	
	private HashMap<SyncHorizontalScrollView, String> views;
	

}
