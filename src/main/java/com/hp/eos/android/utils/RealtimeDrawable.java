/*
 * A Drawable that paints one image, held either as an in-memory bitmap or as a file that is
 * decoded on demand through an LRU cache shared per sandbox. Its data (bitmap, file, size, decode
 * options, paint, gravity and tile modes) lives in an inner ConstantState, and drawables made by
 * newDrawable share that same state object. draw() gets pixels from getBitmap, rebuilds a
 * BitmapShader when the tile modes have changed, then either draws the bitmap into a
 * gravity-placed rectangle or fills the bounds with the shader. Bounds and gravity changes only
 * raise a flag, so placement is recomputed lazily on the next draw.
 */
package com.hp.eos.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.hp.eos.android.cache.BitmapLruCache;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class RealtimeDrawable extends Drawable {
	/**
	 * Shared decode options for file loads without per-image options; purgeable and
	 * input-shareable let the system reclaim the decoded pixel memory.
	 */
	public static final BitmapFactory.Options options = new BitmapFactory.Options();
	static {
		options.inPurgeable = true;
		options.inInputShareable = true;
	}
	private static final int DEFAULT_PAINT_FLAGS = (Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/**
	 * Static map from a sandbox's hashCode to its cache, so every drawable for the same sandbox
	 * reuses one cache.
	 */
	public final static HashMap<Integer, BitmapLruCache> bitmpaCaches = new HashMap<Integer, BitmapLruCache>();
	private BitmapLruCache bitmapCache;
	private Rect mDstRect = new Rect();
	/**
	 * Raised by onBoundsChange and by setGravity; draw clears it after it recomputes mDstRect.
	 */
	private boolean mApplyGravity;  
	private RealtimeState mState;
	GlobalSandbox globalSandbox;
	private String currentLoadPath;

	public RealtimeDrawable(LuaImage luaImage, GlobalSandbox globalSandbox) {
		mState = new RealtimeState(luaImage);
		this.globalSandbox = globalSandbox;
		initBitmapCache(globalSandbox);
	};

	public RealtimeDrawable(Bitmap bitmap, GlobalSandbox globalSandbox) {
		if (bitmap != null) {
			mState = new RealtimeState(bitmap);
			this.globalSandbox = globalSandbox;
			initBitmapCache(globalSandbox);
		}
	};

	private int destWidth;
	private int destHeight;

	/**
	 * Used by newDrawable, so the new drawable keeps the very same state object.
	 */
	private RealtimeDrawable(RealtimeState s, GlobalSandbox globalSandbox) {
		mState = s;
		this.globalSandbox = globalSandbox;

		initBitmapCache(globalSandbox);
	}

	/**
	 * Looks up the cache for this sandbox or creates one sized by CAPManager; getBitmap needs it
	 * for file-backed state.
	 */
	public void initBitmapCache(GlobalSandbox globalSandbox) {
		bitmapCache = bitmpaCaches.get(globalSandbox.hashCode());
		if (bitmapCache == null) {
			bitmapCache = new BitmapLruCache(CAPManager.getBitmapCacheSize());
			bitmpaCaches.put(globalSandbox.hashCode(), bitmapCache);
		}
	}

	public RealtimeDrawable(File path, GlobalSandbox globalSandbox) {
		mState = new RealtimeState(path);
		this.globalSandbox = globalSandbox;
		initBitmapCache(globalSandbox);
	};

	/**
	 * A live in-memory bitmap wins; otherwise the file is read fully into memory and decoded.
	 * Without per-image options the cache key is the absolute path; with options the width is
	 * appended, e.g. "/img/a.png" at width 120 becomes "/img/a.png120", so differently scaled
	 * decodes of one file get separate entries. Null is returned when the file stream cannot be
	 * opened.
	 */
	public Bitmap getBitmap() {
		if(mState.bitmap != null && !mState.bitmap.isRecycled())
		{
			return mState.bitmap;
		}
		if (mState.opt == null) {
			// The file's modification time is passed with the key on every get and put.
			Bitmap b = bitmapCache.get(mState.filePath.getAbsolutePath(), mState.filePath.lastModified());
			if (b != null && !b.isRecycled()) {
				return b;
			} else {
				InputStream in = null;
				try {
					try {
						in = FileCache.readFileStream(mState.filePath, globalSandbox);
						if (in == null) {
							return null;
						}
						byte[] data = IOUtils.toByteArray(in);
						b = BitmapFactory.decodeByteArray(data, 0, data.length, RealtimeDrawable.options);
						bitmapCache.put(mState.filePath.getAbsolutePath(), b, mState.filePath.lastModified());
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						// On OutOfMemoryError the whole cache is emptied and a collection is
						// requested before one retry of the same decode.
						bitmapCache.evictAll();
						System.gc();
						try {
							in = FileCache.readFileStream(mState.filePath, globalSandbox);
							if (in != null) {
								byte[] data = IOUtils.toByteArray(in);
								b = BitmapFactory.decodeByteArray(data, 0, data.length, RealtimeDrawable.options);
								bitmapCache.put(mState.filePath.getAbsolutePath(), b, mState.filePath.lastModified());
							} else {
								return null;
							}
						} catch (Throwable e2) {
							e2.printStackTrace();
						}
					}
					return b;
				} finally {
					// Runs on every exit path; closeQuietly ignores a null stream.
					IOUtils.closeQuietly(in);
				}
			}
		} else {
			// Same steps as the branch above, but decoding with the image's own options and the
			// width-suffixed key.
			Bitmap bit = bitmapCache.get(mState.filePath.getAbsolutePath() + mState.width, mState.filePath.lastModified());
			if (bit != null && !bit.isRecycled()) {
				return bit;
			} else {
				InputStream in = null;
				try {
					try {
						in = FileCache.readFileStream(mState.filePath, globalSandbox);
						if (in == null) {
							return null;
						}
						byte[] data = IOUtils.toByteArray(in);
						bit = BitmapFactory.decodeByteArray(data, 0, data.length, mState.opt);
						bitmapCache.put(mState.filePath.getAbsolutePath() + mState.width, bit, mState.filePath.lastModified());
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						bitmapCache.evictAll();
						System.gc();
						try {
							in = FileCache.readFileStream(mState.filePath, globalSandbox);
							if (in != null) {
								byte[] data = IOUtils.toByteArray(in);
								bit = BitmapFactory.decodeByteArray(data, 0, data.length, mState.opt);
								bitmapCache.put(mState.filePath.getAbsolutePath() + mState.width, bit, mState.filePath.lastModified());
							} else {
								return null;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					return bit;
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		}
	}

	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (bitmap == null) {
			return;
		}
		RealtimeState s = mState;
		final Shader.TileMode tmx = s.mTileModeX;
		final Shader.TileMode tmy = s.mTileModeY;

		// The shader is rebuilt only after setTileModeXY changed a mode. Both modes null removes
		// the shader; one null mode falls back to CLAMP.
		if (s.mRebuildShader) {
			Shader.TileMode tx = tmx, ty = tmy;
			if (tx == null && ty == null) {
				s.mPaint.setShader(null);
			} else {
				if (tx == null) {
					tx = Shader.TileMode.CLAMP;
				}
				if (ty == null) {
					ty = Shader.TileMode.CLAMP;
				}
				s.mPaint.setShader(new BitmapShader(bitmap, tx, ty));
				mDstRect = new Rect(0, 0, destWidth, destHeight);
			}
			s.mRebuildShader = false;
			// After a rebuild the destination rectangle takes the current bounds.
			copyBounds(mDstRect);
		}

		Shader shader = s.mPaint.getShader();
		if (shader == null) {
			if (mApplyGravity) {
				// Gravity places a box of the state's intrinsic width and height inside the
				// bounds; this is done once after each bounds change and each setGravity call
				// that changed the value.
				Gravity.apply(s.mGravity, mState.width, mState.height, getBounds(), mDstRect);
				mApplyGravity = false;
			}
			// A null source rectangle means the whole bitmap is scaled into mDstRect.
			canvas.drawBitmap(bitmap, null, mDstRect, s.mPaint);
		} else {
			// With a shader the destination is the full bounds, filled with the tiled pattern.
			if (mApplyGravity) {
				copyBounds(mDstRect);
				mApplyGravity = false;
			}
			canvas.drawRect(mDstRect, s.mPaint);
		}
	}

	public int getChangingConfigurations() {
		return super.getChangingConfigurations() | mState.mChangingConfigurations;
	}

	/**
	 * Stores the combined changing configurations in the state before handing it out.
	 */
	public final ConstantState getConstantState() {
		mState.mChangingConfigurations = getChangingConfigurations();
		return mState;
	}

	@Override
	public int getOpacity() {
		// 0 is PixelFormat.UNKNOWN.
		return 0;
	}

	/**
	 * Size comes from the state: header decode for files, image metadata for LuaImage, or the
	 * bitmap itself.
	 */
	public int getHeight() {
		return mState.height;
	}

	public int getWidth() {
		return mState.width;
	}

	public void setAlpha(int alpha) {
		if (mState != null) {
			mState.mPaint.setAlpha(alpha);
		}
	}

	/**
	 * Color filters are ignored.
	 */
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mApplyGravity = true;
	}

	/**
	 * destWidth and destHeight are read only when draw builds a new shader.
	 */
	public void setDestHeight(int destHeight) {
		this.destHeight = destHeight;
	}

	public void setDestWidth(int destWidth) {
		this.destWidth = destWidth;
	}

	public String getCurrentLoadPath() {
		return currentLoadPath;
	}

	/**
	 * Only stored for callers; nothing in drawing reads it.
	 */
	public void setCurrentLoadPath(String currentLoadPath) {
		this.currentLoadPath = currentLoadPath;
	}

	public void setDither(boolean dither) {
		mState.mPaint.setDither(dither);
		invalidateSelf();
	}

	/**
	 * Gravity matters only when no shader is set; an unchanged value triggers no invalidation.
	 */
	public void setGravity(int gravity) {
		if (mState.mGravity != gravity) {
			mState.mGravity = gravity;
			mApplyGravity = true;
			invalidateSelf();
		}
	}

	/**
	 * The same pair again does nothing; any change makes the next draw rebuild the shader.
	 */
	public void setTileModeXY(Shader.TileMode xmode, Shader.TileMode ymode) {
		final RealtimeState s = mState;
		if (s.mTileModeX != xmode || s.mTileModeY != ymode) {
			s.mTileModeX = xmode;
			s.mTileModeY = ymode;
			s.mRebuildShader = true;
			invalidateSelf();
		}
	}

	public void setTileModeX(Shader.TileMode mode) {
		setTileModeXY(mode, mState.mTileModeY);
	}

	public final void setTileModeY(Shader.TileMode mode) {
		setTileModeXY(mState.mTileModeX, mode);
	}

	/**
	 * A non-static inner class, so newDrawable can reach the outer drawable's globalSandbox.
	 */
	private class RealtimeState extends ConstantState {
		private final Bitmap bitmap;
		private final File filePath;
		private int mChangingConfigurations;
		/**
		 * FILL makes Gravity.apply stretch the image over the whole bounds.
		 */
		int mGravity = Gravity.FILL;
		Paint mPaint = new Paint(DEFAULT_PAINT_FLAGS);
		Shader.TileMode mTileModeX = null;
		Shader.TileMode mTileModeY = null;
		boolean mRebuildShader;
		public final int width;
		public final int height;
		public BitmapFactory.Options opt;
		int mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

		/**
		 * inJustDecodeBounds reads only the header, so no pixels are allocated; BitmapFactory sets
		 * outWidth and outHeight to -1 when the file cannot be decoded.
		 */
		private RealtimeState(String path, String str) {
			this.filePath = new File(path);
			this.bitmap = null;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath.getAbsolutePath(), o);
			width = o.outWidth;
			height = o.outHeight;
		}

		private RealtimeState(File path) {
			this.filePath = path;
			this.bitmap = null;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath.getAbsolutePath(), o);
			width = o.outWidth;
			height = o.outHeight;
		}

		/**
		 * The bitmap is taken only when image.bit is set, but width and height always come from
		 * the image fields; a non-null opt sends getBitmap to its option-based branch.
		 */
		private RealtimeState(LuaImage image) {
			if (image.bit != null) {
				bitmap = image.getImage();
			} else {
				bitmap = null;
			}
			if (image.path != null) {
				filePath = new File(image.path);
			} else {
				filePath = null;
			}

			opt = image.options;
			width = image.width;
			height = image.height;
			if (opt != null) {
				RealtimeDrawable.options.inPurgeable = true;
				RealtimeDrawable.options.inInputShareable = true;
			}
		}

		/**
		 * The bitmap must be non-null, which the outer Bitmap constructor checks before calling
		 * this.
		 */
		private RealtimeState(Bitmap bitmap) {
			filePath = null;
			this.bitmap = bitmap;
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}

		public int getChangingConfigurations() {
			return mChangingConfigurations;
		}

		/**
		 * The returned drawable shares this state, so paint, gravity and tile mode changes on
		 * either one affect both.
		 */
		public Drawable newDrawable() {
			return new RealtimeDrawable(this, globalSandbox);
		}
	}
}
