package com.hp.eos.android.page;

import android.app.Activity;
import android.view.View;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.sandbox.PageSandbox;

/**
 * A page on screen: its view, its sandbox, and its life from creation to destruction.
 */
public interface PagePanel {

    PageModel getModel();

    PageSandbox getPageSandbox();

    View getView();

    /**
     * AbstractPagePanel wraps a parentless view in a frame here, so this comes before onCreated.
     */
    void setActivity(Activity activity);

    Activity getActivity();

    void onCreated();

    void onFront();

    void onBackend();

    /**
     * In AbstractPagePanel this also destroys the page's sandbox; no script function runs after
     * it.
     */
    void onDestroy();

    void setContentSize(ESize contentSize);

    void onConfigurationChanged();

    void reLoadRect();

    /** True when the page takes the back key itself instead of being popped. */
    boolean interceptNavBack();

    /** Lets the page handle the back key; true when it did. */
    boolean onNavBack();
}
