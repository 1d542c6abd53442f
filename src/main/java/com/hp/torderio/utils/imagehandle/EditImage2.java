/*
 * Lets the user crop and rotate the image file at INPUT_SRC, then writes the crop to a new JPEG
 * through a bound IBitmapService and opens a preview of it. onCreate builds the views, binds the
 * service and reads the aspect, output-size and quality extras. Once the service connects,
 * initBitmap measures the file and scaleBitmap loads either the full image or a screen-sized copy
 * made by the service. startFaceDetection then shows that bitmap and, through mRunFaceDetection,
 * installs a centered default crop box as mCrop. Saving maps that box back to source-file pixels
 * for the service, and a RESULT_OK from the preview ends this activity with RESULT_OK.
 */
package com.hp.torderio.utils.imagehandle;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.ToolBarWidget;
import com.hp.torderio.lib.R;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;

public class EditImage2 extends MonitoredActivity {
    private static final String TAG = "EditImage2";

    /**
     * Path of the source image, read by the loader and the export; it is never assigned in this
     * class, so it must be set before the activity starts.
     */
    public static String INPUT_SRC;

    /**
     * Assigned a fresh temp-root JPEG path for each export, or null when the service call throws;
     * the preview is opened only when it is non-null.
     */
    public static String OUTPUT_SRC;

    /**
     * Matched in onActivityResult to pick out the preview's result.
     */
    public static int PREVIEW_REQUEST_CODE = 9999;

    public static PageSandbox pageSandbox;

    private Bitmap mBitmap;

    /**
     * Requested output size in working-bitmap pixels (mOX and mOY times scale); used as the crop
     * box's minimum size, and a zero value skips the export.
     */
    private int mOutputX;

    private int mOutputY;

    /**
     * Source file size from a bounds-only decode; both stay 0 when INPUT_SRC is empty or cannot be
     * decoded.
     */
    private int mBitmapX;

    private int mBitmapY;

    /**
     * If either aspect value is 0, makeDefault and adapt use no fixed ratio and
     * HighlightView.setup gets false as its last flag.
     */
    private int mAspectX, mAspectY;

    /**
     * Final output size in source pixels, taken from the extras; scaleBitmap may shrink it to fit
     * inside the source.
     */
    private int mOX, mOY;

    /**
     * Null until mRunFaceDetection creates the first crop box, and replaced after each rotation.
     */
    HighlightView mCrop;

    private EditImageView2 mImageView;

    boolean mSaving;

    private Button btnDiscard, btnSave;

    private ImageView btnRotate270, btnRotate90, btnAdapt;

    /**
     * Factor from source-file pixels to working-bitmap pixels; it is 1 unless scaleBitmap
     * downsampled, and the export divides the crop rectangle by it.
     */
    private float scale;

    /**
     * Total user rotation in degrees, kept by rotate at 0, 90, 180 or 270.
     */
    private int rotation;

    private final Handler mHandler = new Handler();

    /**
     * JPEG quality for the export, from the float extra times 100 (0.5 gives 50); it stays 0 when
     * there are no extras.
     */
    private int quality;

    public static final int CROP_MSG = 10;

    public static final int CROP_MSG_INTERNAL = 100;

    /**
     * Set on connect and cleared on disconnect; both scaleBitmap and the export call into it.
     */
    private IBitmapService bitmapService;

    /**
     * This is a single AsyncTask instance, so it can execute only once; a second service
     * connection does not run it again.
     */
    private AsyncTask<String, Integer, Bitmap> initBitmap = new AsyncTask<String, Integer, Bitmap>() {

        // Progress dialog shown in onPreExecute and dismissed in onPostExecute, both on the main
        // thread.
        ProgressDialog dialog;

        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(EditImage2.this, null, "请稍候...");
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            // The result argument is always null; success is judged by the mBitmap that
            // doInBackground left behind.
            if (mBitmap == null) {
                Log.e(TAG, "Cannot load bitmap, exiting.");
                Toast.makeText(EditImage2.this, "无法加载图片", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            startFaceDetection();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                // Recycles any earlier bitmap before a new one is loaded.
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }

                // Reset so that an empty path leaves the size at zero and no scaling runs.
                mBitmapX = 0;
                mBitmapY = 0;
                if (!StringUtils.isEmpty(INPUT_SRC)) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Bounds-only decode: it returns no pixels, so mBitmap is null here and only
                    // outWidth and outHeight are used.
                    opts.inJustDecodeBounds = true;
                    mBitmap = BitmapFactory.decodeFile(INPUT_SRC, opts);
                    mBitmapX = opts.outWidth;
                    mBitmapY = opts.outHeight;
                    if (mBitmapX != 0 && mBitmapY != 0) {
                        Log.d(TAG, "INPUT_BITMAP.getWidth()=" + mBitmapX + ";INPUT_BITMAP.getHeight()="
                            + mBitmapY);
                        // scaleBitmap sets scale only when it downsamples, so scale and rotation
                        // are reset first.
                        scale = 1;
                        rotation = 0;
                        scaleBitmap();
                    }
                }
                if (mBitmap != null) {
                    Log.d(TAG, "mBitmap.getWidth()=" + mBitmap.getWidth() + ";mBitmap.getHeight()="
                        + mBitmap.getHeight() + ";mOutputX=" + mOutputX + ";mOutputY=" + mOutputY
                        + ";mOX=" + mOX + ";mOY=" + mOY);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Results go through fields; exceptions are logged and leave mBitmap null, which makes
            // onPostExecute close the activity.
            return null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bitmapService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bitmapService = IBitmapService.Stub.asInterface(service);
            // Calling execute on a task that is not PENDING throws, so a reconnection does not
            // start it again.
            if (initBitmap.getStatus() == AsyncTask.Status.PENDING) {
                initBitmap.execute((String[]) null);
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        buildContentView();

        // The service is bound by its interface name within this app's own package; loading waits
        // for the connection because scaleBitmap may need the service.
        Intent intent = new Intent(IBitmapService.class.getName());
        intent.setPackage(getApplication().getPackageName());
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // onServiceConnected is delivered on the main thread after onCreate returns, so these
        // extras are read before initBitmap starts.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAspectX = extras.getInt("aspectX");
            mAspectY = extras.getInt("aspectY");
            mOX = extras.getInt("outputX");
            mOY = extras.getInt("outputY");
            quality = (int) (extras.getFloat("quality") * 100);
        }
    }

    /**
     * Fits the output size inside the source, then picks the working bitmap: the file itself, or a
     * copy shrunk by the service when the image is larger than the screen.
     */
    private void scaleBitmap() {
        if (mOX > mBitmapX || mOY > mBitmapY) {
            // Keeps the output ratio while capping one side at the source size; for output 800x600
            // and source 400x600, 1.33 > 0.67, so mOY becomes 240000/800 - 1 = 299 and mOX becomes
            // 400.
            if ((float) mOX / (float) mOY > (float) mBitmapX / (float) mBitmapY) {
                mOY = (int) ((float) (mOY * mBitmapX) / mOX) - 1;
                mOX = mBitmapX;
            } else {
                mOX = (int) ((float) (mOX * mBitmapY) / mOY) - 1;
                mOY = mBitmapY;
            }
            Log.w(TAG, "not as required output mOX=" + mOX + ";mOY=" + mOY);
        }
        // 判断是否需要预压缩
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenMax = Math.max(metrics.widthPixels, metrics.heightPixels);// 屏幕尺寸
        float inputMin = Math.min(mBitmapX, mBitmapY);// 源图像尺寸
        // Downsamples only when the screen's longest side is below the image's shortest; a
        // 1920-pixel screen and a 4000x3000 image give scale 0.64, a 2560x1920 working bitmap and
        // mOutputX = mOX * 0.64.
        if (screenMax < inputMin) {
            scale = screenMax / inputMin;
            mOutputX = (int) (mOX * scale);
            mOutputY = (int) (mOY * scale);

            // 使用变换矩阵的方式，避免原大小图片被加载到内存
            Matrix matrix = new Matrix();
            // A scale-only matrix, passed to the service as its nine values together with the full
            // source rectangle and the scaled target size.
            matrix.postScale(scale, scale);
            float[] values = new float[9];
            matrix.getValues(values);
            try {
                // The millisecond timestamp keeps each scaled copy under its own temp file name.
                String output = GlobalSandbox.sandbox().getTempRoot().getAbsolutePath()
                    + File.separator + "ts_" + System.currentTimeMillis() + ".jpg";
                bitmapService.transferBitmapFile(INPUT_SRC, output, 0, 0,
                    mBitmapX, mBitmapY,
                    values[0], values[1], values[2],
                    values[3], values[4], values[5],
                    values[6], values[7], values[8],
                    CompressFormat.JPEG.ordinal(), 100,
                    (int) (mBitmapX * scale), (int) (mBitmapY * scale));
                // Only the already shrunk copy is decoded into memory.
                mBitmap = BitmapFactory.decodeFile(output);
            } catch (RemoteException e) {
                e.printStackTrace();
                // With mBitmap null, initBitmap's onPostExecute shows an error and finishes.
                mBitmap = null;
            }
        } else {
            // No downsampling: the output size is used as is and the whole file is decoded.
            mOutputX = mOX;
            mOutputY = mOY;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            mBitmap = BitmapFactory.decodeFile(INPUT_SRC, opts);
        }

    }

    private void buildContentView() {
        RelativeLayout rlWrapper = new RelativeLayout(this);
        RelativeLayout toolbar = new RelativeLayout(this);
        // Fixed view id, so the image view can be placed below this toolbar; 0x1E62 likewise lets
        // it sit above the button bar.
        toolbar.setId(0x1E61);
        toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
            OSUtils.dip2pix(45));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbar.setLayoutParams(layoutParams);
        TextView title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setText("图片编辑");
        title.setTextSize(15);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        title.setLayoutParams(layoutParams);
        toolbar.addView(title);
        btnSave = new Button(this);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, OSUtils.dip2pix(36));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnSave.setLayoutParams(layoutParams);
        btnSave.setText("预览");
        btnSave.setTextSize(14);
        btnSave.setTextColor(Color.WHITE);
        btnSave.setBackgroundResource(R.drawable.toolbar_button);
        toolbar.addView(btnSave);
        btnDiscard = new Button(this);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, OSUtils.dip2pix(36));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnDiscard.setLayoutParams(layoutParams);
        btnDiscard.setText("取消");
        btnDiscard.setTextSize(14);
        btnDiscard.setTextColor(Color.WHITE);
        btnDiscard.setBackgroundResource(R.drawable.toolbar_button);
        toolbar.addView(btnDiscard);

        rlWrapper.addView(toolbar);

        ResolutionUtil resolution = new ResolutionUtil();

        RelativeLayout rlButtons = new RelativeLayout(this);
        rlButtons.setId(0x1E62);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, OSUtils.dip2pix(60));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlButtons.setLayoutParams(layoutParams);

        rlButtons.setPadding(10, 0, 10, 0);
        rlButtons.setBackgroundDrawable(new BitmapDrawable(ToolBarWidget.class.getResourceAsStream("toolbar_bg.png")));

        LinearLayout llLeft = new LinearLayout(this);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, OSUtils.dip2pix(48));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        llLeft.setLayoutParams(layoutParams);

        btnRotate270 = new ImageView(this);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The margin is scaled from a 640x960 design size to the current screen.
        linearLayoutParams.rightMargin = resolution.getCompatibleCoordinate(20);
        btnRotate270.setLayoutParams(linearLayoutParams);
        btnRotate270.setImageBitmap(BitmapFactory.decodeStream(this.getClass().getResourceAsStream("left.png")));
        llLeft.addView(btnRotate270);

        btnRotate90 = new ImageView(this);
        btnRotate90.setImageBitmap(BitmapFactory.decodeStream(this.getClass().getResourceAsStream("right.png")));
        llLeft.addView(btnRotate90);
        rlButtons.addView(llLeft);

        btnAdapt = new ImageView(this);
        btnAdapt.setImageBitmap(BitmapFactory.decodeStream(this.getClass().getResourceAsStream("adaptScreen.png")));
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, OSUtils.dip2pix(48));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        btnAdapt.setLayoutParams(layoutParams);
        rlButtons.addView(btnAdapt);

        mImageView = new EditImageView2(this);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, 0x1E61);
        layoutParams.addRule(RelativeLayout.ABOVE, 0x1E62);
        mImageView.setLayoutParams(layoutParams);
        mImageView.setBackgroundColor(0x55000000);
        rlWrapper.addView(mImageView);

        rlWrapper.addView(rlButtons);

        setContentView(rlWrapper);

        btnDiscard.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EditImage2.this.setResult(RESULT_CANCELED);
                EditImage2.this.finish();
            }
        });

        btnSave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        btnRotate90.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rotate(90);
            }
        });

        btnRotate270.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rotate(-90);
            }
        });
        btnAdapt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapt();
            }
        });
    }

    /**
     * Set by rotate and cleared only after the new crop box is installed, so rotate taps in
     * between are ignored.
     */
    boolean editing;

    private synchronized void rotate(int rotate) {
        if (editing) return;
        editing = true;
        // The rotated copy from Util.rotate replaces the working bitmap; rotation stays a multiple
        // of 90 because only 90 and -90 are passed in.
        mBitmap = Util.rotate(mBitmap, rotate);
        rotation = rotation + rotate;
        // Normalizes negative turns: 0 - 90 = -90, and (-90 + 360) % 360 = 270.
        rotation = (rotation + 360) % 360;
        // Rebuilds the view and a fresh default crop box for the rotated bitmap; the previous crop
        // is discarded.
        startFaceDetection();
    }

    /**
     * Resets the crop to the largest centered area with the requested aspect ratio; if either
     * aspect value is 0, the crop covers the whole image. It does nothing while the bitmap or
     * mHighlightView is not yet set, as after startFaceDetection clears it and before the job posts.
     */
    private void adapt() {
        if (mBitmap == null || mImageView.mHighlightView == null) return;
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        Rect imageRect = new Rect(0, 0, width, height);

        // Largest crop area of the requested aspect ratio that fits the image
        int cropWidth = width;
        int cropHeight = height;
        if (mAspectX != 0 && mAspectY != 0) {
            // Trims the side that is too long for the ratio; for aspect 1:1 and a 400x300 image,
            // 300 > 400 is false, so cropWidth becomes 300 and the box starts at x = 50, y = 0.
            if (mAspectX * height > mAspectY * width) {
                cropHeight = mAspectY * width / mAspectX;
            } else {
                cropWidth = mAspectX * height / mAspectY;
            }
        }

        int x = (width - cropWidth) / 2;
        int y = (height - cropHeight) / 2;

        RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
        mImageView.mHighlightView.setup(mImageView.getImageMatrix(), imageRect,
            cropRect, false, mAspectX != 0 && mAspectY != 0);
        mImageView.invalidate();
    }

    private void startFaceDetection() {
        if (isFinishing()) {
            return;
        }
        // Cleared so that adapt does nothing until mRunFaceDetection installs the new box.
        mImageView.mHighlightView = null;
        mImageView.setImageBitmapResetBase(mBitmap, true);
        // The job blocks on a latch until a runnable posted to mHandler has run, so it has to run
        // off the main thread.
        Util.startBackgroundJob(EditImage2.this, null, "请稍候...",
            new Runnable() {

                public void run() {
                    final CountDownLatch latch = new CountDownLatch(1);
                    // Snapshot of the bitmap when the job starts; if mBitmap was replaced before
                    // the posted step runs, the snapshot is shown and kept and the newer bitmap is
                    // recycled.
                    final Bitmap b = mBitmap;
                    mHandler.post(new Runnable() {

                        public void run() {
                            if (b != mBitmap && b != null) {
                                mImageView.setImageBitmapResetBase(b, true);
                                mBitmap.recycle();
                                mBitmap = b;
                            }
                            // Centers the image only while it is unzoomed.
                            if (mImageView.getScale() == 1F) {
                                mImageView.center(true, true);
                            }
                            latch.countDown();
                        }
                    });
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    // Runs after the posted step has applied the bitmap, so the image matrix that
                    // mRunFaceDetection reads matches it.
                    mRunFaceDetection.run();
                }
            }, mHandler);
    }

    private void onSaveClicked() {
        // mSaving stays true until the preview returns without RESULT_OK, or until no output was
        // written, which prevents duplicate exports from repeated taps.
        if (mSaving) return;

        // Taps before the first crop box exists are ignored.
        if (mCrop == null) {
            return;
        }

        // Set before the task starts, so a second tap is dropped while the export runs.
        mSaving = true;

        (new OutputBitmap()).execute((String[]) null);
    }

    Runnable mRunFaceDetection = new Runnable() {

        // Read in run on the background thread and used by makeDefault on the main thread.
        Matrix mImageMatrix;

        // Create the default crop HighlightView centered on the image.
        private void makeDefault() {
            HighlightView hv = new HighlightView(mImageView);
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            // Starts from a square of the shorter side, then trims it to the ratio; for aspect
            // 16:9 and a 400x300 image, 4800 > 3600, so the box is 300x168 at (50, 66).
            int cropWidth = Math.min(width, height);
            int cropHeight = cropWidth;
            if (mAspectX != 0 && mAspectY != 0) {
                if (mAspectX * height > mAspectY * width) {
                    cropHeight = cropWidth * mAspectY / mAspectX;
                } else {
                    cropWidth = cropHeight * mAspectX / mAspectY;
                }
            }

            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;

            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            hv.setup(mImageMatrix, imageRect, cropRect, false,
                mAspectX != 0 && mAspectY != 0);
            // The output size in working pixels is stored as the box's minWidth and minHeight.
            hv.minWidth = mOutputX;
            hv.minHeight = mOutputY;
            mImageView.mHighlightView = hv;
        }

        @Override
        public void run() {
            mImageMatrix = mImageView.getImageMatrix();
            // The box is built and installed on the main thread, which also owns the view.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    makeDefault();
                    mImageView.invalidate();
                    // mCrop is set and editing is cleared only here, so saving and rotating become
                    // possible once this box exists.
                    mCrop = mImageView.mHighlightView;
                    mCrop.setFocus(true);
                    editing = false;
                }
            });
        }
    };

    private boolean isOrientationChanged() {
        // True only for quarter turns: 90 / 90 = 1 is odd and 180 / 90 = 2 is even.
        return (rotation % 360 / 90) % 2 != 0;
    }

    private int getHeight() {
        // Height of the source after rotation: after a quarter turn the source width becomes the
        // height; getWidth swaps the other way.
        return isOrientationChanged() ? mBitmapX : mBitmapY;
    }

    private int getWidth() {
        return isOrientationChanged() ? mBitmapY : mBitmapX;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private class OutputBitmap extends AsyncTask<String, Intent, Bitmap> {
        ProgressDialog dialog;

        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(EditImage2.this, null, "请稍候...");
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            if (OUTPUT_SRC != null) {
                Intent intent = new Intent(EditImage2.this, ViewImage.class);
                startActivityForResult(intent, PREVIEW_REQUEST_CODE);
            } else {
                mSaving = false;
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The crop box comes back in working-bitmap pixels, with rotation applied.
            RectF rect = new RectF(mCrop.getCropRect());
            // If either output size is zero, nothing is exported and OUTPUT_SRC keeps its earlier
            // value.
            if (mOutputX != 0 && mOutputY != 0) {
                // Back to source pixels; with scale 0.64, a left edge of 128 becomes 200.
                if (scale < 1) {
                    rect.top /= scale;
                    rect.left /= scale;
                    rect.bottom /= scale;
                    rect.right /= scale;
                }
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    int rotate = rotation % 360;
                    if ((rotate %= 360) != 0) {
                        // Maps source to rotated coordinates by moving the source center to the
                        // origin, rotating, then moving to the rotated image's center; for a
                        // 400x300 source at 90°, the corner (0,0) goes to (300,0). The inverse
                        // below maps the crop back into the unrotated source.
                        matrix.preTranslate(-(mBitmapX / 2), -(mBitmapY / 2));
                        matrix.postRotate(rotate);
                        matrix.postTranslate(getWidth() / 2, getHeight() / 2);
                    }
                    Matrix inverse = new Matrix();
                    matrix.invert(inverse);
                    inverse.mapRect(rect);
                }
                // Width and height of the region in the unrotated source file.
                float w = rect.width();
                float h = rect.height();

                // 使用变换矩阵的方式，避免原大小图片被加载到内存
                Matrix matrix = new Matrix();
                // Rotates and then scales the region to exactly mOX by mOY; after a 90° or 270°
                // turn its width becomes the height, so the factors swap: a 600x400 region at 90°
                // with output 200x300 gets 200/400 and 300/600.
                matrix.postRotate(rotation);
                if (rotation == 90 || rotation == 270) {
                    matrix.postScale(mOX / h, mOY / w);
                } else {
                    matrix.postScale(mOX / w, mOY / h);
                }
                float[] values = new float[9];
                matrix.getValues(values);
                try {
                    // A new timestamped file for each export, in the sandbox temp root.
                    OUTPUT_SRC = GlobalSandbox
                        .sandbox().getTempRoot().getAbsolutePath()
                        + File.separator
                        + System.currentTimeMillis()
                        + ".jpg";
                    // The service gets the source rectangle, the nine matrix values, the JPEG
                    // format ordinal, the quality and the final size.
                    bitmapService.transferBitmapFile(INPUT_SRC, OUTPUT_SRC,
                        (int) rect.left,
                        (int) rect.top,
                        (int) w,
                        (int) h,
                        values[0], values[1], values[2],
                        values[3], values[4], values[5],
                        values[6], values[7], values[8],
                        CompressFormat.JPEG.ordinal(), quality,
                        mOX, mOY);
                } catch (RemoteException e) {
                    // A null path tells onPostExecute to skip the preview and allow saving again.
                    e.printStackTrace();
                    OUTPUT_SRC = null;
                }
            }
            // As with initBitmap, the result travels through OUTPUT_SRC rather than the return
            // value.
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK preview ends the editor; any other result, including a different request
        // code, lets the user save again.
        if (requestCode == PREVIEW_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else {
            mSaving = false;
        }
    }

}
