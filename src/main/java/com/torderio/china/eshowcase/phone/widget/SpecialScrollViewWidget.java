/*
 * Wraps the widget's content view in a vertical or a horizontal platform scroll view, chosen once
 * in onCreateView from the model's direction, and passes scrolling, offsets and touch events to
 * handlers stored on the model. The content view sits inside a wrap-content LinearLayout, and that
 * layout is the scroll view's only child. measureRect lays the child widgets out inside the padded
 * content area and records the size the visible ones cover, and on API levels below 14 reloadRect
 * uses that size to set the layout's size explicitly. Offsets are converted between the script's
 * reference units and device pixels through the app sandbox scale. Raw touches feed the down, move
 * and up callbacks and a GestureDetector, whose listener turns taps and horizontal flings into
 * onTouch and onSwipe calls.
 */
package com.torderio.china.eshowcase.phone.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ScrollViewWidgetDelegate;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.PackedArray;
import com.torderio.china.eshowcase.phone.model.SpecialScrollViewModel;

import java.util.ArrayList;

public class SpecialScrollViewWidget extends ViewWidget<SpecialScrollViewModel> implements ScrollViewWidgetDelegate {

    /**
     * Only one of the two scroll views is ever built; the other stays null. When the direction is
     * neither "vertical" nor "horizontal", both stay null.
     */
    private ObservableScrollView vscrollView;
    private ObservableHorizontalScrollView hscrollView;

    /**
     * Holds the content view and is the single child of whichever scroll view exists; reloadRect
     * resizes its first child on old API levels.
     */
    private LinearLayout measureContainer;
    /**
     * Set by measureRect. It is read by reloadRect on API levels below 14, so a measure pass must
     * come before that reload.
     */
    private ESize currentContentSize;

    /**
     * Receives every raw event from the scroll view's touch listener, so taps and flings are
     * detected alongside normal scrolling.
     */
    private GestureDetector gdt;

    public SpecialScrollViewWidget(SpecialScrollViewModel model,
                                   PageSandbox pageSandbox) {
        super(model, pageSandbox);
        // Overflow is forced to hidden for every instance, whatever the model held before.
        model.overflow = ViewModel.OverflowType.OverflowTypeHidden;
    }

    @Override
    protected void onCreateView(Context context) {
        if (view == null) {
            view = new EOSLayout(context);
        }
        // touchDisabled is set before super.onCreateView runs, so the base setup sees it; touch
        // handling comes from the scroll view listeners below instead.
        model.touchDisabled = true;
        super.onCreateView(context);
        gdt = new GestureDetector(context, new GestureListener());

        // The direction string must match exactly; any other value builds no scroll view, and
        // innerView then returns null.
        if (model.getDirection().equals("vertical")) {
            vscrollView = new ObservableScrollView(context);
            vscrollView.setFadingEdgeLength(0);
            vscrollView.setPadding(0, 0, 0, 0);
            measureContainer = new LinearLayout(context);
            LinearLayout.LayoutParams viewLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The content view is nested as view → measureContainer → scroll view, all
            // wrap-content, so the scrollable extent follows the content view's size.
            measureContainer.addView(view, viewLP);
            android.view.ViewGroup.LayoutParams containerLP = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            vscrollView.addView(measureContainer, containerLP);

            vscrollView.setVerticalScrollBarEnabled(false);
            vscrollView.setOnTouchListener(new View.OnTouchListener() {
                // down is cleared by ACTION_DOWN and set back to true on every ACTION_UP, so a
                // first MOVE fires ontouchdown only when this listener did not see the down.
                boolean down = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();

                    // The detector is fed before the switch, so a tap or fling can fire its
                    // onTouch or onSwipe handler on the same event that fires ontouchup.
                    gdt.onTouchEvent(event);

                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Each callback is read from the model at event time, so a handler set
                            // later through the setters applies from the next event on.
                            if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
                                LuaFunction func = (LuaFunction) model.ontouchdown;
                                func.executeWithoutReturnValue(SpecialScrollViewWidget.this);
                            }
                            down = false;
                            break;


                        case MotionEvent.ACTION_UP:

                            if (model.ontouchup != null && model.ontouchup instanceof LuaFunction) {
                                LuaFunction func = (LuaFunction) model.ontouchup;
                                func.executeWithoutReturnValue(SpecialScrollViewWidget.this);
                            }
                            down = true;
                            break;

                        case MotionEvent.ACTION_MOVE:

                            // A first move with no down seen since the last up sends ontouchdown
                            // before ontouchmove.
                            if (down) {

                                if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
                                    LuaFunction func = (LuaFunction) model.ontouchdown;
                                    func.executeWithoutReturnValue(SpecialScrollViewWidget.this);
                                }
                                down = false;
                            }

                            if (model.ontouchmove != null && model.ontouchmove instanceof LuaFunction) {
                                LuaFunction func = (LuaFunction) model.ontouchmove;
                                func.executeWithoutReturnValue(SpecialScrollViewWidget.this);
                            }

                            break;

                    }
                    // Returning false leaves the event unconsumed, so the ScrollView still scrolls
                    // and flings on its own.
                    return false;
                }
            });
        }

        if (model.getDirection().equals("horizontal")) {
            // This scroll view is built from RuntimeContext.getContext(), while its container uses
            // the context passed in.
            hscrollView = new ObservableHorizontalScrollView(RuntimeContext.getContext());

            hscrollView.setPadding(0, 0, 0, 0);
            hscrollView.setFadingEdgeLength(0);
            measureContainer = new LinearLayout(context);
            LinearLayout.LayoutParams viewLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            measureContainer.addView(view, viewLP);
            android.view.ViewGroup.LayoutParams containerLP = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            hscrollView.addView(measureContainer, containerLP);

            hscrollView.setHorizontalScrollBarEnabled(false);
            hscrollView.setOnTouchListener(new View.OnTouchListener() {
                // This works the same way as the vertical listener.
                boolean down = true;


                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();

                    Log.d(TAG, "onTouch action " + action);
                    gdt.onTouchEvent(event);

                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
                                LuaFunction func = (LuaFunction) model.ontouchdown;
                                func.executeWithoutReturnValue(SpecialScrollViewWidget.this);
                            }
                            down = false;
                            break;


                        case MotionEvent.ACTION_UP:

                            if (model.ontouchup != null && model.ontouchup instanceof LuaFunction) {
                                LuaFunction func = (LuaFunction) model.ontouchup;
                                func.executeWithoutReturnValue(SpecialScrollViewWidget.this);
                            }
                            down = true;
                            break;

                        case MotionEvent.ACTION_MOVE:

                            if (down) {

                                if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
                                    LuaFunction func = (LuaFunction) model.ontouchdown;
                                    func.executeWithoutReturnValue(SpecialScrollViewWidget.this);
                                }
                                down = false;
                            }

                            if (model.ontouchmove != null && model.ontouchmove instanceof LuaFunction) {
                                LuaFunction func = (LuaFunction) model.ontouchmove;
                                func.executeWithoutReturnValue(SpecialScrollViewWidget.this);
                            }

                            break;

                    }
                    // As in the vertical listener, false lets the HorizontalScrollView process the
                    // touch itself.
                    return false;
                }
            });
        }
    }

    @Override
    public View innerView() {
        // The vertical view takes precedence; the result is null when neither direction was built.
        return vscrollView == null ? hscrollView : vscrollView;
    }

    @Override
    public boolean scrollX(float x) {
        // Only the horizontal view reacts, and y is pinned to 0; the value is used as pixels with
        // no scale conversion, and the method returns true even when nothing scrolls.
        if (hscrollView != null) hscrollView.scrollTo((int) x, 0);
        return true;
    }

    @Override
    public boolean scrollY(float y) {
        // Mirror of scrollX: only the vertical view moves, with x pinned to 0.
        if (vscrollView != null) vscrollView.scrollTo(0, (int) y);
        return true;
    }

    @Override
    protected void onReload() {
        super.onReload();
        // The flag is copied to stableModel only when it differs, so setDecelerationEnabled runs
        // once per change rather than on every reload.
        if (stableModel.decelerationEnabled != model.decelerationEnabled) {
            stableModel.decelerationEnabled = model.decelerationEnabled;
            setDecelerationEnabled(model.decelerationEnabled);
        }
    }


    @Override
    public void reLayoutChildren() {
        super.reLayoutChildren();
    }

    @Override
    public void setContentOffset(float x, float y) {

        // Converts the script's reference offset into device pixels, packing x and y into an
        // ESize's width and height.
        ESize size = pageSandbox.getAppSandbox().scale.getActualSize(new ESize(x, y));
        x = size.width;
        y = size.height;

        Log.d(TAG, "Direction " + model.getDirection() + " x " + x + " y " + y);
        // Pixel values are truncated toward zero; for example, 120.7 scrolls to 120.
        final int dx = (int) x;
        final int dy = (int) y;

        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                // Posting defers the scroll until the view's queued work has run, so an offset set
                // right after creation is applied after layout.
                vscrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        vscrollView.scrollTo(dx, dy);
                    }
                });

            }

        } else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                hscrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        hscrollView.scrollTo(dx, dy);
                    }
                });
            }
        }
    }


    @Override
    public PackedArray getContentOffset() {

        float x = 0, y = 0;
        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                x = vscrollView.getScrollX();
                y = vscrollView.getScrollY();
            }

        } else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                x = hscrollView.getScrollX();
                y = hscrollView.getScrollY();
            }
        }
        // Converts the pixel scroll position back into reference units, the inverse of
        // setContentOffset. The result is (0, 0) when no scroll view matches the direction.
        ESize size = pageSandbox.getAppSandbox().scale.getRefSize(new ESize(x, y));
        x = size.width;
        y = size.height;
        return new PackedArray(x, y);
    }

    @Override
    public void fullScroll(final int direction) {
        // Only the vertical view is handled; for a horizontal widget this call does nothing.
        if (vscrollView != null) {
            vscrollView.post(new Runnable() {

                @Override
                public void run() {
                    // The codes map as 0 to FOCUS_DOWN, 1 to FOCUS_UP, 2 to FOCUS_RIGHT and 3 to
                    // FOCUS_LEFT; any other value is ignored.
                    if (direction == 0) {
                        vscrollView.fullScroll(View.FOCUS_DOWN);
                    } else if (direction == 1) {
                        vscrollView.fullScroll(View.FOCUS_UP);
                    } else if (direction == 2) {
                        vscrollView.fullScroll(View.FOCUS_RIGHT);
                    } else if (direction == 3) {
                        vscrollView.fullScroll(View.FOCUS_LEFT);
                    }
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the scroll view's children detaches measureContainer, and the content view
        // inside it, from the scroll view.
        if (vscrollView == null) {
            if (hscrollView != null)
                hscrollView.removeAllViews();
        } else if (vscrollView != null)
            vscrollView.removeAllViews();
    }

    @Override
    public void release() {

    }

    @Override
    public ERect measureRect(ESize parentContentSize) {
        // The widget's own rect comes from the base measurement; only the children are positioned
        // here.
        ERect totalRect = super.measureSelfRect(parentContentSize);

        float fw = parentContentSize.width;
        float fh = parentContentSize.height;

        // Vertical paddings are resolved against the parent's height and horizontal ones against
        // its width, with 0 as the second argument to getValue.
        float paddingTop = model.paddingTop.getValue(fh, 0f);
        float paddingRight = model.paddingRight.getValue(fw, 0f);
        float paddingBottom = model.paddingBottom.getValue(fh, 0f);
        float paddingLeft = model.paddingLeft.getValue(fw, 0f);

        // For example, a 300×200 rect with 10 of padding on every side gives a content rect at
        // (10, 10) of size 280×180.
        contentRect = new ERect(paddingLeft, paddingTop,
                totalRect.width - paddingLeft - paddingRight,
                totalRect.height - paddingTop - paddingBottom);

        // measure child items
        ERect content = new ERect(0, 0, totalRect.width, totalRect.height);
        // Iterating over a copy keeps the loop working even if a child's measureRect changes
        // subitems, which would otherwise break the iterator.
        for (AbstractUIWidget<?> item : new ArrayList<AbstractUIWidget<?>>(
                subitems)) {
            ERect expectedRect = item.measureRect(contentRect.getSize());
            // Hidden items are still measured, but they get no new currentRect and do not extend
            // the content size.
            if (!item.getModel().hidden) {
                // Child rects are measured in content-area coordinates, then shifted by the
                // padding into the widget's coordinates.
                expectedRect.offset(contentRect.x, contentRect.y);
                item.currentRect = expectedRect;
                content.union(expectedRect);
            }
        }

        // remember the size covered by the visible items
        currentContentSize = content.getSize();
        return totalRect;
    }

    @Override
    public void reloadRect() {
        super.reloadRect();

        /* For API level < 14, the size of the scrolled content must be set explicitly */
        if (android.os.Build.VERSION.SDK_INT < 14) {
            if (measureContainer != null) {
                // Starts from the measured content size and grows to each child's right and bottom
                // edge. For example, an item at y 50 with height 400 reaches 450, which raises a
                // content height of 300 to 450.
                float maxHeight = currentContentSize.height;
                float maxWidth = currentContentSize.width;
                for (AbstractUIWidget<?> widget : subitems) {
                    ERect itemRect = widget.currentRect;
                    if (itemRect != null) {
                        int tempHeight = (int) (itemRect.height + itemRect.y);
                        int tempWidth = (int) (itemRect.width + itemRect.x);
                        if (tempHeight > maxHeight) {
                            maxHeight = tempHeight;
                        }
                        if (tempWidth > maxWidth) {
                            maxWidth = tempWidth;
                        }
                    }
                }
                if (measureContainer.getChildCount() > 0) {
                    View view = measureContainer.getChildAt(0);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    // The reference-unit extents are scaled to device pixels and floored before
                    // being written into the layout params.
                    maxHeight = (float) Math.floor(pageSandbox.getAppSandbox().scale.getActualLength(maxHeight));
                    maxWidth = (float) Math.floor(pageSandbox.getAppSandbox().scale.getActualLength(maxWidth));
                    // Only positive sizes are written, so an empty or zero extent leaves the
                    // wrap-content params as they were.
                    if (maxHeight > 0)
                        layoutParams.height = (int) maxHeight;
                    if (maxWidth > 0)
                        layoutParams.width = (int) maxWidth;
                }
            }
        }
    }

    @Override
    public String getDirection() {
        return model.getDirection();
    }

    @Override
    public Object getPrototype() {
        // Returns the platform scroll view matching the direction, or null when the direction
        // matches neither.
        if (model.getDirection().equals("vertical")) {
            return vscrollView;
        } else if (model.getDirection().equals("horizontal")) {
            return hscrollView;
        } else {
            return null;
        }
    }

    @Override
    public void setOnTouchDown(Object onTouchDown) {
        // The plain setter and the _LUA_ setter write the same model field; the touch listeners
        // read it on each event.
        model.ontouchdown = onTouchDown;
    }

    @Override
    public void _LUA_setOntouchdown(Object onTouchDown) {
        model.ontouchdown = onTouchDown;
    }

    @Override
    public Object getOnTouchDown() {
        return model.ontouchdown;
    }

    public Object _LUA_getOntouchdown() {
        return model.ontouchdown;
    }

    @Override
    public void setOnTouchMove(Object onTouchMove) {
        model.ontouchmove = onTouchMove;
    }

    @Override
    public void _LUA_setOntouchmove(Object onTouchMove) {
        model.ontouchmove = onTouchMove;
    }

    @Override
    public Object getOnTouchMove() {
        return model.ontouchmove;
    }

    public Object _LUA_getOntouchmove() {
        return model.ontouchmove;
    }

    @Override
    public void setOnTouchUp(Object onTouchUp) {
        model.ontouchup = onTouchUp;
    }

    @Override
    public void _LUA_setOntouchup(Object onTouchUp) {
        model.ontouchup = onTouchUp;
    }

    @Override
    public Object getOnTouchUp() {
        return model.ontouchup;
    }


    public Object _LUA_getOntouchup() {
        return model.ontouchup;
    }

    public void setOnSwipe(Object onSwipe) {
        model.setOnSwipe(onSwipe);
    }

    public void setOnTouch(Object onTouch) {
        model.setOnTouch(onTouch);
    }

    class ObservableHorizontalScrollView extends HorizontalScrollView {
        public ObservableHorizontalScrollView(Context context) {
            super(context);
        }

        public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onScrollChanged(int x, int y, int oldx, int oldy) {
            super.onScrollChanged(x, y, oldx, oldy);

            // The onchange handler receives the widget, then the new x and y and the old x and y,
            // as raw pixel scroll positions with no scale conversion.
            if (model.onchange != null && model.onchange instanceof LuaFunction) {
                Log.d(TAG, "onScrollChanged LuaFunction");
                LuaFunction func = (LuaFunction) model.onchange;
                func.executeWithoutReturnValue(SpecialScrollViewWidget.this, x, y, oldx, oldy);
            }

        }

        @Override
        public void fling(int velocityY) {
            // A horizontal fling only runs when deceleration is enabled; otherwise scrolling stops
            // at the finger's release point.
            if (model.getDecelerationEnabled()) {
                super.fling(velocityY);
            }
        }


    }

    class ObservableScrollView extends ScrollView {
        public ObservableScrollView(Context context) {
            super(context);
        }

        public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public ObservableScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onScrollChanged(int x, int y, int oldx, int oldy) {
            super.onScrollChanged(x, y, oldx, oldy);


            if (model.onchange != null && model.onchange instanceof LuaFunction) {

                LuaFunction func = (LuaFunction) model.onchange;
                func.executeWithoutReturnValue(SpecialScrollViewWidget.this, x, y, oldx, oldy);
            }

        }

        @Override
        public void fling(int velocityY) {
            // The vertical view passes every fling through, whatever the deceleration flag says.
            super.fling(velocityY);
        }

    }


    @Override
    public void pageScroll(int direction) {
        // The direction argument goes straight to the platform pageScroll of the matching view.
        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                vscrollView.pageScroll(direction);
            }

        } else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                hscrollView.pageScroll(direction);
            }
        }
    }

    @Override
    public void setDecelerationEnabled(boolean decelerationEnabled) {
        Log.d(TAG,"setDecelerationEnabled - "+decelerationEnabled);
        // The flag is stored on the model and read by the horizontal fling override each time a
        // fling starts.
        model.setDecelerationEnabled(decelerationEnabled);
    }

    @Override
    public boolean getDecelerationEnabled() {
        return model.getDecelerationEnabled();
    }

    @Override
    public void closeDragDown() {
        return;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Both thresholds are in raw event units: pixels for distance and pixels per second for
         * velocity.
         */
        private final int SWIPE_MIN_DISTANCE = 80;
        private final int SWIPE_THRESHOLD_VELOCITY = 160;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            System.out.print("special scorll view detect onTouch gestrue");
            boolean result = false;
            // A String handler is run through OSUtils.executeDirect in the page sandbox. The tap
            // counts as handled only when some handler is set.
            if (model.getOnTouch() instanceof String) {
                result = true;
                OSUtils.executeDirect(model.getOnTouch(), pageSandbox);
            } else if (model.getOnTouch() instanceof LuaFunction) {
                result = true;
                LuaFunction func = (LuaFunction) model.getOnTouch();
                // The handler receives the widget, as the touch callbacks do.
                func.executeWithoutReturnValue(SpecialScrollViewWidget.this);
            }
            return result;
        }

        private boolean onSwipe(String direction) {
            boolean result = false;
            // Like onSingleTapUp: a String handler goes to OSUtils.executeDirect, and the method
            // returns false when no handler is set.
            if (model.getOnSwipe() instanceof String) {
                result = true;
                OSUtils.executeDirect(model.getOnSwipe(), pageSandbox);
            } else if (model.getOnSwipe() instanceof LuaFunction) {
                result = true;
                LuaFunction func = (LuaFunction) model.getOnSwipe();
                // The Lua handler receives the direction ("left" or "right") first, then the
                // widget.
                func.executeWithoutReturnValue(direction, SpecialScrollViewWidget.this);
            }
            return result;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                float velocityY) {
            boolean result = false;

            // The detector can supply a null start event, in which case no swipe is reported.
            if (e1 == null | e2 == null) {
                return result;
            }

            // A left swipe needs the finger to travel more than 80 leftward, at a horizontal speed
            // above 160, and to drift less than 80 vertically. For example, x moving from 300 to
            // 150 at -900 with 20 of vertical drift gives "left".
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                    && Math.abs(e1.getY() - e2.getY()) < SWIPE_MIN_DISTANCE) {
                result = onSwipe("left");

            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                    && Math.abs(e1.getY() - e2.getY()) < SWIPE_MIN_DISTANCE) {
                result = onSwipe("right");

            }
            return result;
        }
    }
}
