package com.hp.eos.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

/**
 * One page on screen: its panel is made once, from the page on top of the navigation model, and
 * follows the fragment: resumed is front, paused or detached is back, destroyed is destroyed.
 */
public class NormalFragment extends Fragment {

    private PageModel pageModel;
    private GlobalSandbox globalSandbox;
    private PagePanel pagePanel;
    private FrameLayout frame;

    /** Takes the page to show: {@code pageModel}, or else the page on top of the current app. */
    public void initLayout(PageModel pageModel, GlobalSandbox globalSandbox) {
        this.globalSandbox = globalSandbox;
        // With no page given, this takes the top of the page stack now, not when the view is
        // created.
        this.pageModel = pageModel != null ? pageModel
                : ApplicationModelManager.getInstance().currentApp().getPageModels().peek();
    }

    public PagePanel getPagePanel() {
        return pagePanel;
    }

    /** The page's view, in a frame of its own that keeps the page's padding for the status bar. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The panel is only built the first time. Later calls reuse the frame, so the page and its
        // script survive the fragment being shown again.
        if (frame == null) {
            frame = new FrameLayout(getActivity());
            // initLayout must have run before the view is created.
            pagePanel = WidgetFactory.createPage(pageModel, globalSandbox.getAppSandbox(pageModel.getAppModel().getId()));
            frame.addView(pagePanel.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The activity is set before onCreated, so the page has it during onCreated.
            pagePanel.setActivity(getActivity());
            pagePanel.onCreated();
        } else if (frame.getParent() != null) {
            ((ViewGroup) frame.getParent()).removeView(frame);
        }
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until the first onCreateView; the lifecycle calls before that do nothing.
        if (pagePanel != null) {
            pagePanel.onFront();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Public, so the page can also be sent to the back without the fragment pausing.
        setBackend();
    }

    /** The page goes to the back. */
    public void setBackend() {
        if (pagePanel != null) {
            pagePanel.onBackend();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pagePanel != null) {
            pagePanel.onDestroy();
        }
    }
}
