package com.hp.eos.android.page;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.sandbox.PageSandbox;

/**
 * What every page shares: its model and sandbox, the parameters it was opened with, and the
 * calls into its script's lifecycle ({@code onFront}, {@code onBackend}, {@code onDestroy},
 * {@code onNavBack}).
 */
public abstract class AbstractPagePanel implements PagePanel {

    protected static final String TAG = "PagePanel";

    protected PageModel pageModel;
    protected PageSandbox pageSandbox;
    protected Activity activity;
    /** The parameters the page was opened with; the script's onCreated gets them. */
    protected AppContext context;
    protected boolean created;
    protected boolean front;

    public AbstractPagePanel(PageModel pageModel, PageSandbox pageSandbox) {
        this.pageModel = pageModel;
        this.pageSandbox = pageSandbox;
        // A page model without parameters gets an empty context, so context is never null here.
        this.context = pageModel.getAppContext() == null ? new AppContext() : pageModel.getAppContext();
        // The sandbox links back to this page, so the script side can reach its panel.
        if (pageSandbox != null) {
            pageSandbox.setPage(this);
        }
    }

    @Override
    public PageModel getModel() {
        return pageModel;
    }

    @Override
    public PageSandbox getPageSandbox() {
        return pageSandbox;
    }

    /**
     * Takes the activity that shows the page. A page's view that has no parent yet gets a frame of
     * its own here, before the page is created: the group whose top padding keeps room for the
     * status bar ({@code Page.onCreated}); a host shows that frame.
     */
    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
        View view = getView();
        // A view already in a group is left where it is. Once wrapped it has a parent, so calling
        // this again doesn't wrap it twice.
        if (activity != null && view != null && view.getParent() == null) {
            new FrameLayout(activity).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public boolean isCreated() {
        return created;
    }

    @Override
    public void onFront() {
        if (pageSandbox != null) {
            pageSandbox.lifecycle.onFront();
        }
    }

    @Override
    public void onBackend() {
        if (pageSandbox != null) {
            pageSandbox.lifecycle.onBackend();
        }
    }

    /**
     * The script's onDestroy must run before the sandbox is destroyed. Afterwards its Lua state is
     * closed, and lifecycle calls do nothing.
     */
    @Override
    public void onDestroy() {
        if (pageSandbox != null) {
            pageSandbox.lifecycle.onDestroy();
            pageSandbox.destroy();
        }
    }

    @Override
    public boolean interceptNavBack() {
        // Without a sandbox the page never intercepts, so back pops it.
        return pageSandbox != null && pageSandbox.lifecycle.interceptNavBack();
    }

    @Override
    public boolean onNavBack() {
        return pageSandbox != null && pageSandbox.lifecycle.onNavBack();
    }
}
