/*
 * Shows a bitmap under a dimmed overlay with a circular or square hole, lets the user drag and
 * pinch-zoom the bitmap, and exports the square under the hole as a JPEG file or a new bitmap.
 * Each setImage* call stores the bitmap in mBitmap and runs setup, which sizes the hole from the
 * screen size and mask padding, fits the bitmap, and has initShare build the overlay path that
 * onDraw paints. Touch gestures build a candidate transform in matrix1 from savedMatrix, and
 * matrixCheck decides whether it replaces matrix. matrix is the one transform shared by drawing,
 * rotation and both export methods.
 */
package com.torderio.china.eshowcase.phone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.hp.eos.android.delegate.UIThread;
import com.torderio.china.eshowcase.phone.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * An ImageView that shows its bitmap behind a circular (or square) mask and lets the user
 * drag and pinch-zoom the bitmap to choose the crop area.
 */
public class CircleImageView extends ImageView {

    /**
     * Screen rectangle inset by mMaskPadding on every side; setup takes the hole radius from it.
     */
    private final RectF mDrawableRect = new RectF();

    private static final ImageView.ScaleType SCALE_TYPE = ImageView.ScaleType.CENTER_CROP;

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;
    private static final int COLORDRAWABLE_DIMENSION = 1;

    /**
     * Gesture states held in mode: no gesture, one-finger drag, two-finger zoom.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    int mode;
    /**
     * Touch position at ACTION_DOWN; each drag move translates by the total offset from here, not
     * from the previous move.
     */
    float x_down = 0;
    float y_down = 0;
    PointF start = new PointF();
    PointF mid = new PointF();


    /**
     * Finger spacing at the second pointer's down; the zoom factor of each move is the current
     * spacing divided by this.
     */
    float oldDist = 1f;
    float oldRotation = 0;
    /**
     * Committed bitmap transform used by onDraw and by both export methods.
     */
    Matrix matrix = new Matrix();
    /**
     * Candidate transform built on each move; it is copied into matrix only if matrixCheck accepts
     * it.
     */
    Matrix matrix1 = new Matrix();
    /**
     * Snapshot of matrix at the start of a gesture, so a rejected move leaves no drift behind.
     */
    Matrix savedMatrix = new Matrix();
    public Bitmap mBitmap;
    BitmapShader bitmapShader;
    private Paint mPaintShader;

    /**
     * Half the side of the hole, in pixels; set by setup, 0 until then.
     */
    public float mDrawableRadius;
    private int mBitmapWidth;
    private int mBitmapHeight;
    boolean matrixCheck = false;
    /**
     * 遮罩透明度
     */
    int pathShaderAlpha;
    /**
     * 遮罩颜色
     */
    int pathShaderColor;
    /**
     * 用于存储控制点的坐标
     */
    private float[] srcPs, dstPs;
    private Path mPathShader;
    /**
     * current holds the hole bounds computed in setup; CreatNewPhoto_Bitmap reads its right and
     * bottom edges.
     */
    private RectF srcRect, dstRect, current;
    Bitmap controlBmp;

    private Paint paint;
    int controlBmpWidth;
    int controlBmpHeight;
    private boolean mReady;

    private Paint mPaintBitmap;
    private boolean mSetupPending;
    /**
     * Static, so the 30dp value that the two-argument constructor stores here becomes the starting
     * mMaskPadding of every instance created after it.
     */
    private static int DEFAULT_BORDER_WIDTH = 0;
    private static final int DEFAULT_BORDER_COLOR = Color.BLACK;

    private int mBorderColor = DEFAULT_BORDER_COLOR;
    private float mBorderWidth = DEFAULT_BORDER_WIDTH;
    public float mMaskPadding = DEFAULT_BORDER_WIDTH;


    /** Mask type: a square hole; any other type is a circle. */
    public static final int MASK_SQUARE = 1;

    /**
     * MASK_SQUARE selects a square hole; any other value, including the default 0, gives a circle.
     */
    private int maskType;

    private boolean touchDisabled;

    /**
     * Without a bitmap the path is not rebuilt here; the next setup picks up the new type.
     */
    public void setMaskType(int maskType) {
        this.maskType = maskType;
        if (mBitmap != null) {
            initShare();
            invalidate();
        }
    }

    /** The bitmap stays where it is: touches no longer drag or zoom it. */
    public void disableTouch() {
        touchDisabled = true;
    }

    /**
     * An alpha of 0 switches onDraw to painting the bitmap only inside the hole through a shader;
     * other values draw the full bitmap under a tinted overlay of this alpha.
     */
    public void setMaskAlpha(int pathShaderAlpha) {
        this.pathShaderAlpha = pathShaderAlpha;
        if (mBitmap != null) {
            initShare();
            invalidate();
        }
    }

    /**
     * Only stored; the colour reaches the paint at the next initShare, run by setup, setMaskType
     * or setMaskAlpha.
     */
    public void setMashColor(int pathShaderColor) {
        this.pathShaderColor = pathShaderColor;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    /**
     * setup overwrites offsetY, so a value set before the bitmap is laid out is replaced.
     */
    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * left offset
     */
    private int offsetX;
    /**
     * top offset
     */
    private int offsetY;

    /**
     * Defaults to a black overlay at alpha 200 out of 255.
     */
    public CircleImageView(Context context) {
        super(context);
        mPaintShader = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);//绘制图片专用
        pathShaderAlpha = 200;
        this.pathShaderColor = Color.parseColor("#000000");
        init(context);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaintShader = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);//绘制图片专用
        pathShaderAlpha = 200;
        this.pathShaderColor = Color.parseColor("#000000");
        init(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Converts 30dp to pixels; init runs again afterwards so that any setup deferred during
        // the chained constructor sees the new padding.
        DEFAULT_BORDER_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                context.getResources().getDisplayMetrics());
        mMaskPadding = DEFAULT_BORDER_WIDTH;
        init(context);
    }

    int maxY;
    int maxX;

    /**
     * Display size in pixels; the hole centre and the export canvas use heightScreen rather than
     * the view's own height.
     */
    public int heightScreen;
    public int widthScreen;
    boolean isfirst = false;

    /**
     * Reads the screen size and prepares the rects used for cropping.
     */
    public void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        dstRect = new RectF();
        widthScreen = dm.widthPixels;
        heightScreen = dm.heightPixels;
        // setImage* can run inside the ImageView constructor before this line; setup then finds
        // mReady false and sets mSetupPending, and the check below replays it.
        mReady = true;
        srcRect = new RectF(0, 0, 0, 0);
        dstRect = new RectF();
        current = new RectF();
        if (mSetupPending) {
            setup();
            mSetupPending = false;
        }
        controlBmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
    }

    /**
     * Rebuilds the overlay path from the current radius, offsets, type and alpha; it needs mBitmap
     * to be non-null when alpha is 0.
     */
    public void initShare() {
        mPathShader = new Path();
        if (pathShaderAlpha == 0) {
            bitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            mPaintBitmap.setShader(bitmapShader);
            mPaintBitmap.setAntiAlias(true);
            // With the shader doing the clipping, the overlay is made fully transparent.
            mPaintShader.setAlpha(0);
        } else {
            mPaintShader.setColor(pathShaderColor);
            mPaintShader.setAlpha(pathShaderAlpha);
        }
        mPaintShader.setAntiAlias(true);
        if (maskType == MASK_SQUARE) {
            // Square of side 2 * radius centred at the screen centre shifted by offsetX and
            // offsetY, matching the circle branch.
            mPathShader.addRect(widthScreen / 2 + offsetX - mDrawableRadius, heightScreen / 2 + offsetY
                    - mDrawableRadius, widthScreen / 2 + offsetX + mDrawableRadius, heightScreen / 2 + offsetY
                    + mDrawableRadius, Path.Direction.CCW);
        } else {
            mPathShader.addCircle(widthScreen / 2 + offsetX, heightScreen / 2
                    + offsetY, mDrawableRadius, Path.Direction.CCW);
        }
        // The hole plus the full-screen rect, drawn with EVEN_ODD in onDraw, paints only the
        // area outside the hole and leaves the hole inside clear.
        mPathShader.addRect(0, 0, widthScreen, heightScreen, Path.Direction.CCW);
    }

    /**
     * 绘制遮罩的函数
     *
     * @param canvas
     * @param type
     */
    private void showPath(Canvas canvas, Path.FillType type) {
        // Nothing is drawn before initShare has run once.
        if (mPathShader != null) {
            canvas.save();
            mPathShader.setFillType(type);// 设置遮罩效果
            canvas.drawPath(mPathShader, mPaintShader);
            canvas.restore();
        }
    }

    /**
     * Only stored; no drawing code in this class reads it.
     */
    public void setBorderWidth(float w) {
        mBorderWidth = w;
    }

    /**
     * Takes effect at the next setup, which derives the radius and offsetY from it.
     */
    public void setMaskWidth(float w) {
        mMaskPadding = w;
    }

    @UIThread
    public void setRotate(float degrees) {
        // The pivot is the hole centre. The rotation is applied directly, without the cover test
        // that touch gestures go through.
        float px = getWidth() / 2 + offsetX;
        float py = heightScreen / 2 + offsetY;
        matrix.postRotate(degrees, px, py);
        invalidate();
    }

    /**
     * Replaces the transform with identity, so the bitmap sits unscaled at the top-left corner;
     * the initial fit from setup is not reapplied.
     */
    public void reSet() {
        matrix = new Matrix();
        invalidate();
    }

    @Override
    public ScaleType getScaleType() {
        return SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any other scale type throws; CENTER_CROP is accepted but changes nothing.
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return; // couldn't do anything with null drawable
        }
        // Alpha 0 means shader mode: the bitmap, moved by matrix, is visible only inside the hole
        // shape.
        if (pathShaderAlpha == 0) {
            bitmapShader.setLocalMatrix(matrix);// scale the bitmap
            float cx = getWidth() / 2 + offsetX;
            float cy = heightScreen / 2 + offsetY;
            if (maskType == MASK_SQUARE) {
                canvas.drawRect(cx - mDrawableRadius, cy - mDrawableRadius, cx + mDrawableRadius,
                        cy + mDrawableRadius, mPaintBitmap);
            } else {
                canvas.drawCircle(cx, cy, mDrawableRadius, mPaintBitmap);
            }
        } else {
            if (mBitmap != null) {
                // Full bitmap first, so the overlay drawn after it dims everything outside the
                // hole.
                canvas.drawBitmap(mBitmap, matrix, null);
            }
        }
        // EVEN_ODD makes the area covered by both the hole and the screen rect count as outside,
        // so only the hole stays clear.
        showPath(canvas, Path.FillType.EVEN_ODD);
    }

    /**
     * Draws controlBmp centred on each mapped point in dstPs, using the integer halves of
     * controlBmpWidth and controlBmpHeight.
     */
    private void drawControlPoints(Canvas canvas) {
        for (int i = 0; i < dstPs.length; i += 2) {
            canvas.drawBitmap(controlBmp, dstPs[i] - controlBmpWidth / 2,
                    dstPs[i + 1] - controlBmpHeight / 2, paint);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reruns setup because the initial fit in setup is skipped while getWidth() is 0.
        setup();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        mBitmap = bm;
        setup();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A BitmapDrawable yields its own bitmap; other drawables are rendered into a new one.
        mBitmap = getBitmapFromDrawable(drawable);
        setup();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        mBitmap = getBitmapFromDrawable(getDrawable());
        setup();
    }


    /**
     * Detaches the bitmap from the ImageView before recycling it so the view no longer refers to a
     * recycled bitmap; mBitmap is then null and onDraw draws no bitmap.
     */
    public void recycle() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            Bitmap shown = mBitmap;
            super.setImageBitmap(null);
            shown.recycle();
            mBitmap = null;
        }
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            // A ColorDrawable has no intrinsic size, so it is rendered into a 1 x 1 bitmap.
            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap
                        .createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private void setup() {

        // Deferred until init has run; init replays it through mSetupPending.
        if (!mReady) {
            mSetupPending = true;
            return;
        }
        if (mBitmap == null) {
            return;
        }
        mBitmapHeight = mBitmap.getHeight();
        mBitmapWidth = mBitmap.getWidth();
        // Nine control points as x,y pairs, clockwise from the top-left corner: corners at indices
        // 0, 4, 8 and 12, edge midpoints between them, the centre last. matrixCheck reads the
        // corners by these indices.
        srcPs = new float[]{0, 0, (mBitmap.getWidth() / 2), 0,
                mBitmap.getWidth(), 0, mBitmap.getWidth(),
                (mBitmap.getHeight() / 2), mBitmap.getWidth(),
                mBitmap.getHeight(), (mBitmap.getWidth() / 2),
                mBitmap.getHeight(), 0, mBitmap.getHeight(), 0,
                (mBitmap.getHeight() / 2), (mBitmap.getWidth() / 2),
                (mBitmap.getHeight() / 2)};
        dstPs = srcPs.clone();
        mReady = true;
        srcRect = new RectF(0, 0, mBitmapWidth, mBitmapHeight);
        dstRect = new RectF();
        this.current = new RectF();


        mDrawableRect.set(mMaskPadding, mMaskPadding, widthScreen - mMaskPadding, heightScreen - mMaskPadding);
        // The radius is half the shorter side of the inset rect. For a 1080 x 1920 screen and
        // padding 90: rect 900 x 1740, radius 450.
        mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f,
                mDrawableRect.width() / 2.0f);

        // Moves the hole up so its top edge sits mMaskPadding below the screen top. With the
        // numbers above: offsetY = -(960 - 540) = -420, so the centre is at y = 540.
        offsetY = -(int) ((heightScreen / 2) - (mMaskPadding + Math.abs(mDrawableRadius)));
        // bounds of the crop circle
        this.current.left = (int) (getWidth() / 2 - mDrawableRadius) + offsetX;
        this.current.top = (int) (heightScreen / 2 - mDrawableRadius) + offsetY;

        // The cast binds before the multiply, so the side is twice the truncated radius, as in the
        // export methods.
        this.current.bottom = this.current.top + (int) mDrawableRadius * 2;
        this.current.right = this.current.left + (int) mDrawableRadius * 2;


        // Both branches centre the bitmap in a square the width of the view at its top, then scale
        // about the hole centre so the bitmap's shorter side spans the view width.
        if (mBitmap != null && getWidth() != 0) {
            if (mBitmap.getWidth() > mBitmap.getHeight()) {
                float scale = Math.abs(getWidth() / (float) mBitmap.getHeight());
                // Integer halves. For a 1080-wide view and a 2000 x 1000 bitmap: translate (-460,
                // 40), which puts the bitmap centre at (540, 540), then scale 1.08.
                float translateX = (getWidth() - mBitmap.getWidth()) / 2;
                float translateY = (getWidth() - mBitmap.getHeight()) / 2;
                float centerX = getWidth() / 2;
                float centerY = heightScreen / 2 + offsetY;
                matrix.setTranslate(translateX, translateY);
                matrix.postScale(scale, scale, centerX, centerY);
            } else {
                float scale = Math.abs(getWidth() / (float) mBitmap.getWidth());
                float translateX = (getWidth() - mBitmap.getWidth()) / 2;
                float translateY = (getWidth() - mBitmap.getHeight()) / 2;
                float centerX = getWidth() / 2;
                float centerY = heightScreen / 2 + offsetY;
                matrix.setTranslate(translateX, translateY);
                matrix.postScale(scale, scale, centerX, centerY);
            }
        }

        initShare();
        invalidate();
    }

    /**
     * Touch events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch pass to other views and leaves the transform unchanged.
        if (touchDisabled) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                x_down = event.getX();
                y_down = event.getY();
                // Each gesture starts from the transform shown at this moment.
                savedMatrix.set(matrix);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                // Spacing is 0 if the event has fewer than two pointers.
                oldDist = spacing(event);
                oldRotation = rotation(event);
                savedMatrix.set(matrix);
                midPoint(mid, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    // Zoom scales the whole snapshot about the midpoint of the two fingers at
                    // their second touch, not the current midpoint.
                    matrix1.set(savedMatrix);
                    float scale = spacing(event) / oldDist;
                    matrix1.postScale(scale, scale, mid.x, mid.y);

                    // The result also lands in matrixCheck, but only this local test decides
                    // whether matrix changes.
                    matrixCheck = matrixCheck();
                    if (!matrixCheck) {
                        matrix.set(matrix1);
                        invalidate();
                    }
                } else if (mode == DRAG) {
                    matrix1.set(savedMatrix);
                    matrix1.postTranslate(event.getX() - x_down, event.getY()
                            - y_down);
                    matrixCheck = matrixCheck();
                    if (!matrixCheck) {
                        matrix.set(matrix1);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting either finger ends the gesture; further moves are ignored until the next
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
        }
        // Consuming ACTION_DOWN is needed to receive the later move and up events.
        return true;
    }

    /**
     * Returns true when the transformed image would no longer cover the whole crop circle.
     */
    private boolean matrixCheck() {
        // Updates dstPs and dstRect even when the candidate is rejected.
        matrix1.mapPoints(dstPs, srcPs);
        matrix1.mapRect(dstRect, srcRect);

        // 图片4个顶点的坐标
        float x1 = dstPs[0];
        float y1 = dstPs[1];
        float x2 = dstPs[4];
        float y2 = dstPs[5];
        float x3 = dstPs[8];
        float y3 = dstPs[9];
        float x4 = dstPs[12];
        float y4 = dstPs[13];
        float mX = getWidth() / 2 + offsetX;
        // The centre is the same one the crop circle is drawn around.
        float mY = heightScreen / 2 + offsetY;

        // The image covers the circle only while the circle centre lies inside the image and every
        // image edge is at least one radius from the circle centre. Otherwise the candidate matrix1
        // is rejected and matrix stays as it was.
        Matrix inverse = new Matrix();
        float[] centre = {mX, mY};
        // A singular candidate, for example a zoom scale of 0 when both fingers meet, is rejected.
        if (!matrix1.invert(inverse)) {
            return true;
        }
        inverse.mapPoints(centre);
        // Maps the hole centre back into bitmap coordinates; outside the bitmap, the bitmap cannot
        // cover it.
        if (!srcRect.contains(centre[0], centre[1])) {
            return true;
        }
        // Left edge, then top, right and bottom; the centre must be at least one radius from each.
        Double r1 = PointToSegDist(x1, y1, x4, y4, mX, mY);
        if (mDrawableRadius > r1) {
            return true;
        }
        Double r2 = PointToSegDist(x1, y1, x2, y2, mX, mY);
        if (mDrawableRadius > r2) {
            return true;
        }
        Double r3 = PointToSegDist(x2, y2, x3, y3, mX, mY);
        if (mDrawableRadius > r3) {
            return true;
        }
        Double r4 = PointToSegDist(x3, y3, x4, y4, mX, mY);
        if (mDrawableRadius > r4) {
            return true;
        }
        return false;

    }

    /**
     * @param x1 Constrainpoint1 x.
     * @param y1 Constrainpoint1 y.
     * @param x2 Constrainpoint2 x.
     * @param y2 Constrainpoint2 y.
     * @param px target x
     * @param py target y
     * @return distance from the target point to the segment
     */
    public double PointToSegDist(float x1, float y1, float x2, float y2,
                                 float px, float py) {
        // Dot product of the segment direction and the vector to the point; it locates the foot of
        // the perpendicular along the segment.
        float cross = (x2 - x1) * (px - x1) + (y2 - y1) * (py - y1);
        // Foot before the first endpoint, so that endpoint is the nearest point. A zero-length
        // segment also ends here.
        if (cross <= 0)
            return Math.sqrt((px - x1) * (px - x1) + (py - y1) * (py - y1));
        float d2 = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        // Foot beyond the second endpoint, whose squared distance from the first is d2.
        if (cross >= d2)
            return Math.sqrt((px - x2) * (px - x2) + (py - y2) * (py - y2));
        // Fraction along the segment. For (0,0)-(10,0) and point (4,3): dot 40, d2 100, r 0.4,
        // foot (4,0), distance 3.
        float r = cross / d2;
        float y = y1 + (y2 - y1) * r - py;
        float x = x1 + (x2 - x1) * r - px;
        return Math.sqrt(x * x + y * y);

    }


    /**
     * Plain Euclidean distance between two points.
     */
    private static Double getLenWithPoints(double x1, double y1, double x2,
                                           double y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * Distance between the first two pointers; 0 when fewer than two are down.
     */
    private float spacing(MotionEvent event) {
        float x = 0;
        float y = 0;
        if (event.getPointerCount() >= 2) {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        }
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Leaves point unchanged when fewer than two pointers are down.
     */
    private void midPoint(PointF point, MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0.
     */
    private float rotation(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            double delta_x = (event.getX(0) - event.getX(1));
            double delta_y = (event.getY(0) - event.getY(1));
            double radians = Math.atan2(delta_y, delta_x);
            return (float) Math.toDegrees(radians);
        } else {
            return 0;
        }
    }

    /**
     * create photo file
     *
     * @return file path
     */

    public String CreatNewPhoto() {
        // Renders only the transformed bitmap without the overlay, so the output is square even
        // for a circular hole; RGB_565 has no alpha, and pixels the bitmap does not cover stay
        // black.
        Bitmap currentBmp = Bitmap.createBitmap(getWidth(), heightScreen, Bitmap.Config.RGB_565);//减小内存为原来的1/2
        Canvas canvas = new Canvas(currentBmp);
        canvas.drawBitmap(mBitmap, matrix, null);
        canvas.save();
        canvas.restore();

        // The output is the same size as the hole square, so the copy below is one to one.
        int newBitmapWidth = (int) mDrawableRadius * 2;
        int newBitmapHeight = (int) mDrawableRadius * 2;
        Bitmap newBitmap = Bitmap.createBitmap(newBitmapWidth,
                newBitmapHeight, Bitmap.Config.RGB_565);//减小内存为原来的1/2
        Canvas newBitmapCanvas = new Canvas(newBitmap);

        Rect src = new Rect();
        // Same hole bounds that onDraw and matrixCheck use, read at call time.
        src.left = (int) ((getWidth() / 2 - mDrawableRadius) + offsetX);

        src.top = (int) ((heightScreen / 2 - mDrawableRadius) + offsetY);

        src.bottom = src.top + (int) mDrawableRadius * 2;
        src.right = src.left + (int) mDrawableRadius * 2;

        Rect dst = new Rect();
        dst.left = 0;
        dst.top = 0;
        dst.bottom = (int) mDrawableRadius * 2;
        dst.right = (int) mDrawableRadius * 2;

        newBitmapCanvas.drawBitmap(currentBmp, src, dst, null);
        newBitmapCanvas.save();
        newBitmapCanvas.restore();

        // The file goes in the app's external files directory, named by the current time in
        // milliseconds plus a fixed suffix.
        File f = new File(this.getContext().getExternalFilesDir(null).getAbsolutePath() + "/" + System.currentTimeMillis() + "cache.jpg");
        try {
            FileOutputStream fOut = new FileOutputStream(f);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            newBitmap.recycle();
            currentBmp.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null instead of a path.
            return null;
        }

        return f.getPath();
    }

    /**
     * Same crop as CreatNewPhoto but returns the bitmap without saving it; the caller owns it and
     * must recycle it.
     */
    public Bitmap CreatNewPhoto_Bitmap() {
        Bitmap currentBmp = Bitmap.createBitmap(getWidth(), heightScreen, Bitmap.Config.RGB_565);//减小内存为原来的1/2
        Canvas canvas = new Canvas(currentBmp);
        canvas.drawBitmap(mBitmap, matrix, null);
        canvas.save();
        canvas.restore();

        int newBitmapWidth = (int) mDrawableRadius * 2;
        int newBitmapHeight = (int) mDrawableRadius * 2;
        Bitmap newBitmap = Bitmap.createBitmap(newBitmapWidth,
                newBitmapHeight, Bitmap.Config.RGB_565);//减小内存为原来的1/2
        Canvas newBitmapCanvas = new Canvas(newBitmap);
        Rect src = new Rect();
        src.left = (int) ((getWidth() / 2 - mDrawableRadius) + offsetX);

        src.top = (int) ((heightScreen / 2 - mDrawableRadius) + offsetY);

        // Right and bottom come from current, fixed at the last setup, while left and top use the
        // current width and offsets.
        src.bottom = (int) current.bottom;
        src.right = (int) current.right;

        Rect dst = new Rect();
        dst.left = 0;
        dst.top = 0;
        dst.bottom = (int) mDrawableRadius * 2;
        dst.right = (int) mDrawableRadius * 2;

        newBitmapCanvas.drawBitmap(currentBmp, src, dst, null);
        newBitmapCanvas.save();
        newBitmapCanvas.restore();
        // Only the full-size intermediate is recycled; the returned crop stays valid.
        currentBmp.recycle();

        return newBitmap;
    }
}
