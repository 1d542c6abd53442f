package com.hp.torderio.utils.imagehandle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The image of a crop screen with its crop rectangle (a HighlightView) over it. The base matrix
 * fits the bitmap into the view, centered; a supplementary matrix moves it from there. A drag
 * moves or resizes the crop rectangle.
 */
public class EditImageView extends ImageView {

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private Bitmap mBitmap;
    private Runnable mOnLayout;

    HighlightView mHighlightView;
    private int mMotionEdges = HighlightView.NONE;
    private float mLastX, mLastY;

    public EditImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public void setup(HighlightView hv) {
        mHighlightView = hv;
        updateMatrix();
    }

    /** Shows the bitmap fitted into the view (once it has a size); resetSupp also undoes moves. */
    public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp) {
        if (getWidth() <= 0) {
            mOnLayout = new Runnable() {
                public void run() {
                    setImageBitmapResetBase(bitmap, resetSupp);
                }
            };
            return;
        }
        mBitmap = bitmap;
        mBaseMatrix.reset();
        if (bitmap == null) {
            setImageDrawable(null);
        } else {
            // drawn at its pixel size, whatever its density, so that the matrices map its pixels
            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            d.setTargetDensity(bitmap.getDensity());
            setImageDrawable(d);
            float scale = Math.min((float) getWidth() / bitmap.getWidth(),
                    (float) getHeight() / bitmap.getHeight());
            mBaseMatrix.setScale(scale, scale);
            mBaseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
                    (getHeight() - bitmap.getHeight() * scale) / 2);
        }
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        updateMatrix();
    }

    public Matrix getBasMatrix() {
        return mBaseMatrix;
    }

    /** The zoom of the supplementary matrix: 1 while the image is shown as fitted. */
    public float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Moves the image to the middle of the view where it is smaller, or to its edges where not. */
    public void center(boolean horizontal, boolean vertical) {
        if (mBitmap == null) {
            return;
        }
        Matrix m = new Matrix(mBaseMatrix);
        m.postConcat(mSuppMatrix);
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        m.mapRect(rect);
        float dx = horizontal ? shift(rect.left, rect.right, getWidth()) : 0;
        float dy = vertical ? shift(rect.top, rect.bottom, getHeight()) : 0;
        mSuppMatrix.postTranslate(dx, dy);
        updateMatrix();
    }

    private static float shift(float from, float to, int size) {
        if (to - from < size) {
            return (size - (to - from)) / 2 - from;
        }
        return from > 0 ? -from : to < size ? size - to : 0;
    }

    private void updateMatrix() {
        Matrix m = new Matrix(mBaseMatrix);
        m.postConcat(mSuppMatrix);
        setImageMatrix(m);
        if (mHighlightView != null) {
            mHighlightView.mMatrix.set(m);
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Runnable r = mOnLayout;
        mOnLayout = null;
        if (r != null) {
            r.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHighlightView != null) {
            mHighlightView.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        HighlightView hv = mHighlightView;
        if (hv == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMotionEdges = hv.getHit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                hv.handleMotion(mMotionEdges, event.getX() - mLastX, event.getY() - mLastY);
                break;
            default:
                mMotionEdges = HighlightView.NONE;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
