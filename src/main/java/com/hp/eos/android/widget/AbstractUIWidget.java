package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.view.EOSLayout;

import java.util.Objects;

/**
 * A widget of a page: a model and the view made from it. Frames are measured in reference units
 * against the parent's content size and set on the view in pixels; {@link #reload()} applies
 * what changed in the model since the view last showed it (the stable model).
 */
public abstract class AbstractUIWidget<M extends UIModel> {

    protected static final String TAG = "AbstractUIWidget";

    protected M model;
    /** The model as the view last showed it. */
    protected M stableModel;
    protected PageSandbox pageSandbox;
    /** The frame in the parent's view, in reference units. */
    public ERect currentRect;
    /** The frame last set on the view, in pixels. */
    protected ERect rect;

    /** The container that holds this widget; null for a root. */
    ViewWidget<?> parent;
    private ESize parentSize;
    private boolean created;
    private boolean destroyed;

    public AbstractUIWidget(M model, PageSandbox pageSandbox) {
        this.model = model;
        this.pageSandbox = pageSandbox;
        // The first snapshot means stableModel is never null; createView takes a new one once the
        // view shows the model.
        this.stableModel = snapshot();
    }

    public M getModel() {
        return model;
    }

    public PageSandbox getPageSandbox() {
        return pageSandbox;
    }

    public abstract View innerView();

    /** Makes the view, once, and gives it the model's style and frame. */
    public void createView() {
        // A second call does nothing, even after the widget is destroyed.
        if (created) {
            return;
        }
        // Set first, so a nested call from onCreateView or onCreated returns at once.
        created = true;
        onCreateView(getContext());
        View view = innerView();
        if (view != null) {
            applyBackground(view);
            applyStyle(view);
            if (currentRect != null) {
                applyViewFrame(view, currentRect);
            }
        }
        // Taken after the style is applied, so reload compares with what the view now shows,
        // changes made in onCreateView included.
        stableModel = snapshot();
        onCreated();
    }

    protected void onCreateView(Context context) {
    }

    protected void onCreated() {
    }

    public ERect measureRect(ESize parentContentSize) {
        return measureRect(parentContentSize, false);
    }

    /**
     * The frame in a parent whose content has this size: left, right, width and the horizontal
     * margins place it across; top, bottom, height and the vertical margins down. A widget that
     * flows in a vbox ({@code flow}) leaves its vertical place to the vbox: y is its top margin,
     * and without a height it takes the whole height it is given.
     */
    public ERect measureRect(ESize parentContentSize, boolean flow) {
        // Kept so layoutPage can measure the root again in the same size.
        parentSize = parentContentSize;
        float pw = parentContentSize.width;
        float ph = parentContentSize.height;

        float marginLeft = model.marginLeft.getValue(pw, 0);
        float marginRight = model.marginRight.getValue(pw, 0);
        float left = model.left.getValue(pw, 0);
        float right = model.right.getValue(pw, 0);
        // With no width the widget fills what left, right and both margins leave: parent 320, left
        // 10 and margins 5 and 5 give 300.
        float width = isSet(model.width) ? model.width.getValue(pw, 0) : pw - left - right - marginLeft - marginRight;
        float x;
        // left wins over right. With neither, the widget starts at its left margin.
        if (isSet(model.left)) {
            x = left + marginLeft;
        } else if (isSet(model.right)) {
            // Anchored on the right: parent 320, right 10, right margin 5 and width 100 give x =
            // 205.
            x = pw - right - marginRight - width;
        } else {
            x = marginLeft;
        }

        float marginTop = model.marginTop.getValue(ph, 0);
        float marginBottom = model.marginBottom.getValue(ph, 0);
        float top = model.top.getValue(ph, 0);
        float bottom = model.bottom.getValue(ph, 0);
        float height;
        float y;
        if (flow) {
            // In a flow, top, bottom and the bottom margin are ignored, and a missing height is
            // the whole ph.
            height = isSet(model.height) ? model.height.getValue(ph, 0) : ph;
            y = marginTop;
        } else {
            height = isSet(model.height) ? model.height.getValue(ph, 0) : ph - top - bottom - marginTop - marginBottom;
            if (isSet(model.top)) {
                y = top + marginTop;
            } else if (isSet(model.bottom)) {
                y = ph - bottom - marginBottom - height;
            } else {
                y = marginTop;
            }
        }
        // Negative sizes from large margins are clamped to 0; x and y are not clamped.
        return new ERect(x, y, Math.max(0, width), Math.max(0, height));
    }

    private static boolean isSet(PNum num) {
        // An auto value counts as unset, the same as no value.
        return num.isNotNull() && !num.isAuto();
    }

    public ERect getCurrentRect() {
        return currentRect;
    }

    public void setCurrentRect(ERect currentRect) {
        this.currentRect = currentRect;
    }

    /** Sets the current frame on the view. */
    public void reloadRect() {
        View view = innerView();
        if (view != null && currentRect != null) {
            applyViewFrame(view, currentRect);
        }
    }

    /** Sets a frame given in reference units on the view, in pixels. */
    protected void applyViewFrame(View view, ERect frame) {
        ScreenScale scale = pageSandbox.getAppSandbox().scale;
        // Each value is scaled on its own, so rect holds pixels while currentRect stays in
        // reference units.
        rect = new ERect(scale.getActualLength(frame.x), scale.getActualLength(frame.y),
                scale.getActualLength(frame.width), scale.getActualLength(frame.height));
        view.setLayoutParams(new EOSLayout.LayoutParams(rect.width, rect.height, rect.x, rect.y));
    }

    /** Shows what changed in the model, on the main thread; nothing before the view is made. */
    public void reload() {
        // On the main thread the reload runs at once; from another thread it is posted and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            reloadNow();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    reloadNow();
                }
            });
        }
    }

    private void reloadNow() {
        // A reload before createView or after onDestroy is dropped, not deferred, and that
        // includes one posted earlier.
        if (created && !destroyed) {
            onReload();
        }
    }

    /**
     * Compares the model with the stable model: a new background, alpha or visibility is set on
     * the view, and a new frame or visibility lays the page out again.
     */
    protected void onReload() {
        View view = innerView();
        if (view == null) {
            return;
        }
        // Objects.equals, because either value may be null.
        if (!Objects.equals(stableModel.backgroundColor, model.backgroundColor)
                || !Objects.equals(stableModel.backgroundImage, model.backgroundImage)) {
            reloadBackground(view);
            // The stable copy takes each value once it is applied, so the same change isn't
            // applied twice.
            stableModel.backgroundColor = model.backgroundColor;
            stableModel.backgroundImage = model.backgroundImage;
        }
        boolean layout = false;
        // Float.compare rather than !=, so a NaN alpha equals NaN and doesn't reload every time.
        if (Float.compare(stableModel.alpha, model.alpha) != 0 || stableModel.hidden != model.hidden
                || stableModel.touchDisabled != model.touchDisabled) {
            // Of these, only hidden asks for a new layout.
            layout = stableModel.hidden != model.hidden;
            applyStyle(view);
            stableModel.alpha = model.alpha;
            stableModel.hidden = model.hidden;
            stableModel.touchDisabled = model.touchDisabled;
        }
        // The frame fields must be non-null here, since they are compared with equals.
        if (!sameFrame()) {
            layout = true;
            // The stable copy now shares these PNum objects with the model, so a change made
            // inside one of them won't show as a difference.
            stableModel.left = model.left;
            stableModel.top = model.top;
            stableModel.right = model.right;
            stableModel.bottom = model.bottom;
            stableModel.width = model.width;
            stableModel.height = model.height;
            stableModel.marginLeft = model.marginLeft;
            stableModel.marginTop = model.marginTop;
            stableModel.marginRight = model.marginRight;
            stableModel.marginBottom = model.marginBottom;
        }
        if (layout) {
            // Any frame or visibility change measures the whole page again from the root.
            layoutPage();
        }
    }

    private boolean sameFrame() {
        return stableModel.left.equals(model.left) && stableModel.top.equals(model.top)
                && stableModel.right.equals(model.right) && stableModel.bottom.equals(model.bottom)
                && stableModel.width.equals(model.width) && stableModel.height.equals(model.height)
                && stableModel.marginLeft.equals(model.marginLeft) && stableModel.marginTop.equals(model.marginTop)
                && stableModel.marginRight.equals(model.marginRight)
                && stableModel.marginBottom.equals(model.marginBottom);
    }

    /** Measures the widgets from the root down again, in the size the root was last measured in. */
    void layoutPage() {
        AbstractUIWidget<?> root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        // Nothing happens until the root has been measured and placed once.
        if (root.parentSize == null || root.currentRect == null) {
            return;
        }
        ERect frame = root.measureRect(root.parentSize);
        // The root keeps its position; only its size is measured again.
        frame.x = root.currentRect.x;
        frame.y = root.currentRect.y;
        root.setCurrentRect(frame);
        root.reloadRect();
    }

    private void applyStyle(View view) {
        // A NaN alpha means unset and shows fully opaque.
        view.setAlpha(Float.isNaN(model.alpha) ? 1f : model.alpha);
        view.setVisibility(model.hidden ? View.GONE : View.VISIBLE);
        // Clickability is set only when the model gives touchDisabled; otherwise the view keeps
        // its own default.
        if (model.isHasTouchDisabled()) {
            view.setClickable(!model.touchDisabled);
        }
    }

    /** Gives the new view its background. */
    protected void applyBackground(View view) {
        reloadBackground(view);
    }

    /**
     * Sets the model's background image, or else its background colour, on the view; clears it
     * when the model dropped the one the view showed.
     */
    protected void reloadBackground(View view) {
        Object image = model.backgroundImage;
        Bitmap bitmap = null;
        if (image instanceof String) {
            bitmap = pageSandbox.getAppSandbox().loadImage((String) image);
        } else if (image instanceof LuaImage) {
            bitmap = ((LuaImage) image).getImage();
        }
        // An image that fails to load falls back to the colour.
        if (bitmap != null) {
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        } else if (model.backgroundColor != null) {
            // An unreadable colour gives the default, transparent unless a subclass changes it.
            view.setBackgroundColor(ColorUtils.getColorFromObject(model.backgroundColor, getDefaultBackgroundColor()));
        } else if (stableModel.backgroundColor != null || stableModel.backgroundImage != null) {
            view.setBackground(null);
        }
    }

    /** A script's {@code widget.backgroundImage = image}. */
    protected void _LUA_setBackgroundImage(Object image) {
        model.setBackgroundImage(image);
        // reload compares with the stable model, so setting the same image object again does
        // nothing.
        reload();
    }

    /** The colour used when the model's background colour can't be read. */
    protected int getDefaultBackgroundColor() {
        return Color.TRANSPARENT;
    }

    /** What the view shows, as an image; null before it is laid out. */
    public LuaImage getContentSnapshot() {
        View view = innerView();
        // createBitmap throws for a zero width or height, so an unlaid view gives null.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        // ARGB_8888 keeps transparency at 4 bytes a pixel, so 1080×1920 takes about 8.3 MB.
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        return LuaImage.create(image);
    }

    public void onFront() {
    }

    public void onBackend() {
    }

    public void onDestroy() {
        // Marked first, so a reload posted before destroy does nothing when it runs.
        destroyed = true;
        release();
    }

    public boolean isDestory() {
        return destroyed;
    }

    /** Lets go of what the widget holds; called when it is destroyed. */
    public void release() {
    }

    /** The page's activity, or the app's context when the page has none yet. */
    private Context getContext() {
        PagePanel page = pageSandbox.getPage();
        // Until the page has an activity, views are made with the global sandbox's context.
        if (page != null && page.getActivity() != null) {
            return page.getActivity();
        }
        return pageSandbox.getGlobalSandbox().getContext();
    }

    @SuppressWarnings("unchecked")
    private M snapshot() {
        // copy must give a separate object; if it shared the model, onReload would never see a
        // change.
        return (M) model.copy();
    }
}
