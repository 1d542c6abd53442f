/*
 * Shows an image model's source inside a frame layout: a path or URL string, a LuaImage or a
 * Bitmap, with strings ending in ".gif" shown through an animated GifView instead of the
 * ImageView. reloadSRC picks the loading route by source type and may load a placeholder first.
 * Each decoded bitmap goes through reloadImage into updateImageFrame, which scales it to the
 * current frame and sets it on the ImageView. The isload flag, reset at each reload, stops a late
 * placeholder from replacing the real image. onReload reloads only when src or scale differ from
 * stableModel.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ant.liao.GifView;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.model.ImageModel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.view.EOSLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ImageWidget extends AbstractUIWidget<ImageModel> implements ImageWidgetDelegate {

	protected static final String TAG = ImageWidget.class.getSimpleName();

	/**
	 * Set when onDraw finds the bitmap recycled and starts a reload, and cleared by
	 * updateImageFrame once a bitmap is applied, so repeated draws start at most one reload.
	 */
	public boolean isReLoading = false;

	FrameLayout content;

	FrameLayout.LayoutParams layoutparams;

	private ImageView imageView;
	/**
	 * Unscaled bitmap last passed to reloadImage; updateImageFrame rescales from it on every frame
	 * change.
	 */
	private Bitmap originalImage;

	private GifView gifView;

	/**
	 * False at the start of each reloadSRC and set true once the real source delivers; placeholder
	 * callbacks check it before drawing.
	 */
	boolean isload;

	public ImageWidget(ImageModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		EOSLayout eosLayout = new EOSLayout(context);
		content = eosLayout;
		// Clickability follows touchDisabled only when the model explicitly carries it; otherwise
		// the content never takes clicks.
		if (model.isHasTouchDisabled()) {
			content.setClickable(!model.isTouchDisabled());
		} else
			content.setClickable(false);
		imageView = new ImageView(context) {

			@Override
			public void setImageBitmap(Bitmap bm) {
				super.setImageBitmap(bm);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				// the bitmap was recycled elsewhere: clear it and reload the source once
				if (originalImage != null && originalImage.isRecycled()) {
					super.setImageBitmap(null);
					if (isReLoading)
						return;
					// Dropping the reference keeps getImage from returning the recycled bitmap
					// while the reload is pending.
					originalImage = null;
					isReLoading = true;
					reloadSRC();
				} else
					super.onDraw(canvas);
			}
		};
		layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		content.addView(imageView, layoutparams);
		// Runs only after imageView is attached, because reloadSRC clears imageView and re-adds it
		// to content.
		reloadSRC();
	}

	@Override
	public View innerView() {
		return this.content;
	}

	@Override
	public void onDestroy() {
		try {
			if (gifView != null) {
				ViewGroup parent = (ViewGroup) gifView.getParent();
				if (parent != null) {
					gifView.showCover();
					parent.removeView(gifView);
					gifView = null;
				}
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		if (imageView != null) {
			imageView.setImageBitmap(null);
			imageView.setBackgroundResource(0);
		}
		if (model.getSrc() instanceof LuaImage) {
			LuaImage lImg = (LuaImage) model.getSrc();
			// Only a LuaImage bitmap with a null path is recycled, the same case reloadSRC
			// displays directly without a loader.
			if (lImg.path == null && lImg.bit != null && !lImg.bit.isRecycled()) {
				lImg.bit.recycle();
			}
		}
		this.originalImage = null;
		super.onDestroy();
	}

	/**
	 * gifView must already exist; if opening the file fails, the views are left as they were
	 * because the exception skips the swap.
	 */
	private void loadGif(File data) {

		InputStream is = null;
		try {
			is = new FileInputStream(data);
			gifView.setGifImage(is);
			content.removeAllViews();
			content.addView(gifView, layoutparams);
			if (rect != null)
				gifView.setShowDimension((int) rect.width, (int) rect.height);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		Log.d("imagewidget", "------------->load gif");
	}

	/**
	 * A String, LuaImage or Bitmap source is handled, and any other type leaves the view blank
	 * since the old bitmap is cleared first.
	 */
	private void reloadSRC() {
		isload = false;
		Object obj = model.getSrc();

		if (obj == null) {
			return;
		}

		imageView.setImageBitmap(null);

		if (obj instanceof String) {
			String file = (String) obj;
			// An empty path removes every child, so nothing is shown until the next reload.
			if (StringUtils.isEmpty(file)) {
				content.removeAllViews();
				return;
			}
			if (StringUtils.endsWithIgnoreCase(file, ".gif")) {
				gifView = new GifView(imageView.getContext());
				// URLs are downloaded into the app's imageCache file, and loadGif is posted to the
				// UI thread because it changes views.
				if (file.startsWith("http")) {
					ImageLoader.loadFile(file, pageSandbox.getAppSandbox().getDataFile("imageCache"), new ImageLoader.FileCallBack() {

						@Override
						public void onLoaded(final File data) {
							CAPManager.runOnUiThread(new Runnable() {

								@Override
								public void run() {

									loadGif(data);
								}
							});

						}
					}, pageSandbox.getGlobalSandbox());
				} else {
					final File data = pageSandbox.resolveFile(file);
					loadGif(data);
				}
			} else {
				content.removeAllViews();
				content.addView(imageView, layoutparams);

				// The placeholder loads only when it resolves to a file and the main image is not
				// already loaded, per isloadImage.
				if (pageSandbox.resolveFile(model.getPlaceholder()) != null && !pageSandbox.getAppSandbox().isloadImage(file))
					pageSandbox.getAppSandbox().loadImage(model.getPlaceholder(), new DrawableLoadListener() {

						@Override
						public void onSucceed(RealtimeDrawable drawable) {
							if (isload)
								return;
							// Ignores a result for a placeholder path that has since changed.
							if (model.getPlaceholder().equals(drawable.getCurrentLoadPath())) {
								reloadImage(drawable.getBitmap());
							}
						}

						@Override
						public void onFailed() {

						}
					});

				pageSandbox.getAppSandbox().loadImage(file, new DrawableLoadListener() {

					@Override
					public void onSucceed(RealtimeDrawable drawable) {
						// A result for an older src is dropped: if src changes from a.png to b.png
						// before a.png finishes, a.png's callback fails this check.
						if (model.getSrc() != null && model.getSrc().equals(drawable.getCurrentLoadPath())) {
							isload = true;
							reloadImage(drawable.getBitmap());
						}
					}

					@Override
					public void onFailed() {

					}
				});

			}

		} else if (obj instanceof LuaImage) {
			if (pageSandbox.resolveFile(model.getPlaceholder()) != null)
				pageSandbox.getAppSandbox().loadImage(model.getPlaceholder(), new DrawableLoadListener() {

					@Override
					public void onSucceed(RealtimeDrawable drawable) {
						if (isload)
							return;
						reloadImage(drawable.getBitmap());
					}

					@Override
					public void onFailed() {

					}
				});
			LuaImage lImg = (LuaImage) obj;
			// An in-memory bitmap with no path is shown at once, before any placeholder callback
			// can arrive.
			if (lImg.path == null && lImg.bit != null && !lImg.bit.isRecycled()) {
				isload = true;
				reloadImage(lImg.getImage());
			} else
				AppSandbox.loadImage(lImg, new DrawableLoadListener() {

					@Override
					public void onSucceed(RealtimeDrawable drawable) {
						isload = true;
						reloadImage(drawable.getBitmap());
					}

					@Override
					public void onFailed() {

					}
				}, pageSandbox.getGlobalSandbox());
		} else if (obj instanceof Bitmap && obj != null) {
			Bitmap bitmap = (Bitmap) obj;
			if (!bitmap.isRecycled())
				reloadImage(bitmap);
		}
	}

	@Override
	public void onReload() {
		boolean dirty = false;
		// The reference test is a quick path; ObjectUtils.equals handles nulls. Only changed
		// fields are copied into stableModel.
		if (stableModel.src != model.src && !ObjectUtils.equals(stableModel.src, model.src)) {
			stableModel.src = model.src;
			dirty = true;
		}
		if (stableModel.scale != model.scale && !ObjectUtils.equals(stableModel.scale, model.scale)) {
			stableModel.scale = model.scale;
			dirty = true;
		}
		if (dirty) {
			reloadSRC();
		}
	}

	@Override
	public Bitmap getImage() {

		return originalImage;
	}

	@Override
	public LuaImage _LUA_getImage() {
		if (originalImage == null)
			return null;
		return LuaImage.create(originalImage);
	}

	private void reloadImage(Bitmap bitmap) {
		this.originalImage = bitmap;
		updateImageFrame();
	}

	@Override
	protected void applyViewFrame(View view, ERect rect) {
		super.applyViewFrame(view, rect);
		updateImageFrame();

		Object src = model.getSrc();
		if (gifView != null && src != null && StringUtils.endsWithIgnoreCase(src.toString(), ".gif")) {
			gifView.setShowDimension((int) rect.width, (int) rect.height);
		}
	}

	/**
	 * Does nothing until a bitmap, a rect, the sandboxes and the view all exist and the widget is
	 * not destroyed, so whichever of reloadImage or applyViewFrame runs last does the drawing.
	 */
	private void updateImageFrame() {
		ERect currentRect = getCurrentRect();
		if (originalImage != null && currentRect != null && pageSandbox != null && pageSandbox.getAppSandbox() != null
				&& imageView != null && !isDestory()) {
			isReLoading = false;
			// Scaling uses the model's scale mode, the frame size in pixels and the app sandbox
			// scale factor.
			final Drawable drawable = BitmapUtils.scaleImageWidget(originalImage, null, model.getScale(),
					(int) currentRect.width, (int) currentRect.height, pageSandbox.getAppSandbox().scale);
			if (!Float.isNaN(model.getAlpha())) {
				drawable.setAlpha(ColorUtils.toNativeAlpha(model.getAlpha()));
			}
			if (CAPManager.isMainThread()) {
				imageView.setImageDrawable(drawable);
			} else {
				imageView.post(new Runnable() {

					@Override
					public void run() {
						imageView.setImageDrawable(drawable);
					}
				});
			}
			// Drawables without gravity are pinned to top-left.
			int gravity = Gravity.LEFT | Gravity.TOP;
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bit = (BitmapDrawable) drawable;
				gravity = bit.getGravity();
				if (gravity == Gravity.NO_GRAVITY) {
					gravity = Gravity.LEFT | Gravity.TOP;
					bit.setGravity(gravity);
				}
			}
			// FILL stretches the image. Otherwise, with a 200x100 frame, a 120x80 bitmap and
			// top-left gravity, the value named left (80) becomes right padding and bottom is 20,
			// leaving a 120x80 area at top-left.
			if ((gravity & Gravity.FILL) > 0) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				int bottom = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? Math.max(0, (int) currentRect.height
						- originalImage.getHeight()) : 0;
				int left = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? Math
						.max(0, (int) currentRect.width - originalImage.getWidth()) : 0;
				imageView.setPadding(0, 0, left, bottom);
			}
		}
	}

	@Override
	@UIThread
	public void setSrc(Object src) {
		// The model changes before reload so the reload sees the new source.
		model.setSrc(src);
		this.reload();
	}

	@Override
	@UIThread
	public void setScale(String scale) {
		model.setScale(scale);
		this.reload();
	}

	@Override
	public void release() {

	}

	@Override
	public String getImageBase64String() {
		Bitmap bitmap = getImage();
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			return new String(Base64.encodeBase64(baos.toByteArray()));
		}

		return null;
	}

	@Override
	@UIThread
	public void setData(Object obj) {
		// Any other type leaves src as it was but still reloads.
		if (obj instanceof String) {
			model.setSrc((String) obj);
		} else if (obj instanceof LuaImage) {
			model.setSrc(obj);
		}
		this.reload();
	}

	@Override
	public void setImage(LuaImage image) {
		// Decodes on the calling thread without touching the model's src, so a later reloadSRC
		// restores the model's image. A missing or non-regular file is ignored, and an
		// out-of-memory failure is logged.
		File src = image.getImageFile();
		if (!(src == null || !src.exists() || !src.isFile())) {
			try {
				reloadImage(BitmapFactory.decodeFile(src.getAbsolutePath()));
			} catch (OutOfMemoryError e) {
				Log.e(TAG, e.getLocalizedMessage() + " - Unable to load image from: " + src);
			}
		}
	}

	@Override
	public Object getSrc() {
		return model.getSrc();
	}

	@Override
	public String getScale() {
		return model.getScale();
	}

	@Override
	public String getPlaceholder() {
		return model.getPlaceholder();
	}

	/**
	 * Only updates the model; the placeholder is used at the next reloadSRC.
	 */
	public void setPlaceholder(String placeholder) {
		model.setPlaceholder(placeholder);
	}

}
