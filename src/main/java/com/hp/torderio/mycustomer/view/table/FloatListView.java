/*
 * Splits vertical drags between this list and a scroll parent: an upward drag first scrolls the
 * parent up to canScrollDistance, a downward drag while the list sits at its top scrolls the
 * parent back to 0, and only moves the parent does not take reach the list. Before any of that,
 * gestures whose accumulated horizontal travel exceeds their vertical travel go straight to
 * CListView. setScrollParent and setScrollParentScrollDistance must be called first; with no
 * parent every event is passed on unchanged. A finished drag that started with the parent not
 * fully scrolled reaches the list as a cancel instead of an up.
 */
package com.hp.torderio.mycustomer.view.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class FloatListView extends CListView{

    /**
     * Upper bound in pixels for the parent's scrollY; the parent is clamped to it. It stays 0
     * until setScrollParentScrollDistance is called, which stops upward parent scrolling.
     */
    private int canScrollDistance;

    private ViewGroup scrollParent;
    /**
     * Raw screen Y where the parent last moved, so small steps add up until they pass the 10 px
     * threshold.
     */
    private int lastY;

    /**
     * Set true when the parent takes a move, and reset to false on each down.
     */
    boolean touchable;



    public FloatListView(Context context) {
        super(context);
        init();
    }

    public FloatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){


    }

    /**
     * Until this is called, dispatchTouchEvent passes every event straight to CListView.
     */
    public void setScrollParent(ViewGroup parent){
        scrollParent =  parent;
        if (parent.getContext() == null){

        }
    }

    public void setScrollParentScrollDistance(int distance){
        this.canScrollDistance = distance;
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (scrollParent == null){
            return super.dispatchTouchEvent(ev);
        }

        // An empty list takes no part in the gesture; the checks below also read
        // getChildAt(0).getTop().
        if (getChildAt(0) == null){
            return false;
        }



        // Mostly horizontal gestures are passed straight to the list
        switch (ev.getAction()) {

            // Each gesture starts with fresh totals in the distance fields that CListView
            // provides.
            case MotionEvent.ACTION_DOWN:

                yDistance = 0f;

                xDistance = 0f;

                xLast = ev.getX();

                yLast = ev.getY();

                break;

            case MotionEvent.ACTION_MOVE:

                final float curX = ev.getX();

                final float curY = ev.getY();

                // Absolute steps are summed. For example, moves of (+8, +3) then (-6, +2) total x
                // 14 and y 5, so the gesture counts as horizontal.
                xDistance += Math.abs(curX - xLast);

                yDistance += Math.abs(curY - yLast);

                xLast = curX;

                yLast = curY;

                if (xDistance > yDistance) {

                    return super.dispatchTouchEvent(ev);

                }

            case MotionEvent.ACTION_UP:

                if (xDistance > yDistance) {

                    return super.dispatchTouchEvent(ev);

                }

        }


        // From here on, the gesture is treated as vertical.
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Raw Y is used because the list itself moves on screen as the parent scrolls, so
                // view-relative Y would shift under the finger.
                lastY = (int) ev.getRawY();
                touchable = false;
                lastMove = ev.getY();
                // The parent's offset at touch-down decides later, on release, whether the up is
                // swallowed.
                currentScroller = scrollParent.getScrollY();
                break;
            case MotionEvent.ACTION_MOVE:
                int curY1 = (int) ev.getRawY();
                // The finger has moved up by more than 10 px since lastY.
                if (curY1 < lastY && Math.abs(lastY - curY1) > 10){
                    // finger moves up: scroll the parent until its limit is reached
                    if (scrollParent.getScrollY() < canScrollDistance){
                        // The positive delta scrolls the parent up, and any overshoot is clamped.
                        // For example, with a limit of 200 and scrollY 190, a move from 500 to 480
                        // gives 210, which is clamped to 200.
                        scrollParent.scrollBy(0, lastY - curY1);
                        if (scrollParent.getScrollY() > canScrollDistance){
                            scrollParent.scrollTo(0, canScrollDistance);
                        }
                        lastY = curY1;
                        lastScroller = scrollParent.getScrollY();


                        touchable = true;
                        // Returning true without calling super keeps the list from scrolling on
                        // this move.
                        return true;
                    }

                }else {

                    // list is at its top: scroll the parent back down
                    if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() == 0){
                        if (scrollParent.getScrollY() > 0){

                            if (Math.abs(lastY - curY1) > 10){
                                // The delta is negative here, so the parent scrolls down, and it
                                // is clamped at 0.
                                scrollParent.scrollBy(0, lastY - curY1);
                                lastY = curY1;
                                if (scrollParent.getScrollY() < 0){
                                    scrollParent.scrollTo(0, 0);
                                }
                                touchable = true;
                                lastScroller = scrollParent.getScrollY();

                                return true;

                            }

                        }

                    }
                }

                // Reached only when the parent did not consume the move; past 10 px the next delta
                // starts from here.
                if (Math.abs(lastY - curY1) > 10){
                    lastY = (int) ev.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
            {

                // If the parent was not fully scrolled at touch-down and the finger moved more
                // than 5 px, the list receives a cancel copy instead of the up, so no item click
                // fires. Shorter moves fall through to a normal up.
                if (currentScroller < canScrollDistance){
                    if (Math.abs(lastMove - ev.getY()) > 5){
                        lastMove = ev.getY();
                        currentScroller = scrollParent.getScrollY();

                        lastScroller = scrollParent.getScrollY();
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        return true;
                    }
                }
            }
            break;
            default:
                break;
        }



        return super.dispatchTouchEvent(ev);
    }

    /**
     * The parent's scrollY recorded at touch-down, or at the last swallowed up.
     */
    public int currentScroller;
    /**
     * List-relative Y at touch-down, compared with the Y at release.
     */
    public float lastMove;
    /**
     * The parent's scrollY after its last move by this view.
     */
    public int lastScroller;
}
