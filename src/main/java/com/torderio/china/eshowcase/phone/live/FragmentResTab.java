/*
 * Fragment that shows a view built from a model map inside a FrameLayout, which it keeps when its
 * view is re-created. The view is built lazily, once setAppSandbox has supplied the sandbox, a
 * size with non-zero width and the map. Whichever of setAppSandbox or onCreateView runs when these
 * are ready builds it, and the other only reattaches it. createView parses the map into a widget
 * model, creates the widget on the top page sandbox, measures it for the pager size and returns
 * its inner view.
 */
package com.torderio.china.eshowcase.phone.live;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.ViewWidget;

import java.util.List;
import java.util.Map;

public class FragmentResTab extends Fragment {

    AppSandbox appSandbox;
    View luaView;
    Object resView;
    ESize pagerSize;
    private FrameLayout mViewContent;

    public FragmentResTab() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept across calls so the same container comes back each time.
        if(mViewContent==null){
            mViewContent = new FrameLayout(inflater.getContext());
        }

        // A view can have only one parent, so the container is detached from its old one before it
        // is returned again.
        ViewGroup parent = (ViewGroup) mViewContent.getParent();
        if(parent!=null){
            parent.removeView(mViewContent);
        }
        if(luaView==null&&pagerSize!=null&&pagerSize.width!=0){
            luaView = createView();
        }
        if(luaView!=null){
            // Cleared first so luaView is never added twice.
            mViewContent.removeAllViews();
            mViewContent.addView(luaView);
        }
        return mViewContent;
    }

    public PageSandbox getTopPageSandbox(){
        List<PageSandbox> pageSandboxs = appSandbox.getPageSandboxs();
        // A missing or empty list falls back to the last global sandbox's app sandbox for the
        // current app's id; the result is null if that also has no pages.
        if(pageSandboxs==null||pageSandboxs.size()<1){
            AppSandbox appSandbox = CAPManager.getLastGlobalSandbox().getAppSandbox(CAPManager.getLastGlobalSandbox().pageContainer.getModelManager().currentApp().getId());
            pageSandboxs = appSandbox.getPageSandboxs();
            if(pageSandboxs==null||pageSandboxs.size()<1)
                return null;
        }
        // The topmost page is the last one in the list.
        return  pageSandboxs.get(pageSandboxs.size()-1);
    }
    public void setAppSandbox(AppSandbox appSandbox, ESize sz,Object resView){
        this.appSandbox = appSandbox;
        this.pagerSize = sz;
        this.resView = resView;
        if(this.appSandbox!=null){
            // Built only once, so later calls with a new map or size keep the first view.
            if(luaView==null&&sz.width!=0){
                luaView = createView();
            }
            if(luaView!=null&&mViewContent!=null){
                mViewContent.removeAllViews();
                mViewContent.addView(luaView);
            }
        }
    }

    public View createView() {
        PageSandbox pageSandbox = getTopPageSandbox();
        // resView must be a Map. A null model or widget model gives a null view, which leaves the
        // container empty.
        ModelData modelData = ModelDataFactory.parse((Map) resView);
        if (modelData == null)
            return null;

        final ViewModel vm = (ViewModel) WidgetFactory.createModel(modelData);

        if (vm == null)
            return null;

        if(pagerSize.width==0){
            return null;
        }
        final ViewWidget viewWidget = (ViewWidget) WidgetFactory.createWidget(vm, pageSandbox);
        // Measures against the pager size converted by the app sandbox's scale, then places the
        // widget at the origin with that width and height before creating and laying out its view.
        ERect bss = viewWidget.measureRect(viewWidget.getPageSandbox().getAppSandbox().scale.getRefSize(pagerSize));
        viewWidget.setCurrentRect(new ERect(0.0f,0.0f,bss.width,bss.height));
        viewWidget.createView();
        viewWidget.reloadRect();
        return viewWidget.innerView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
