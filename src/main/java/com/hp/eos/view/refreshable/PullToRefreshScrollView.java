/*
 * A pull-to-refresh container around a vertical ScrollView. A pull from the start is allowed only
 * at the top, and a pull from the end only once the content is scrolled to its bottom edge. The
 * inner ObservableScrollView passes touch down, move and up events and scroll changes to the Lua
 * functions held by the widget's model, with coordinates converted through the app sandbox's
 * ScreenScale. It leaves mostly horizontal drags to its children and lets a fling through only
 * when the model enables deceleration. No section header is provided.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.widget.ScrollViewWidget;
import com.hp.eos.luajava.LuaFunction;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    /**
     * Holds the same instance that createRefreshableView returns.
     */
    ScrollView scrollView;

    public PullToRefreshScrollView(Context context, PullInfoBase pullInfo) {
        super(context, pullInfo);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        // The base class's widget is cast to ScrollViewWidget, so any other widget type fails here
        // with a ClassCastException.
        scrollView = new ObservableScrollView(context, (ScrollViewWidget) widget);
        return scrollView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return mRefreshableView.getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        View scrollViewChild = mRefreshableView.getChildAt(0);
        if (null != scrollViewChild) {
            // For a child 2000 px tall in a view 800 px tall, the view is ready once scrollY
            // reaches 1200. With no child it is never ready.
            return mRefreshableView.getScrollY() >= (scrollViewChild.getHeight() - getHeight());
        }
        return false;
    }

    @Override
    public FrameLayout createSectionHeader() {
        return null;
    }

    public class ObservableScrollView extends ScrollView {

        public ScrollViewModel model;

        public ScrollViewWidget widget;

        protected ScreenScale scale;

        protected String event_id;

        /**
         * True means a synthetic ontouchdown is still due on the next move. It is set by an up and
         * cleared by a down or by the first move after an up.
         */
        boolean down = true;

        public ObservableScrollView(Context context, ScrollViewWidget widget) {
            super(context);

            this.widget = widget;

            // model and scale are assigned only when the widget and its page sandbox exist. The
            // constructors that take AttributeSet leave both unset.
            if (widget != null && widget.getPageSandbox() != null && widget.getPageSandbox() != null) {
                this.scale = widget.getPageSandbox().getAppSandbox().scale;
                this.model = widget.getModel();
            }

        }

        /**
         * Distances add up from the last down. Moves of (5,2) and then (4,1) give x 9 and y 3, so
         * false is returned and the children keep the gesture. When the drag is not mostly
         * horizontal, ScrollView's own logic decides.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    yDistance = xDistance = 0F;
                    xLast = ev.getX();
                    yLast = ev.getY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final float curX = ev.getX();
                    final float curY = ev.getY();
                    xDistance += Math.abs(curX - xLast);
                    yDistance += Math.abs(curY - yLast);
                    xLast = curX;
                    yLast = curY;
                    // leave mostly horizontal drags to the children
                    if (xDistance > yDistance) {
                        return false;
                    }
                }
            }
            return super.onInterceptTouchEvent(ev);
        }

        /**
         * The per-gesture totals and the last pointer position used by onInterceptTouchEvent are
         * reset on every down.
         */
        private float xDistance, yDistance, xLast, yLast;

        public ObservableScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);

        }

        public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

        }

        /**
         * The Lua callbacks run before the event reaches the children, so they fire even when a
         * child consumes the touch. The action is masked, so pointer index bits do not hide down,
         * up or move.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent evt) {
            switch (evt.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
                        LuaFunction func = (LuaFunction) model.ontouchdown;
                        // Raw pixel coordinates are passed through scale.getRefLength before they
                        // reach the script.
                        float x = scale.getRefLength(evt.getX());
                        float y = scale.getRefLength(evt.getY());
                        func.executeWithoutReturnValue(widget, x, y);
                    }
                    // Clearing the flag here stops the first move of this gesture from sending
                    // ontouchdown a second time.
                    down = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (model.ontouchup != null && model.ontouchup instanceof LuaFunction) {
                        LuaFunction func = (LuaFunction) model.ontouchup;
                        float x = scale.getRefLength(evt.getX());
                        float y = scale.getRefLength(evt.getY());
                        func.executeWithoutReturnValue(widget, x, y);
                    }
                    // Re-arms the synthetic down, so a next gesture whose down this view does not
                    // see still reports ontouchdown on its first move.
                    down = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A first move with no down seen since the last up sends ontouchdown before
                    // ontouchmove, so scripts see a down even when a child consumed it.
                    if (down) {
                        if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
                            LuaFunction func = (LuaFunction) model.ontouchdown;
                            float x = scale.getRefLength(evt.getX());
                            float y = scale.getRefLength(evt.getY());
                            func.executeWithoutReturnValue(widget, x, y);
                        }
                        down = false;
                    }
                    if (model.ontouchmove != null && model.ontouchmove instanceof LuaFunction) {
                        LuaFunction func = (LuaFunction) model.ontouchmove;
                        float x = scale.getRefLength(evt.getX());
                        float y = scale.getRefLength(evt.getY());
                        func.executeWithoutReturnValue(widget, x, y);
                    }
                    break;
            }
            return super.dispatchTouchEvent(evt);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // The script receives the new and old horizontal and vertical scroll offsets.
            if (model.onchange != null && model.onchange instanceof LuaFunction) {
                LuaFunction onchange = (LuaFunction) model.onchange;
                onchange.executeWithoutReturnValue(widget, l, t, oldl, oldt);
            }
        }

        @Override
        public void fling(int velocityY) {
            // When deceleration is disabled the fling is dropped, so the content stops when the
            // finger lifts.
            if (model.getDecelerationEnabled())
                super.fling(velocityY);
        }
    }

}
