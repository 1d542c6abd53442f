/*
 * Button that, once setShowsTouchWhenHighlighted(true) is called, animates a translucent circle
 * growing from the touch point toward the centre until it covers the view. ACTION_DOWN computes
 * the per-frame radius and centre steps from the cached size, and onDraw advances them one step
 * per frame. Release makes the steps five times larger. Clicks are delayed by DURATION ms so the
 * ripple shows first.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RippleButton extends StateButton {

    private final int DURATION = 150;
    private final int FREQUENCY = 10;
    /**
     * Frame count for a full ripple: 15 scaled by display density, so 30 on a density-2 screen.
     */
    private float mCycle;
    private int mInitX, mInitY;
    private float mRadius, mDrawRadius, mStepRadius, mStepOriginX, mStepOriginY;
    private final Rect mRect = new Rect();
    /**
     * Set on release; tells onDraw to redraw once after the last frame so the pressed tint goes
     * away.
     */
    private boolean mPressUp = false;
    private Paint mRevealPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True when no ripple is running; onDraw then draws only the normal button.
     */
    private boolean mDrawFinish;
    private boolean showsTouchWhenHighlighted;
    private float mCurrentX, mCurrentY;
    private int mWidth, mHeight;

    public RippleButton(Context context) {
        super(context);
        initView(context);
    }

    public RippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context ctx) {
        mRevealPaint.setColor(0x25000000);
        mCycle = 15;
        mCycle = mCycle * ctx.getResources().getDisplayMetrics().density;
        mDrawFinish = true;
    }

    public void setShowsTouchWhenHighlighted(boolean show) {
        this.showsTouchWhenHighlighted = show;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mDrawFinish && showsTouchWhenHighlighted) {

            // A light tint drawn under the content marks the pressed state for the whole ripple.
            canvas.drawColor(0x15000000);

            super.onDraw(canvas);

            // A zero step would never reach mRadius, so no further frame is scheduled.
            if (mStepRadius == 0) {
                return;
            }

            mDrawRadius += mStepRadius;
            mCurrentX += mStepOriginX;
            mCurrentY += mStepOriginY;

            // Past full size, the circle is drawn once at the centre with the full radius and the
            // animation stops.
            if (mDrawRadius > mRadius) {
                mDrawRadius = 0f;
                canvas.drawCircle(mRect.width() / 2, mRect.height() / 2, mRadius, mRevealPaint);
                mDrawFinish = true;
                if (mPressUp) {
                    invalidate();
                }
                return;
            } else {
                canvas.drawCircle(mCurrentX, mCurrentY, mDrawRadius, mRevealPaint);
            }
            ViewCompat.postInvalidateOnAnimation(this);

        } else {
            super.onDraw(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    private void updateDrawData() {
        // Half-diagonal of the view: for 200x100 this is sqrt(10000 + 2500) ≈ 111.8, and with
        // mCycle 30 each frame adds about 3.7 to the radius.
        mRadius = (float) Math.sqrt(mRect.width() / 2 * mRect.width() / 2 + mRect.height() / 2
                * mRect.height() / 2);
        mStepRadius = mRadius / (float) mCycle;
        // The centre moves in a straight line from the touch point and reaches the view centre in
        // the same number of frames.
        mStepOriginX = (mRect.width() / 2 - mInitX) / (float) mCycle;
        mStepOriginY = (mRect.height() / 2 - mInitY) / (float) mCycle;
        mCurrentX = mInitX;
        mCurrentY = mInitY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!showsTouchWhenHighlighted) {
            return super.onTouchEvent(e);
        }

        final int action = MotionEventCompat.getActionMasked(e);
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            mPressUp = false;
            mDrawFinish = false;
            final int pointerIndex = MotionEventCompat.getActionIndex(e);
            final int pointerId = MotionEventCompat.getPointerId(e, pointerIndex);

            if (pointerId != MotionEvent.INVALID_POINTER_ID) {
                final int x = (int) MotionEventCompat.getX(e, pointerIndex);
                final int y = (int) MotionEventCompat.getY(e, pointerIndex);
                mInitX = x;
                mInitY = y;
                updateDrawData();
                invalidate();
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // speed up the ripple once the finger is released
            mStepRadius = (int) (mStepRadius * 5);
            mStepOriginX = (int) (mStepOriginX * 5);
            mStepOriginY = (int) (mStepOriginY * 5);
            mPressUp = true;
            invalidate();
        }
        // The event is always passed on, so the parent's pressed-state and click handling still
        // run.
        return super.onTouchEvent(e);
    }

    /**
     * Returns 0 for no arguments, otherwise the largest value.
     */
    private int getMax(int... value) {
        if (value.length == 0) {
            return 0;
        }
        int max = value[0];
        for (int i : value) {
            if (i > max) {
                max = i;
            }
        }
        return max;
    }

    @Override
    public boolean performClick() {
        if (!showsTouchWhenHighlighted) {
            super.performClick();
            return true;
        }
        // Returns true at once and runs the parent click 150 ms later, so the ripple plays first.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                RippleButton.super.performClick();
            }
        }, DURATION);
        return true;
    }

}
