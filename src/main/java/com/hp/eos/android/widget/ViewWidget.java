package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A container: an EOSLayout holding the widgets made from its model's children, each placed
 * absolutely in the content rectangle (the frame less the padding). A child with an itemId is
 * a global of the page's script under that name.
 */
public class ViewWidget<M extends ViewModel> extends AbstractUIWidget<M> {

    protected EOSLayout view;
    protected List<AbstractUIWidget<?>> subitems = new ArrayList<AbstractUIWidget<?>>();
    /** The content rectangle in this widget's frame, in reference units. */
    protected ERect contentRect;
    protected ScreenScale scale;

    public ViewWidget(M model, PageSandbox pageSandbox) {
        this(model, null, pageSandbox);
    }

    /** A container that shows itself in {@code view}, such as a page's root layout. */
    public ViewWidget(M model, EOSLayout view, PageSandbox pageSandbox) {
        super(model, pageSandbox);
        this.view = view;
        this.scale = pageSandbox.getAppSandbox().scale;
        for (UIModel childModel : model.getSubitems()) {
            AbstractUIWidget<?> child = WidgetFactory.createWidget(childModel, pageSandbox);
            // The factory can return null for a model. That child is skipped, and no global is
            // pushed for its itemId.
            if (child == null) {
                continue;
            }
            child.parent = this;
            subitems.add(child);
            if (childModel.itemId != null) {
                pageSandbox.pushGlobalObject(childModel.itemId, child);
            }
        }
    }

    @Override
    protected void onCreateView(Context context) {
        // A view given to the constructor, such as a page's root layout, is kept. Only otherwise
        // is a new layout made.
        if (view == null) {
            view = new EOSLayout(context);
        }
        // A container takes touches unless its model turns them off.
        view.setClickable(!model.touchDisabled);
        for (AbstractUIWidget<?> child : subitems) {
            // Each child's view must be made before innerView can return it. A child whose
            // innerView is null stays in subitems, so it is still measured and still gets the
            // lifecycle calls.
            child.createView();
            View childView = child.innerView();
            if (childView != null) {
                // Views are added in model order, so by default later children draw above earlier
                // ones.
                view.addView(childView);
            }
        }
    }

    @Override
    public View innerView() {
        return view;
    }

    /** This widget's own frame, its children left as they are. */
    public ERect measureSelfRect(ESize parentContentSize) {
        return super.measureRect(parentContentSize, false);
    }

    @Override
    public ERect measureRect(ESize parentContentSize, boolean flow) {
        ERect frame = super.measureRect(parentContentSize, flow);
        // The frame is measured first because the content rectangle depends on it. A subclass may
        // change frame.height here, as a vbox without a height does.
        measureChildren(frame, parentContentSize);
        return frame;
    }

    /**
     * Finds the content rectangle (padding in percent is of the parent's content size, like the
     * frame) and gives every child its frame in it.
     */
    protected void measureChildren(ERect frame, ESize parentContentSize) {
        contentRect = contentRect(frame, parentContentSize);
        // Unlike in a vbox, hidden children are measured and placed too.
        for (AbstractUIWidget<?> child : subitems) {
            ERect childFrame = child.measureRect(contentRect.getSize());
            // A child measures within the content size, so its frame is moved from content
            // coordinates into this widget's frame.
            childFrame.offset(contentRect.x, contentRect.y);
            child.setCurrentRect(childFrame);
        }
    }

    ERect contentRect(ERect frame, ESize parentContentSize) {
        // Vertical padding is of the parent's height and horizontal padding of its width. For
        // example, a paddingLeft of 10% in a parent 400 wide gives 40.
        float top = model.paddingTop.getValue(parentContentSize.height, 0);
        float right = model.paddingRight.getValue(parentContentSize.width, 0);
        float bottom = model.paddingBottom.getValue(parentContentSize.height, 0);
        float left = model.paddingLeft.getValue(parentContentSize.width, 0);
        // The width and height never go below 0, even when the padding is wider or taller than the
        // frame.
        return new ERect(left, top, Math.max(0, frame.width - left - right), Math.max(0, frame.height - top - bottom));
    }

    @Override
    public void reloadRect() {
        super.reloadRect();
        for (AbstractUIWidget<?> child : subitems) {
            child.reloadRect();
        }
    }

    /** Lays the children out again, and the page with them, since their sizes may move others. */
    public void reLayoutChildren() {
        layoutPage();
    }

    @Override
    public void onFront() {
        super.onFront();
        for (AbstractUIWidget<?> child : subitems) {
            child.onFront();
        }
    }

    @Override
    public void onBackend() {
        super.onBackend();
        for (AbstractUIWidget<?> child : subitems) {
            child.onBackend();
        }
    }

    @Override
    public void onDestroy() {
        // Children are destroyed before this widget.
        for (AbstractUIWidget<?> child : subitems) {
            child.onDestroy();
        }
        super.onDestroy();
    }
}
