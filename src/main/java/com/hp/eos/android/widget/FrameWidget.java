package com.hp.eos.android.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.activity.PageControllerImpl;
import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.model.FrameModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.cframe.SubNormalFragment;

/**
 * A page stack of its own inside a view: the frame opens page {@code pageId} of app
 * {@code appId} (the start page when it names none; the app of its own page when it names none)
 * with a navigation model and a page controller of its own, so what it shows never touches the
 * activity's page stack. Its pages are {@link SubNormalFragment}s in the activity's fragment
 * manager, in a frame view of a generated id; the first page opens once the view is in a window.
 */
public class FrameWidget extends AbstractUIWidget<FrameModel> {

    private FrameLayout view;
    private FramePageController pageController;

    public FrameWidget(FrameModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        view = new FrameLayout(context);
        // The page controller adds its fragments to the container with this id, so each frame
        // needs an id of its own in the activity.
        view.setId(View.generateViewId());
        // The context must be a FragmentActivity, because the frame's pages live in that
        // activity's fragment manager.
        pageController = new FramePageController((FragmentActivity) context);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The listener removes itself, so the first page opens only once, even if the view
                // is detached and attached again.
                view.removeOnAttachStateChangeListener(this);
                Action action = new Action();
                // Without an appId, the frame opens a page of the app its own page belongs to.
                action.setApplicationId(model.appId != null ? model.appId : pageSandbox.getAppSandbox().getAppId());
                action.setPageId(model.pageId);
                pageController.push(action);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    @Override
    public View innerView() {
        return view;
    }

    /** The controller of the frame's pages; null before the view is made. */
    public PageController getPageController() {
        return pageController;
    }

    /** Closes the frame's pages. */
    @Override
    public void onDestroy() {
        // The controller is null when the view was never made, so there are no pages to close.
        if (pageController != null) {
            pageController.popAll();
        }
        super.onDestroy();
    }

    /**
     * Navigation over the frame's own model, showing pages in the frame's view.
     */
    private class FramePageController extends PageControllerImpl {

        private final ApplicationModelManager modelManager = new ApplicationModelManager();

        FramePageController(FragmentActivity activity) {
            super(activity.getSupportFragmentManager(), pageSandbox.getGlobalSandbox(), view.getId(), new SizeManager() {
                @Override
                public ESize getSize() {
                    // The size is read from the view each time it is asked for, so it follows the
                    // frame's layout. Before the first layout it is 0 by 0.
                    return new ESize(view.getWidth(), view.getHeight());
                }
            });
        }

        @Override
        public ApplicationModelManager getModelManager() {
            return modelManager;
        }

        /**
         * As the activity's controller does, but a new page is a SubNormalFragment showing the
         * page on top of the frame's model.
         */
        @Override
        public void addFragment(String tag, FragmentTransaction fragmentTransaction) {
            SubNormalFragment fragment = (SubNormalFragment) fragmentManger.findFragmentByTag(tag);
            // A different page is showing, so it is marked as at the back and detached. It stays
            // in the manager, so it can be attached again later.
            if (oldFragment_tag != null && !tag.equals(oldFragment_tag)) {
                SubNormalFragment old = (SubNormalFragment) fragmentManger.findFragmentByTag(oldFragment_tag);
                if (old != null && !old.isDetached()) {
                    old.setBackend();
                    fragmentTransaction.detach(old);
                }
            }
            if (fragment != null) {
                // A fragment of this tag that is still attached is left as it is, and
                // oldFragment_tag keeps its value.
                if (fragment.isDetached()) {
                    oldFragment_tag = fragment.getTag();
                    fragmentTransaction.attach(fragment);
                }
            } else {
                fragment = new SubNormalFragment();
                oldFragment_tag = tag;
                // The new page is built from the top page model of the frame's own current app,
                // not the activity's.
                fragment.initLayout(modelManager.currentApp().getPageModels().peek(), globalSandbox);
                fragmentTransaction.add(layoutId, fragment, tag);
            }
        }
    }
}
