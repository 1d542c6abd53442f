/*
 * Runs a camera screen that shows a live preview, can overlay a mask image, and saves one photo to
 * a file before returning RESULT_OK. onCreate reads the intent extras, sizes the preview frame and
 * picks a back-facing camera, and onResume or surfaceCreated opens it. surfaceCreated then picks
 * the preview and picture sizes and the format and starts the preview, while surfaceChanged and
 * the switch button re-lay the SurfaceView so the preview fills the frame without distortion. The
 * shutter button calls takePicture, and pictureCallback scales, rotates and writes the image, then
 * finishes. The fields camera, shutter and firstChangeLayout are shared by these callbacks, and
 * finish releases the camera.
 */
package com.torderio.china.eshowcase.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.torderio.china.eshowcase.phone.util.SystemUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the SurfaceHolder callback, so the surface lifecycle decides when the camera is
 * configured and released.
 */
public class MyCameraActivity extends Activity implements
		SurfaceHolder.Callback {

	/**
	 * Null whenever no camera is held: finish, surfaceDestroyed and a camera switch all release it
	 * and null it, and onResume or surfaceCreated reopen it.
	 */
	private Camera camera;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private ImageButton cancelBtn, shutterBtn, changeBtn, reshutterBtn, okBtn;
	private ImageView maskImageView;

	/**
	 * Index passed to Camera.open and getCameraInfo; onCreate sets it to the last back-facing
	 * camera found, and the switch button cycles it.
	 */
	private int cameraId = 0;

	private int numberOfCameras;
	private boolean isTablet = false;
	/**
	 * True from takePicture until the picture is handled, so a second capture is refused and
	 * updateSurfaceView does nothing meanwhile.
	 */
	private boolean shutter = false;
	/**
	 * Parity counter: each surfaceChanged adds one and updateSurfaceView only re-lays the surface
	 * when the value is odd.
	 */
	private int firstChangeLayout = 0;
	/**
	 * When false, the preview frame is shortened by the height of the button row.
	 */
	private boolean fullScreen = false;

	private static String TAG = "MyCameraActivity";
	/**
	 * tempPath is the output file, and its extension (".png" or anything else) picks both the
	 * camera picture format and the compression format.
	 */
	private String maskImagePath, tempPath;
	private ToneGenerator tone;
	private List<Size> mSupportedPreviewSizes;
	private List<Size> mSupportedPictureSizes;

	private int FOCUS_WIDTH = 100;
	private int FOCUS_HEIGHT = 100;
	private List<Area> focusAreas = new ArrayList<Area>();
	private DisplayMetrics dm = new DisplayMetrics();
	private ScaleGestureDetector mScaleGestureDetector = null;
	ScaleGestureListener scaleGestureListener = null;

	/**
	 * Holds the target frame size in pixels, which getOptimalSize and updateSurfaceView use in
	 * place of the surface's own size.
	 */
	ViewGroup.LayoutParams surfaceViewLayout = null;
	private Size bestPreviewSize, bestPictureSize;
	private String focusMode;
	private FocusRect focusRect;

	/**
	 * Draws an unfilled rectangle outline with corners (left, top) and (left + width, top +
	 * height) in the given colour.
	 */
	class FocusRect extends View {
		private int mcolorfill;
		private Paint mpaint = new Paint();
		private int mleft, mtop, mwidth, mheight;

		public FocusRect(Context context, int left, int top, int width,
				int height, int colorfill) {
			super(context);

			mcolorfill = colorfill;
			mleft = left;
			mtop = top;
			mwidth = width;
			mheight = height;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mpaint.setColor(mcolorfill);
			mpaint.setStyle(Style.FILL);
			mpaint.setStrokeWidth(1);
			// draw lines
			canvas.drawLine(mleft, mtop, mleft + mwidth, mtop, mpaint);
			canvas.drawLine(mleft + mwidth, mtop, mleft + mwidth, mtop
					+ mheight, mpaint);
			canvas.drawLine(mleft, mtop, mleft, mtop + mheight, mpaint);
			canvas.drawLine(mleft, mtop + mheight, mleft + mwidth, mtop
					+ mheight, mpaint);

			super.onDraw(canvas);
		}
	}

	/**
	 * Zoom is changed only in onScaleBegin, one step per recognised pinch, measured against the
	 * span kept in oldDist.
	 */
	class ScaleGestureListener implements OnScaleGestureListener {
		/**
		 * Span at the last zoom change; 0 means no baseline yet, and onTouchEvent resets it when a
		 * finger lifts.
		 */
		public float oldDist = 0.0F;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Log.d(TAG, "onScale:" + detector.getCurrentSpan());
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.d(TAG, "onScaleBegin:" + detector.getCurrentSpan());
			// The first recognised pinch only records a baseline, and a later one compares against
			// it.
			if (oldDist == 0) {
				oldDist = detector.getCurrentSpan();
			} else {
				float dist = detector.getCurrentSpan() - oldDist;
				// Each 30 pixels of span change is one zoom step; for example a span growing from
				// 200 to 290 gives 90/30 = 3 steps, and the cast truncates toward zero, so a
				// change of 20 gives none.
				int scale = (int) (dist / 30.0F);
				if (dist > 0) {
					Parameters parameters = camera.getParameters();
					// Zooming in is capped at getMaxZoom.
					if (parameters.getZoom() + scale < parameters.getMaxZoom()) {
						parameters.setZoom(parameters.getZoom() + scale);
					} else {
						parameters.setZoom(parameters.getMaxZoom());
					}
					camera.setParameters(parameters);
				} else {
					Parameters parameters = camera.getParameters();
					// Zooming out stops at zoom level 1.
					if (parameters.getZoom() + scale > 1) {
						parameters.setZoom(parameters.getZoom() + scale);
					} else {
						parameters.setZoom(1);
					}
					camera.setParameters(parameters);
				}
				oldDist = detector.getCurrentSpan();
			}
			// Returning false makes the detector ignore the rest of this gesture, so another pinch
			// must start before zoom moves again.
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.d(TAG, "onScaleEnd:" + detector.getCurrentSpan());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ----------------hide actionbar---------------
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// --------Keep screen bright and full screen-----
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Every extra is optional.
		if (getIntent().getExtras() != null) {
			maskImagePath = getIntent().getExtras().getString("maskImagePath");
			tempPath = getIntent().getExtras().getString("tempPath");
			if (getIntent().getExtras().containsKey("fullScreen")) {
				fullScreen = getIntent().getExtras().getBoolean("fullScreen");
			}
		}
		// Without a tempPath, the photo goes to a fixed JPEG file in the external storage root.
		if (tempPath == null) {
			tempPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + "laz.jpg";
		}

		setContentView(R.layout.my_camera);

		isTablet = SystemUtil.isTablet(this);
		Log.d(TAG, "isTablet:" + isTablet);
		cancelBtn = (ImageButton) findViewById(R.id.camera_cancel_btn);
		shutterBtn = (ImageButton) findViewById(R.id.camera_shutter_btn);
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		changeBtn = (ImageButton) findViewById(R.id.camera_change_btn);
		reshutterBtn = (ImageButton) findViewById(R.id.camera_reshutter_btn);
		okBtn = (ImageButton) findViewById(R.id.camera_ok_btn);

		surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
		// Views are not laid out yet in onCreate, so the OK button is measured unconstrained to
		// learn its natural height.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		okBtn.measure(w, h);
		int height = okBtn.getMeasuredHeight();
		// For example, a 1920-pixel-high screen with a 160-pixel button leaves a 1760-pixel-high
		// preview frame.
		if (!fullScreen) {
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_surface_layout);
			surfaceViewLayout = frameLayout.getLayoutParams();
			surfaceViewLayout.height = dm.heightPixels - height;
			surfaceViewLayout.width = dm.widthPixels;
			frameLayout.setLayoutParams(surfaceViewLayout);
		} else {
			// In full-screen mode the frame layout is left alone; these params only carry the
			// screen size for sizing and layout maths.
			surfaceViewLayout = new ViewGroup.LayoutParams(dm.widthPixels,
					dm.heightPixels);
		}
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		scaleGestureListener = new ScaleGestureListener();
		mScaleGestureDetector = new ScaleGestureDetector(this,
				scaleGestureListener);

		numberOfCameras = Camera.getNumberOfCameras();
		CameraInfo cameraInfo = new CameraInfo();
		// The loop does not stop at the first match, so the highest back-facing index wins; with
		// none, index 0 is kept.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
			}
		}

		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Returns to capture mode: restores the capture buttons, hides the accept buttons and
		// restarts the preview.
		reshutterBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shutter = false;
				cancelBtn.setVisibility(View.VISIBLE);
				changeBtn.setVisibility(View.VISIBLE);
				shutterBtn.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				reshutterBtn.setVisibility(View.GONE);
				camera.startPreview();
			}
		});

		changeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shutter = false;

				// With one camera there is nothing to switch to, so a dialog is shown instead.
				if (numberOfCameras == 1) {
					Builder builder = new Builder(MyCameraActivity.this);
					builder.setMessage("没有其它的摄像头").setNeutralButton("确定", null);
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// The held camera is stopped and released before the next one is opened, and
					// the callback is removed while it is replaced.
					if (camera != null) {
						surfaceHolder
								.removeCallback(MyCameraActivity.this);
						camera.stopPreview();
						camera.release();
						camera = null;
					}
					// Re-registers this activity so later surface events reach it again.
					surfaceHolder = surfaceView.getHolder();
					surfaceHolder.addCallback(MyCameraActivity.this);
					surfaceHolder
							.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					// Wraps around: with two cameras the index goes 0, 1, 0.
					cameraId = cameraId + 1;
					cameraId = (cameraId < numberOfCameras) ? cameraId : 0;

					if (camera == null) {
						camera = Camera.open(cameraId);
						focusMode = camera.getParameters().getFocusMode();
						Log.d(TAG, "focusMode:" + focusMode);
					}
					try {
						camera.setDisplayOrientation(getPreviewDegree(MyCameraActivity.this));
						camera.setPreviewDisplay(surfaceHolder);
						
						// Same size and format setup as surfaceCreated, repeated because the new
						// camera may support different sizes.
						mSupportedPreviewSizes = camera.getParameters()
								.getSupportedPreviewSizes();
						mSupportedPictureSizes = camera.getParameters()
								.getSupportedPictureSizes();
						bestPreviewSize = getOptimalSize(mSupportedPreviewSizes,
								surfaceViewLayout.width, surfaceViewLayout.height);
						bestPictureSize = getOptimalSize(mSupportedPictureSizes,
								surfaceViewLayout.width, surfaceViewLayout.height);

						Parameters parameters = camera.getParameters();
						parameters.setPreviewSize(bestPreviewSize.width,
								bestPreviewSize.height);
						parameters.setPictureSize(bestPictureSize.width,
								bestPictureSize.height);
						if (tempPath.endsWith(".png")) {
							parameters
									.setPictureFormat(ImageFormat.RGB_565);
						} else {
							parameters.setPictureFormat(ImageFormat.JPEG);
						}
						camera.setParameters(parameters);
						camera.startPreview();

						// Setting 1 makes the next updateSurfaceView call pass the odd check and
						// lay the surface out for the new preview size.
						firstChangeLayout = 1;
						updateSurfaceView(surfaceViewLayout.width,
								surfaceViewLayout.height);

					} catch (IOException e) {
						Log.e(TAG, "surfaceCreated error!", e);
						e.printStackTrace();
					}
				}
			}
		});

		shutterBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "shutterBtn");
				// Guards against a second takePicture while one capture is still pending.
				if (!shutter) {
					shutter = true;
					camera.takePicture(shutterCallback, null, pictureCallback);
				}
			}
		});

		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mask overlay is removed before the activity returns.
				if (maskImageView != null) {
					((FrameLayout) findViewById(R.id.camera_surface_layout))
							.removeView(maskImageView);
				}
				shutter = false;
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Looked up again because surfaceDestroyed sets surfaceView to null.
		surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
		if (camera == null) {
			camera = Camera.open(cameraId);
		}
	}

	@Override
	public void finish() {
		// The camera is released before finishing, and the surface is hidden.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			surfaceView.setVisibility(View.GONE);
		}
		super.finish();
	}

	private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (shutter) {
			}
		}
	};
	/**
	 * Plays a beep when the shutter fires; the ToneGenerator is made on first use and reused
	 * afterwards.
	 */
	private ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
			if (tone == null) {
				tone = new ToneGenerator(
						AudioManager.STREAM_MUSIC, 100);
			}
			tone.startTone(ToneGenerator.TONE_PROP_BEEP2);
		}
	};
	/**
	 * Decodes the captured bytes, shrinks and rotates the bitmap, and writes it to tempPath. The
	 * result and finish calls come after the try block, so they run whether or not the save
	 * succeeded.
	 */
	private PictureCallback pictureCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);

				File file = new File(tempPath);
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));

				int quality = 100;
				// scale large pictures down to a width of 1000 pixels
				if (bitmap.getByteCount() > 1024 * 200) {
					int width = 1000;
					int height = bitmap.getHeight() * width / bitmap
							.getWidth();
					Bitmap b = Bitmap.createScaledBitmap(bitmap, width,
							height, true);
					// The full-size bitmap is freed at once, since only the scaled copy is used.
					bitmap.recycle();
					bitmap = b;
				}

				bitmap = rotateBitmap(bitmap);
				if (tempPath.endsWith(".png")) {
					// The PNG encoder ignores the quality value, so it only affects JPEG output.
					bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
				}
				bos.flush();
				bos.close();
				bitmap.recycle();
			} catch (Exception e) {
				Log.e(TAG, "onPictureTaken error", e);
				e.printStackTrace();
			}
			if (maskImageView != null) {
				((FrameLayout) findViewById(R.id.camera_surface_layout))
						.removeView(maskImageView);
			}
			shutter = false;
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		// Normally onResume has already opened the camera; this opens it only if it has not.
		if (camera == null) {
			camera = Camera.open(cameraId);
			focusMode = camera.getParameters().getFocusMode();
			Log.d(TAG, "focusMode:" + focusMode);
		}
		try {
			camera.setDisplayOrientation(getPreviewDegree(MyCameraActivity.this));
			camera.setPreviewDisplay(holder);

			mSupportedPreviewSizes = camera.getParameters()
					.getSupportedPreviewSizes();
			mSupportedPictureSizes = camera.getParameters()
					.getSupportedPictureSizes();
			bestPreviewSize = getOptimalSize(mSupportedPreviewSizes,
					surfaceViewLayout.width, surfaceViewLayout.height);
			bestPictureSize = getOptimalSize(mSupportedPictureSizes,
					surfaceViewLayout.width, surfaceViewLayout.height);

			Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(bestPreviewSize.width,
					bestPreviewSize.height);
			parameters.setPictureSize(bestPictureSize.width,
					bestPictureSize.height);
			// A ".png" target requests RGB_565 frames, and anything else requests JPEG.
			if (tempPath.endsWith(".png")) {
				parameters.setPictureFormat(ImageFormat.RGB_565);
			} else {
				parameters.setPictureFormat(ImageFormat.JPEG);
			}
			camera.setParameters(parameters);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "surfaceCreated error!", e);
			e.printStackTrace();
		}
		// The mask is added after the preview starts, sized from the surface's current dimensions.
		if (maskImagePath != null) {
			night(surfaceView.getHeight(), surfaceView.getWidth());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// onResume reopens the camera after this release.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
		}
		camera = null;
		surfaceView = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The reported width and height are not used; the layout always follows the frame size in
		// surfaceViewLayout.
		firstChangeLayout += 1;
		Log.d(TAG, firstChangeLayout + "surfaceChanged width:" + width
				+ " height:" + height + " previewWidth:"
				+ bestPreviewSize.height + " previewHeight:"
				+ bestPreviewSize.width);
		updateSurfaceView(surfaceViewLayout.width, surfaceViewLayout.height);
	}

	/**
	 * Lays out the surface to fill the frame, centred, with one side spilling past the frame edge
	 * so the preview keeps its aspect ratio. Camera sizes are landscape, so the width and height
	 * are swapped to match a portrait frame.
	 */
	private void updateSurfaceView(int width, int height) {
		if (!shutter && camera != null) {
			int previewWidth = width;
			int previewHeight = height;
			if (bestPreviewSize != null) {
				previewWidth = bestPreviewSize.height;
				previewHeight = bestPreviewSize.width;
			}
			if (firstChangeLayout % 2 == 1) {
				int left, top, right, buttom;

				// Cross-multiplying compares the aspect ratios without division. For a 1080x1760
				// frame and a 1920x1080 preview (1080 wide and 1920 high after the swap),
				// 1080*1760 < 1080*1920, so the else branch gives a height of 1920 with top -80
				// and bottom 1840.
				if (previewWidth * height > width * previewHeight) {
					int scaledChildWidth = previewWidth * height
							/ previewHeight;
					left = (width - scaledChildWidth) / 2;
					top = 0;
					right = (width + scaledChildWidth) / 2;
					buttom = height;
					Log.d(TAG, "left:" + left + " top:" + top + " right:"
							+ right + " buttom:" + buttom);
					surfaceView.layout(left, top, right, buttom);
				} else {
					int scaledChildHeight = previewHeight * width
							/ previewWidth;
					left = 0;
					top = (height - scaledChildHeight) / 2;
					right = width;
					buttom = (height + scaledChildHeight) / 2;
					Log.d(TAG, "left:" + left + " top:" + top + " right:"
							+ right + " buttom:" + buttom);
					surfaceView.layout(left, top, right, buttom);
				}

				// The preview is restarted on the newly laid-out surface, then autofocus runs.
				camera.stopPreview();
				camera.startPreview();
				camera.autoFocus(autoFocusCallback);
			}
		}
	}

	/**
	 * Picks a supported size whose height/width ratio is within 0.1 of w/h, preferring the height
	 * closest to h. For w=1080 and h=1760 (ratio 0.614), 1920x1080 and 1280x720 (both 0.5625) pass
	 * and 640x480 (0.75) fails; 1080 is nearer 1760 than 720, so 1920x1080 wins.
	 */
	private Size getOptimalSize(List<Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = ((double) w) / h;
		if (sizes == null)
			return null;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = h;
		// 由于原点在左上方,当width>height时，用height来对应面板的width
		for (Size size : sizes) {
			// Sizes less than 240 pixels high are never chosen.
			if (size.height >= 240) {
				Log.d(TAG, "match:" + size.width + "---->" + size.height);
				double ratio = ((double) size.height) / size.width;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
					continue;
				// The strict comparison keeps the earlier list entry on ties.
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		// Cannot find the one match the aspect ratio, ignore the
		// requirement
		if (optimalSize == null) {
			// The fallback ignores the aspect ratio; if every size is under 240 pixels high, the
			// result is still null.
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (size.height >= 240) {
					if (Math.abs(size.height - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Maps the sensor orientation to a matrix rotation; -270 equals a clockwise 90, so the image
	 * turns by the sensor angle, and any other value leaves it unrotated.
	 */
	private Bitmap rotateBitmap(Bitmap bm) {
		int degree = 0;
		switch (getOrientionOfCamera(cameraId)) {
		case 0:
			degree = 0;
			break;
		case 90:
			degree = -270;
			break;
		case 180:
			degree = -180;
			break;
		case 270:
			degree = -90;
			break;
		}
		return rotateBitmapByDegree(bm, degree);
	}

	private int getOrientionOfCamera(int camera_id) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(camera_id, info);
		int oriention = info.orientation;
		Log.v(TAG, "orientionOfCamera" + camera_id + ":" + oriention);
		return oriention;
	}

	private Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		Bitmap returnBm = null;

		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Camera index 1 is also mirrored horizontally.
		if (cameraId == 1) {
			matrix.postScale(-1, 1);
		}
		// If memory runs out, the original bitmap is returned unrotated.
		try {
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		if (returnBm == null) {
			returnBm = bm;
		}
		// createBitmap can return the source itself when nothing changes, so the input is recycled
		// only when a new bitmap was made.
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}

	private int getPreviewDegree(Activity activity) {
		// 获得手机的方向
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degree = 0;
		// 根据手机的方向计算相机预览画面应该选择的角度
		switch (rotation) {
		// For example, a device held upright (ROTATION_0) gets a 90-degree preview, and one turned
		// to ROTATION_90 gets 0.
		case Surface.ROTATION_0:
			degree = 90;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_180:
			degree = 270;
			break;
		case Surface.ROTATION_270:
			degree = 180;
			break;
		}
		return degree;
	}

	/**
	 * Adds the mask image centred over the preview at 66% of the given size; for example,
	 * 1080x1760 gives 712x1161. The view is kept in maskImageView so the OK button and the picture
	 * callback can remove it.
	 */
	private void night(int height, int width) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;

		lp.width = (int) (width * 0.66);
		lp.height = (int) (height * 0.66);
		maskImageView = new ImageView(this);
		Bitmap bm = BitmapFactory.decodeFile(maskImagePath);
		maskImageView.setImageBitmap(bm);
		((FrameLayout) findViewById(R.id.camera_surface_layout)).addView(
				maskImageView, lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestureDetector.onTouchEvent(event);
		// Lifting any finger clears the pinch baseline, so the next pinch starts fresh.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			scaleGestureListener.oldDist = 0.0F;
		}
		return super.onTouchEvent(event);
	}
}
