/*
 * Shows a bitmap in an EditImageView with a movable crop highlight and hands the chosen region
 * back through static fields. The bitmap comes from the "data" extra unless INPUT_BITMAP is set,
 * which wins. onCreate builds the views, reads the extras, then startFaceDetection puts the bitmap
 * into the view and passes a job to Util.startBackgroundJob; that job waits for posted main-thread
 * work and then runs mRunFaceDetection, which posts the creation of the default crop into mCrop.
 * Save renders, crops and optionally fits the region to the output size, then publishes it in
 * OUTPUT_BITMAP before finishing with RESULT_OK.
 */
package com.hp.torderio.utils.imagehandle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.CountDownLatch;

/**
 * The activity can crop specific region of interest from an image.
 * Flow:
 * - onCreate()-->startFaceDetection()-->if finish()-->onPause()-->onStop()-->onDestroy()
 * - User clicks "Save" button-->onSave()-->finish()-->onPause()-->onStop()-->onDestroy()
 * - User clicks "Discard" button-->onDiscard()-->finish()-->onPause()-->onStop()-->onDestroy()
 */
public class EditImage extends MonitoredActivity implements OnClickListener {

    /**
     * Static, so it is shared by every instance; when non-null it replaces the "data" extra as the
     * source image.
     */
    public static Bitmap INPUT_BITMAP;
    /**
     * Written only by onSave just before RESULT_OK; discarding leaves whatever value it already
     * held.
     */
    public static Bitmap OUTPUT_BITMAP;

    private EditImageView mImageView = null;
    private Button btnSave;
    private Button btnDiscard;

    private Bitmap mBitmap = null;

    private final Handler mHandler = new Handler();

    /**
     * getInt returns 0 for a missing extra, and a zero in either aspect value turns off the aspect
     * constraint in makeDefault.
     */
    private int mAspectX;
    private int mAspectY;

    // Output image size
    private int mOutputX;
    private int mOutputY;
    /**
     * When an output size is given, mScale picks scaling through Util.transform over centering
     * without scaling; mScaleUp is passed on to Util.transform.
     */
    private boolean mScale;
    private boolean mScaleUp = true;

    /**
     * Set once the first save starts, so repeated clicks cannot build the result twice.
     */
    boolean mSaving;   // Whether the "save" button is already clicked

    /**
     * Stays null until makeDefault runs on the handler, and onSave ignores clicks until then.
     */
    private HighlightView mCrop;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        buildContentView();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBitmap = (Bitmap) extras.getParcelable("data");

            // Aspect ratio to maintain
            mAspectX = extras.getInt("aspectX");
            mAspectY = extras.getInt("aspectY");

            // Output image size
            mOutputX = extras.getInt("outputX");
            mOutputY = extras.getInt("outputY");
            mScale = extras.getBoolean("scale", true);
            mScaleUp = extras.getBoolean("scaleUpIfNeeded", true);
        }

        // Overrides the extra, so a caller must set this before launching the activity if it wants
        // it used.
        if (INPUT_BITMAP != null) {
            mBitmap = INPUT_BITMAP;
        }

        // Make UI fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Needs mImageView, so buildContentView has to run first.
        startFaceDetection();
    }

    private void buildContentView() {
        // main container
        FrameLayout flContainer = new FrameLayout(this);

        // image view
        RelativeLayout rlImg = new RelativeLayout(this);
        flContainer.addView(rlImg);

        mImageView = new EditImageView(this);
        RelativeLayout.LayoutParams imgViewPara = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        mImageView.setLayoutParams(imgViewPara);
        // Semi-transparent black behind the image.
        mImageView.setBackgroundColor(0x55000000);
        rlImg.addView(mImageView);

        // buttons container
        RelativeLayout rlBtns = new RelativeLayout(this);
        RelativeLayout.LayoutParams btnsContainerPara = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // layout the container to display buttons at the bottom
        btnsContainerPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnsContainerPara.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlBtns.setLayoutParams(btnsContainerPara);
        rlBtns.setPadding(10, 0, 10, 0);
        rlImg.addView(rlBtns);

        // save button
        btnSave = new Button(this);
        RelativeLayout.LayoutParams btnSavePara = new RelativeLayout.LayoutParams(100,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnSavePara.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnSave.setLayoutParams(btnSavePara);
        btnSave.setText("Save");
        btnSave.setOnClickListener(this);
        rlBtns.addView(btnSave);

        // discard button
        btnDiscard = new Button(this);
        RelativeLayout.LayoutParams btnDiscardPara = new RelativeLayout.LayoutParams(100,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnDiscardPara.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnDiscard.setLayoutParams(btnDiscardPara);
        btnDiscard.setText("Discard");
        btnDiscard.setOnClickListener(this);
        rlBtns.addView(btnDiscard);

        // content view
        this.setContentView(flContainer);
    }

    /**
     * Reads the view's current image matrix, then posts makeDefault so the highlight is built and
     * the view redrawn on the handler's thread.
     */
    Runnable mRunFaceDetection = new Runnable() {
        Matrix mImageMatrix;

        private void makeDefault() {
            HighlightView hv = new HighlightView(mImageView);
            final int width = mBitmap.getWidth();
            final int height = mBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            // Make the default size about 4/5 of the width or height
            int cropWidth = Math.min(width, height) * 4 / 5;
            int cropHeight = cropWidth;

            // Example: a 1000x600 bitmap gives 600*4/5 = 480; with aspect 16:9 the height becomes
            // 480*9/16 = 270, and the lines below center it at x = 260, y = 165.
            if (mAspectX != 0 && mAspectY != 0) {
                if (mAspectX > mAspectY) {
                    cropHeight = cropWidth * mAspectY / mAspectX;
                } else {
                    cropWidth = cropHeight * mAspectX / mAspectY;
                }
            }

            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;

            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            // The last argument tells the highlight whether the aspect ratio is locked.
            hv.setup(mImageMatrix, imageRect, cropRect, false,
                    mAspectX != 0 && mAspectY != 0);
            mImageView.setup(hv);
            hv.setFocus(true);
            // Publishing the highlight here is what lets onSave proceed.
            mCrop = hv;
        }

        @Override
        public void run() {
            // The matrix is captured before posting, after the latch in startFaceDetection has let
            // the centering finish.
            mImageMatrix = mImageView.getImageMatrix();

            // leave main method, execute the runnable object in the queue
            mHandler.post(new Runnable() {
                public void run() {
                    makeDefault();
                    mImageView.invalidate();
                }
            });
        }
    };

    private void startFaceDetection() {
        if (isFinishing()) {
            return;
        }
        mImageView.setImageBitmapResetBase(mBitmap, false);

        Util.startBackgroundJob(this, null, "Please wait...",
                new Runnable() {
                    public void run() {
                        // The latch blocks this job until the runnable posted to mHandler has
                        // counted down, so mRunFaceDetection only runs after that posted work,
                        // including any centering.
                        final CountDownLatch latch = new CountDownLatch(1);
                        final Bitmap b = mBitmap;
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (b != mBitmap && b != null) {
                                    mImageView.setImageBitmapResetBase(b, true);
                                    mBitmap.recycle();
                                    mBitmap = b;
                                }
                                // An unzoomed view is centered in both directions before the crop
                                // is laid out.
                                if (mImageView.getScale() == 1F) {
                                    mImageView.center(true, true);
                                }
                                latch.countDown();
                            }
                        });
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            // Interruption while waiting is turned into an unchecked exception
                            // rather than continuing with a half-ready view.
                            throw new RuntimeException(e);
                        }
                        mRunFaceDetection.run();
                    }
                }, mHandler);
    }

    public void onSave(View view) {
        if (mSaving) return;
        if (mCrop == null) return;

        mSaving = true;
        // Save the cropped image
        Matrix m = new Matrix();
        // Drawing with the image matrix followed by the inverse of the base matrix renders mBitmap
        // into b1, which has the bitmap's own width and height; RGB_565 keeps no alpha.
        mImageView.getBasMatrix().invert(m);
        Bitmap b1 = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(),
                Bitmap.Config.RGB_565);
        {
            Canvas c = new Canvas(b1);
            Matrix m1 = new Matrix(mImageView.getImageMatrix());
            m1.postConcat(m);
            c.drawBitmap(mBitmap, m1, null);
        }

        // crop area of b1
        RectF r = new RectF(mCrop.getCropRect());
        // Float edges are truncated toward zero, so a fractional crop can lose up to one pixel on
        // each side.
        Rect from = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
        {   // crop b1 to b2
            int width = from.width();
            int height = from.height();
            Rect to = new Rect(0, 0, width, height);

            // b2 is exactly the crop size and receives that region of b1; b1 is then recycled and
            // replaced.
            Bitmap b2 = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565);
            Canvas c2 = new Canvas(b2);
            c2.drawBitmap(b1, from, to, null);

            // free b1 resource
            b1.recycle();
            b1 = b2;
        }

        // Fit the cropped area into the requested output size of mOutputX*mOutputY,
        // either by scaling it or by centering it.
        if (mOutputX != 0 && mOutputY != 0) {
            if (mScale) {   // zoom output to specific size
                // Util.transform may return its input, so the old bitmap is recycled only when a
                // new one came back.
                Bitmap b3 = Util.transform(new Matrix(), b1,
                        mOutputX, mOutputY, mScaleUp);

                // free b2 before setting b2=b3
                if (b1 != b3) {
                    b1.recycle();
                    b1 = b3;
                }

            } else {
                // Example: a 300x200 crop into 200x200 gives diffX = 50, diffY = 0, trimming 50
                // pixels off each side of the source rect; into 400x300 it gives -50 and -50,
                // insetting the destination so the 300x200 region sits centered. The pixels are
                // drawn from mBitmap with the crop rect as source.
                Bitmap b3 = Bitmap.createBitmap(mOutputX, mOutputY,
                        Bitmap.Config.RGB_565);
                Canvas c = new Canvas(b3);

                Rect to2 = mCrop.getCropRect();
                Rect from2 = new Rect(0, 0, mOutputX, mOutputY);
                final int diffX = (to2.width() - from2.width()) / 2;
                final int diffY = (to2.height() - from2.height()) / 2;
                // centering the original to2 position to mOutputX*mOutputY(defined by caller)
                to2.inset(Math.max(0, diffX), Math.max(0, diffY));
                from2.inset(Math.max(0, -diffX), Math.max(0, -diffY));
                c.drawBitmap(mBitmap, to2, from2, null);

                // free b2 resource
                b1.recycle();
                b1 = b3;
            }
        }

        // The result travels only through this static field; setResult carries no data intent.
        OUTPUT_BITMAP = b1;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Finishes without calling setResult or touching OUTPUT_BITMAP.
     */
    public void onDiscard(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity, since one listener serves both.
        if (v == btnSave) {
            onSave(v);
        } else if (v == btnDiscard) {
            onDiscard(v);
        }
    }
}
