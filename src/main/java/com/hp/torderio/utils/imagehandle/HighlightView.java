package com.hp.torderio.utils.imagehandle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop rectangle over an EditImageView: a drag inside it moves it, a drag at an edge or corner
 * resizes it, within the image and no smaller than minWidth by minHeight. Its rectangles are in
 * the bitmap's pixels; the matrix maps them onto the view.
 */
public class HighlightView {

    static final int NONE = 0, LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8, MOVE = 16;

    /** How near an edge, in view pixels, a touch grabs it. */
    private static final float GRAB = 24f;

    private final View mContext;
    final Matrix mMatrix = new Matrix();
    private RectF mImageRect = new RectF();
    private RectF mCropRect = new RectF();
    private boolean mCircle;
    private boolean mMaintainAspectRatio;
    private float mAspect;
    private boolean mFocused;

    public int minWidth;
    public int minHeight;

    private final Paint mOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShade = new Paint();

    public HighlightView(View context) {
        mContext = context;
        mOutline.setStyle(Paint.Style.STROKE);
        mOutline.setStrokeWidth(3);
        mOutline.setColor(0xFFFF8A00);
        mShade.setColor(0x99000000);
    }

    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle,
            boolean maintainAspectRatio) {
        mMatrix.set(m);
        mImageRect = new RectF(imageRect);
        mCropRect = new RectF(cropRect);
        mCircle = circle;
        mMaintainAspectRatio = maintainAspectRatio;
        mAspect = cropRect.width() / cropRect.height();
    }

    public void setFocus(boolean f) {
        mFocused = f;
    }

    /** The crop in the bitmap's pixels, as a new Rect. */
    public Rect getCropRect() {
        return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right,
                (int) mCropRect.bottom);
    }

    private RectF onView() {
        RectF r = new RectF();
        mMatrix.mapRect(r, mCropRect);
        return r;
    }

    void draw(Canvas canvas) {
        RectF r = onView();
        if (mFocused) {
            // the image outside the crop is dimmed
            int w = canvas.getWidth(), h = canvas.getHeight();
            canvas.drawRect(0, 0, w, r.top, mShade);
            canvas.drawRect(0, r.bottom, w, h, mShade);
            canvas.drawRect(0, r.top, r.left, r.bottom, mShade);
            canvas.drawRect(r.right, r.top, w, r.bottom, mShade);
        }
        if (mCircle) {
            canvas.drawOval(r, mOutline);
        } else {
            canvas.drawRect(r, mOutline);
        }
    }

    /** What a touch at (x, y) of the view takes: edges to move (LEFT, TOP …), MOVE or NONE. */
    int getHit(float x, float y) {
        RectF r = onView();
        boolean alongY = y > r.top - GRAB && y < r.bottom + GRAB;
        boolean alongX = x > r.left - GRAB && x < r.right + GRAB;
        int edges = NONE;
        if (alongY && Math.abs(x - r.left) < GRAB) {
            edges |= LEFT;
        } else if (alongY && Math.abs(x - r.right) < GRAB) {
            edges |= RIGHT;
        }
        if (alongX && Math.abs(y - r.top) < GRAB) {
            edges |= TOP;
        } else if (alongX && Math.abs(y - r.bottom) < GRAB) {
            edges |= BOTTOM;
        }
        if (edges == NONE && r.contains(x, y)) {
            edges = MOVE;
        }
        return edges;
    }

    /** Moves what getHit took by (dx, dy) view pixels. */
    void handleMotion(int edges, float dx, float dy) {
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        float[] d = {dx, dy};
        inverse.mapVectors(d);
        if (edges == MOVE) {
            mCropRect.offset(
                    Math.max(mImageRect.left - mCropRect.left, Math.min(mImageRect.right - mCropRect.right, d[0])),
                    Math.max(mImageRect.top - mCropRect.top, Math.min(mImageRect.bottom - mCropRect.bottom, d[1])));
        } else if (edges != NONE) {
            RectF r = new RectF(mCropRect);
            if ((edges & LEFT) != 0) r.left += d[0];
            if ((edges & RIGHT) != 0) r.right += d[0];
            if ((edges & TOP) != 0) r.top += d[1];
            if ((edges & BOTTOM) != 0) r.bottom += d[1];
            if (mMaintainAspectRatio) {
                // the dragged width sets the height, or the dragged height the width
                if ((edges & (LEFT | RIGHT)) != 0) {
                    float h = r.width() / mAspect;
                    if ((edges & TOP) != 0) r.top = r.bottom - h; else r.bottom = r.top + h;
                } else {
                    r.right = r.left + r.height() * mAspect;
                }
            }
            if (r.width() >= Math.max(minWidth, 1) && r.height() >= Math.max(minHeight, 1)
                    && mImageRect.contains(r)) {
                mCropRect.set(r);
            }
        }
        mContext.invalidate();
    }
}
