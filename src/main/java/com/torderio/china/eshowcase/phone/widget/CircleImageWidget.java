/*
 * Binds a CircleImageModel to a CircleImageView. When the view is created, the model's border,
 * mask and offset settings are copied to the view and the source is loaded. A String source is
 * fetched asynchronously through the app sandbox, with the placeholder also requested when the
 * sandbox cannot resolve the source as a file. A LuaImage source is decoded here with downsampling
 * and set straight on the view. Bitmaps from the sandbox or setImage are kept as originalImage and
 * rescaled to the current frame by updateImageFrame, which also runs on every frame change. Crop
 * output comes from the view as a path, LuaImage or Base64 JPEG.
 */
package com.torderio.china.eshowcase.phone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.image.BitmapLoadListener;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.torderio.china.eshowcase.phone.model.CircleImageModel;
import com.torderio.china.eshowcase.phone.view.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class CircleImageWidget extends AbstractUIWidget<CircleImageModel>
        implements CircleImageWidgetDelegate {
    protected static final String TAG = CircleImageWidget.class.getSimpleName();

    @Override
    public String getCroppedPhoto() {
        // Touch on the view is turned off before the crop is taken and is not turned back on here;
        // the string is returned as the view gives it.
        imageView.disableTouch();
        return imageView.CreatNewPhoto();
    }

    @Override
    public void rotate() {
        // Always a fixed 90; setRotate passes any Integer angle instead.
        imageView.setRotate(90);

    }

    public CircleImageWidget(CircleImageModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    /**
     * Null until onCreateView runs, so rotate, crop calls and setData with a maskType all need the
     * view created first.
     */
    private CircleImageView imageView;

    @Override
    protected void onCreateView(Context context) {
        imageView = new CircleImageView(context);
        if (model.getBorderWidth() != null) {
            imageView.setBorderWidth(model.getBorderWidth().getValue(0f, 0f));
        }
        if (model.getMaskWidth() != null) {
            imageView.setMaskWidth(model.getMaskWidth().getValue(0f, 0f));
        }
        if (model.getMaskColor() != null) {
            imageView.setMashColor(ColorUtils.getColorFromObject(model.getMaskColor(), 1f, Color.BLACK));
        }
        if (model.getMaskAlpha() != null) {
            imageView.setMaskAlpha((int) model.getMaskAlpha().getValue(0f, 0f));
        }
        if (model.getOffsetX() != null) {
            imageView.setOffsetX((int) model.getOffsetX().getValue(0f, 0f));
        }
        if (model.getOffsetY() != null) {
            imageView.setOffsetY((int) model.getOffsetY().getValue(0f, 0f));
        }

        // The model's mask type is passed to the view plus one. setData passes its value to the
        // view plus one as well, so both are read on the same scale.
        imageView.setMaskType(model.getMaskType() + 1);
        // Image loading only starts after every view setting above has been applied.
        reload();
        applySrc();
    }

    public View innerView() {
        return imageView;
    }

    @Override
    public void reload() {
        super.reload();
    }

    public void applySrc() {
        Object data = this.model.getSrc();
        if (data != null) {
            if (data instanceof String) {
                String src = (String) data;
                if (!StringUtils.isEmpty(src)) {
                    // Both requests complete asynchronously and both call reloadImage, so
                    // whichever finishes last becomes originalImage; failures are ignored and
                    // leave the previous image.
                    if (pageSandbox.resolveFile(src) == null) {
                        pageSandbox.getAppSandbox().loadImage(model.getPlaceholder(), new BitmapLoadListener() {
                            @Override
                            public void onSucceed(Bitmap bitmap) {
                                reloadImage(bitmap);
                            }

                            @Override
                            public void onFailed() {

                            }
                        });
                    }

                    pageSandbox.getAppSandbox().loadImage(src, new BitmapLoadListener() {
                        @Override
                        public void onSucceed(Bitmap bitmap) {
                            reloadImage(bitmap);
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                }
            } else if (data instanceof LuaImage) {
                LuaImage image = (LuaImage) data;
                try {
                    // The stream is opened before the bounds pass, but decodeFile reads the path
                    // separately, so the stream is still at its start for decodeStream.
                    FileInputStream fi = new FileInputStream(image.path);

                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // The first pass only fills outWidth and outHeight and returns no bitmap.
                    op.inJustDecodeBounds = true;
                    op.inPreferredConfig = Bitmap.Config.RGB_565;
                    op.inPurgeable = true;
                    op.inInputShareable = true;
                    Rect rect = new Rect();
                    BitmapFactory.decodeFile(image.path, op);
                    // The screen width in pixels is the target width.
                    int w = imageView.getResources().getDisplayMetrics().widthPixels;
                    int width_tmp = op.outWidth, height_tmp = op.outHeight;
                    // Example with a 1080 px screen and a 4000x3000 image: the first pass sets the
                    // sample size to 2 and width_tmp to 2000, and the second sets it to 4 and
                    // stops because 1000 < 1080, giving about 1000x750. Images no wider than the
                    // screen keep the default sample size.
                    int scale = 1;
                    // pick a power-of-two sample size so the decoded width stays near the screen width
                    while (true) {
                        if (width_tmp > w) {
                            scale *= 2;
                            op.inSampleSize = scale;
                            if (width_tmp / 2 < w || height_tmp / 2 < w) {
                                break;
                            }
                            width_tmp /= 2;
                            continue;
                        }
                        break;
                    }
                    op.inJustDecodeBounds = false;
                    Bitmap bm = BitmapFactory.decodeStream(fi, rect, op);

                    // A failed decode gives null and leaves the view unchanged; exceptions are
                    // printed and swallowed. This path sets the view directly and never touches
                    // originalImage.
                    if (bm != null) {
                        imageView.setImageBitmap(bm);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public Bitmap getImage() {
        // The last bitmap passed to reloadImage, or null if none was. An image set through a
        // LuaImage source is not returned here.
        return originalImage;
    }

    private Bitmap originalImage;

    /**
     * May run on a loader callback thread; updateImageFrame moves the view update to the main
     * thread when needed.
     */
    private void reloadImage(Bitmap image) {
        originalImage = image;
        updateImageFrame();
    }

    @Override
    protected void applyViewFrame(View view, ERect newRect) {
        super.applyViewFrame(view, newRect);
        // Rescales the image to the new frame size after the base frame update.
        updateImageFrame();
    }

    private void updateImageFrame() {
        // Needs both an image and a frame; whichever of the two arrives second triggers the first
        // scaling.
        if (originalImage != null && currentRect != null) {
            // Scaled with the model's scale mode, the frame size truncated to int, and the
            // sandbox's scale factor.
            final Drawable drawable = BitmapUtils.scaleImage(originalImage,
                    model.getScale(), null, (int) currentRect.width, (int) currentRect.height, pageSandbox.getAppSandbox().scale);
            // A NaN alpha means none was set, so the drawable keeps its default alpha.
            if (!Float.isNaN(model.getAlpha())) {
                drawable.setAlpha(ColorUtils.toNativeAlpha(model.getAlpha()));
            }
            // View changes must run on the main thread, so calls from other threads post the
            // update instead.
            if (RuntimeContext.isMainThread()) {
                imageView.setImageDrawable(drawable);
            } else {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageDrawable(drawable);
                    }
                });
            }

            int gravity = Gravity.TOP | Gravity.LEFT;
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                gravity = bitmapDrawable.getGravity();
                // A zero gravity is replaced by TOP|LEFT and written back to the drawable.
                if (gravity == 0) {
                    gravity = Gravity.TOP | Gravity.LEFT;
                    bitmapDrawable.setGravity(gravity);
                }
            }
            if ((gravity & Gravity.FILL) <= 0) {
                // no need for centering
                int gravityHorizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                int gravityVertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int paddingRight = 0, paddingBottom = 0;
                if (gravityVertical == Gravity.TOP) {
                    paddingBottom = Math.max(0, (int) currentRect.height - originalImage.getHeight());
                }
                if (gravityHorizontal == Gravity.LEFT) {
                    paddingRight = Math.max(0, (int) currentRect.width - originalImage.getWidth());
                }
                imageView.setPadding(0, 0, paddingRight, paddingBottom);
            }
        }
    }

    public void setSrc(Object src) {
        // The model is updated on the calling thread, and loading is posted to the UI thread
        // because it touches the view.
        model.setSrc(src);
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applySrc();
            }
        });
    }

    @Override
    public void setScale(String scale) {
        // Only stored. It takes effect on the next updateImageFrame, which runs on the next image
        // load or frame change.
        model.setScale(scale);

    }

    @Override
    public String getImageBase64String() {
        // Encodes originalImage at full JPEG quality, not the cropped content. Returns null when
        // no image has been loaded.
        Bitmap img = getImage();
        if (img != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The Base64 string has no line breaks.
            img.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            String s = new String(Base64.encodeBase64(bos.toByteArray()));
            return s;
        }
        return null;
    }

    @Override
    public void release() {

    }

    @Override
    public void setData(Object data) {
        if (data instanceof String) {
            // Unlike setSrc, this branch loads on the calling thread.
            model.setSrc((String) data);
            applySrc();
        } else if (data instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) data;
            Object obazi = map.get("src");
            // In the map, src and scale are applied only when they are Strings, and other types
            // are ignored.
            if (obazi instanceof String)
                setSrc(obazi.toString());
            obazi = map.get("scale");
            if (obazi instanceof String)
                setScale(obazi.toString());
            Object maskType = map.get("maskType");
            if (maskType != null) {
                // A non-null maskType must be an Integer, or the cast throws ClassCastException.
                model.setMaskType((Integer) maskType);
                imageView.setMaskType((Integer) maskType + 1);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before onCreateView. The view's image is cleared
        // before mBitmap is recycled.
        if (imageView != null) {
            imageView.setImageBitmap(null);
            if (imageView.mBitmap != null && !imageView.mBitmap.isRecycled())
                imageView.mBitmap.recycle();
        }
    }

    @Override
    public void setImage(LuaImage imageWrapper) {
        File imageFile = imageWrapper.getImageFile();

        // Only an existing regular file is read, and it is decoded at full size. If the file
        // cannot be decoded, null is stored, which clears originalImage without changing the view.
        // An OutOfMemoryError is logged and leaves the image as it was.
        if (imageFile != null && imageFile.exists() && imageFile.isFile()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                reloadImage(bitmap);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, e.getLocalizedMessage() + " - Unable to load image from: " + imageFile);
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

    public void setPlaceholder(String placeholder) {
        model.setPlaceholder(placeholder);
    }

    public LuaImage getSelectedImage() {
        // Wraps the path from CreatNewPhoto in a LuaImage. Unlike getCroppedPhoto, touch is left
        // enabled.
        LuaImage li = LuaImage.initByPath(imageView.CreatNewPhoto());
        return li;
    }

    public String getSelectedImageBase64String() {
        // Encodes the view's CreatNewPhoto_Bitmap output, not originalImage. Returns null when the
        // view gives no bitmap.
        Bitmap img = imageView.CreatNewPhoto_Bitmap();
        if (img != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            String s = new String(Base64.encodeBase64(bos.toByteArray()));
            return s;
        }
        return null;
    }

    public void reSet() {

    }

    public void setRotate(Object obj) {
        // Any other type is ignored, and the angle is passed on as given.
        if (obj instanceof java.lang.Integer) {
            int i = ((Integer) obj).intValue();
            imageView.setRotate(i);
        }

    }


}
