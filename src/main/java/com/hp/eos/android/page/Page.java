/*
 * Builds a page's root view widget from a page model, sizes it to the app window in reference
 * units, and keeps the status bar look and the parent's top padding in step with device status bar
 * changes. The constructor creates the layout root and records the orientation. onCreated runs
 * once: it loads scripts, reads metadata for the status bar, font and double-click time, then
 * builds, registers and sizes the root widget and runs the script lifecycle. Orientation changes,
 * navigation bar visibility changes and status bar changes each recompute contentSize through the
 * scale's getRefSize and call reloadSize.
 */
package com.hp.eos.android.page;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.model.StatusBarModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.ViewWidget;

import java.util.Map;

public class Page extends AbstractPagePanel implements DeviceService.OnStatusBarChangeListener {
    protected ViewWidget<ViewModel> rootWidget;
    private EOSLayout root;
    private ESize contentSize;
    private int orientation;
    /**
     * Status bar state this page wants. onFront applies it through setStatusBarModel, and onChange
     * updates its hidden and transparent flags.
     */
    public StatusBarModel mCurrentStatusBarStatus = new StatusBarModel();
    private DeviceService deviceService;
    /**
     * Taken from the root's parent in onCreated, before this page is registered as status bar
     * listener, because onChange reads and sets its top padding.
     */
    public ViewGroup group;
    private String fontName;
    private GlobalSandbox globalSandbox;

    public Page(PageModel pageModel, PageSandbox pageSandbox) {
        super(pageModel, pageSandbox);
        // Seeds the navigation-bar flag from global config so the first onFront can detect a
        // difference with the device's real state.
        mCurrentStatusBarStatus.isHiddenNav = CAPManager.isIsHiddenNav();
        root = new EOSLayout(pageSandbox.getGlobalSandbox().getContext());
        // Orientation at construction, compared later by onCreated and onConfigurationChanged to
        // detect a rotation.
        orientation = root.getResources().getConfiguration().orientation;
        globalSandbox = pageSandbox.getGlobalSandbox();
        deviceService = globalSandbox.deviceService;
    }

    @Override
    public void setContentSize(ESize contentSize) {
        this.contentSize = contentSize;
        // Before creation rootWidget can still be null, so the size is only stored; onCreated
        // computes its own size anyway.
        if (this.created) {
            reloadSize(contentSize);
        }
    }

    /**
     * Measures the root widget against the available size and pins it at the origin with the
     * measured width and height before laying it out again; it needs rootWidget to be non-null.
     */
    public void reloadSize(ESize contentSize2) {
        ERect measure = rootWidget.measureRect(contentSize2);
        rootWidget.setCurrentRect(new ERect(0, 0, measure.width, measure.height));
        rootWidget.reloadRect();
    }

    @Override
    public void onCreated() {
        // Guard that turns repeated calls into no-ops once created is set at the end.
        if (!this.created) {
            Log.d(TAG, "page:create - new log" + this);
            long startTime = System.currentTimeMillis();
            if (pageSandbox != null) {
                pageSandbox.loadScripts();
            }
            group = (ViewGroup) root.getParent();
            if (rootWidget == null) {
                ViewModel layout = pageModel.getLayout();
                if (layout == null) {
                    layout = new ViewModel();
                }
                Map<String, String> metadatas = pageModel.getMetadatas();
                String hidden = metadatas.get("statusBarHidden");
                String style = metadatas.get("statusBarStyle");
                String keyOpaque = metadatas.get("statusBarTransparent");
                String doubleClickTime = metadatas.get("DoubleClickTime");
                // App-level default font comes from the first element of an EOSList; a page-level
                // defaultFontName below overrides it.
                if (pageSandbox.getAppSandbox().getMap("metadata") != null) {
                    if (pageSandbox.getAppSandbox().getMap("metadata").get("defaultFontName") != null) {
                        Object defaultFont = pageSandbox.getAppSandbox().getMap("metadata").get("defaultFontName");
                        if (defaultFont instanceof EOSList) {
                            if (((EOSList) defaultFont).size() > 0) {
                                fontName = String.valueOf(((EOSList) defaultFont).get(0));
                            }
                        }
                    }
                }
                if (metadatas.containsKey("defaultFontName")) {
                    fontName = metadatas.get("defaultFontName");
                }
                pageSandbox.setFontName(fontName);
                //支持paddingTop模式并且padding为0的时候自动转换成透明
                if (CAPManager.isSupportPaddingTopModel && layout.getPaddingTop() != null && layout.getPaddingTop().isFixedValue() && layout.getPaddingTop().value == 0) {
                    keyOpaque = "true";
                }
                // Boolean.valueOf(null) is false, so a missing key leaves the status bar visible.
                mCurrentStatusBarStatus.isHidden = Boolean.valueOf(hidden);
                // Only the exact string "StatusBarStyleDefault" maps to style.default; any other
                // given value becomes style.lightcontent.
                if (style != null) {
                    if ("StatusBarStyleDefault".equals(style)) {
                        mCurrentStatusBarStatus.style = "style.default";
                    } else {
                        mCurrentStatusBarStatus.style = "style.lightcontent";
                    }
                }
                // With no metadata style, the device's current style is kept, and failing that
                // lightcontent.
                if (TextUtils.isEmpty(mCurrentStatusBarStatus.style)) {
                    mCurrentStatusBarStatus.style = deviceService.getStatusBarStyle();
                    if (TextUtils.isEmpty(mCurrentStatusBarStatus.style)) { //默认用白色
                        mCurrentStatusBarStatus.style = "style.lightcontent";
                    }
                }
                // Opaque and visible: the parent is padded by the status bar height when an action
                // bar exists, and scripts see statusBarEnable false. Otherwise scripts see true
                // and the transparent flag is recorded.
                if (!Boolean.valueOf(keyOpaque) && !mCurrentStatusBarStatus.isHidden) {
                    if (globalSandbox.hasActionBar()) {
                        group.setPadding(0, DeviceServiceImpl.getstatusBarHeight(), 0, 0);
                    }
                    pageSandbox.put("statusBarEnable", false);
                } else {
                    pageSandbox.put("statusBarEnable", true);
                    mCurrentStatusBarStatus.isTransparent = Boolean.valueOf(keyOpaque);
                }
                if (!TextUtils.isEmpty(doubleClickTime)) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric value, which
                    // would abort creation.
                    pageSandbox.setButtonDoubleClickTime(Integer.parseInt(doubleClickTime));
                }
                rootWidget = new ViewWidget<>(layout, root, pageSandbox);
                // Scripts reach the root widget under the layout's itemId, or under "_root" when
                // it has none.
                if (layout.itemId != null) {
                    pageSandbox.pushGlobalObject(layout.itemId, rootWidget);
                } else {
                    pageSandbox.pushGlobalObject("_root", rootWidget);
                }
                // The window size depends on the hidden and transparent flags, so it is read only
                // after they are settled above.
                ESize containerSize = deviceService.getAppWindowSize(mCurrentStatusBarStatus.isHidden, mCurrentStatusBarStatus.isTransparent);
                contentSize = pageSandbox.getAppSandbox().scale.getRefSize(containerSize);
                reloadSize(contentSize);
                // The view is created after reloadSize, so the widget already has its rectangle.
                rootWidget.createView();
            }
            // Registered before the script lifecycle runs so status bar changes made from then on
            // reach onChange.
            deviceService.setStatusBarModelListener(this);
            if (rootWidget == null) {
                return;
            }
            if (pageSandbox != null) {
                // A LuaErrorException from the script's onCreated is caught here, so the page
                // still reaches created = true.
                try {
                    pageSandbox.lifecycle.onCreated(context);
                } catch (LuaErrorException e) {

                }
            }

            // When orientation still matches construction, the size is read again after the
            // scripts ran; otherwise the contentSize computed earlier is kept.
            if (orientation == root.getResources().getConfiguration().orientation) {
                ESize containerSize2 = deviceService.getAppWindowSize(mCurrentStatusBarStatus.isHidden, mCurrentStatusBarStatus.isTransparent);
                contentSize = pageSandbox.getAppSandbox().scale.getRefSize(containerSize2);
            }
            reloadSize(contentSize);
            this.created = true;
        }
    }

    @Override
    public void onConfigurationChanged() {
        // Acts only on a real rotation, and uses the window size without the status bar flags,
        // unlike reLoadRect.
        if (orientation != root.getResources().getConfiguration().orientation) {
            ESize containerSize = deviceService.getAppWindowSize();
            contentSize = pageSandbox.getAppSandbox().scale.getRefSize(containerSize);
            orientation = root.getResources().getConfiguration().orientation;
            reloadSize(contentSize);
        }
    }

    @Override
    public void reLoadRect() {
        if (rootWidget != null && pageSandbox != null) {
            // Recomputes from the current hidden and transparent flags; it does nothing before the
            // root widget exists.
            ESize containerSize = deviceService.getAppWindowSize(mCurrentStatusBarStatus.isHidden, mCurrentStatusBarStatus.isTransparent);
            contentSize = pageSandbox.getAppSandbox().scale.getRefSize(containerSize);
            reloadSize(contentSize);
        }

    }

    public boolean isFront() {
        return this.front;
    }

    @Override
    public void onFront() {
        if (!this.front) {
            long startTime = System.currentTimeMillis();
            // If navigation bar visibility changed since the last stored value, the page is
            // resized first and the new value stored, so the next onFront resizes only on another
            // change.
            if (deviceService.getNavigationBarHidden() != mCurrentStatusBarStatus.isHiddenNav) {
                reLoadRect();
                mCurrentStatusBarStatus.isHiddenNav = deviceService.getNavigationBarHidden();
            }
            if (rootWidget != null) {
                // Reapplies this page's status bar model each time it comes to the front, with
                // this page as listener.
                deviceService.setStatusBarModel(mCurrentStatusBarStatus, this);
                rootWidget.onFront();
            }
            super.onFront();
            this.front = true;
            Log.d(TAG, "page:onFront - use time new log ----" + (System.currentTimeMillis() - startTime) + "===" + this);
        }
    }

    @Override
    public void onBackend() {
        if (isFront()) {
            Log.d(TAG, "page:backend - " + this);
            if (rootWidget != null) {
                rootWidget.onBackend();
            }
            super.onBackend();
            this.front = false;
        }
    }

    @Override
    public void onDestroy() {
        // The root widget is destroyed only for a created page, but globalSandbox is cleared in
        // every case.
        if (this.isCreated()) {
            Log.d(TAG, "page:destory - " + this);
            if (rootWidget != null) {
                rootWidget.onDestroy();
            }
        }
        globalSandbox = null;
        super.onDestroy();
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public String toString() {
        return "<" + Page.class.getName() + " model=" + pageModel + ">";
    }

    @Override
    public void onChange(StatusBarModel statusBarModel) {
        // Each branch resizes only when the parent's padding differs from the target. Example:
        // hidden with paddingTop 24 sets padding 0 and resizes; hidden with padding already 0 only
        // stores the flags.
        ESize containerSize = deviceService.getAppWindowSize();
        if (statusBarModel.isHidden) {
            if (group.getPaddingTop() != 0) {
                group.setPadding(0, 0, 0, 0);
                contentSize = pageSandbox.getAppSandbox().scale.getRefSize(containerSize);
                reloadSize(contentSize);
            }
        } else {
            if (!statusBarModel.isTransparent) {
                if (group.getPaddingTop() != DeviceServiceImpl.getstatusBarHeight()) {
                    // Without an action bar the padding stays as it was, yet the page is still
                    // resized; because the padding still differs, the next opaque change repeats
                    // this branch.
                    if (globalSandbox.hasActionBar()) {
                        group.setPadding(0, DeviceServiceImpl.getstatusBarHeight(), 0, 0);
                    }
                    contentSize = pageSandbox.getAppSandbox().scale.getRefSize(containerSize);
                    reloadSize(contentSize);
                }
            } else {
                if (group.getPaddingTop() != 0) {
                    group.setPadding(0, 0, 0, 0);
                    contentSize = pageSandbox.getAppSandbox().scale.getRefSize(containerSize);
                    reloadSize(contentSize);
                }
            }
        }

        // Flags are stored after the padding work in every case, so the next reLoadRect or onFront
        // uses the latest state.
        mCurrentStatusBarStatus.isHidden = statusBarModel.isHidden;
        mCurrentStatusBarStatus.isTransparent = statusBarModel.isTransparent;
    }

    /**
     * Holds the font resolved in onCreated, which is also passed to pageSandbox; the setter
     * changes only this field.
     */
    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }
}
