/*
 * Hosts a page-turning book reader inside a full-size RelativeLayout and connects it to script
 * callbacks. onCreateView must run before loadBook, which fills the container with a reader view
 * built by QPReaderFrameUtill, and onDestroy closes that reader. The reader reports back through
 * the listener methods here. Each turn, will-turn, parsed and tap event looks up a handler stored
 * on the model: a String runs through OSUtils.executeDirect in the page sandbox, a LuaFunction is
 * called with this widget, and any other value, null included, is ignored. Page queries and jumps
 * go straight to the reader's static state, so they reflect the most recently loaded book.
 */
package com.torderio.china.eshowcase.phone.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.model.MoueeBookViewModel;
import com.zallato.reader.QPReaderFrameUtill;
import com.zallato.reader.view.book.QPPDFReaderListener;
import com.zallato.reader.view.book.model.QPContentOutlineItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoueeBookViewWidget extends
        AbstractUIWidget<MoueeBookViewModel> implements
        IMoueeBookViewWidgetDelegate, QPPDFReaderListener {
    /**
     * The reader view currently in the container; each loadBook replaces it.
     */
    private View readerView;
    private RelativeLayout container;
    /**
     * Tap detector for the most recently loaded page. didLoadPage replaces it each time, and every
     * page's touch listener reads this shared field when it fires.
     */
    private GestureDetector gdt;

    public MoueeBookViewWidget(MoueeBookViewModel model,
            final PageSandbox pageSandbox) {
        super(model, pageSandbox);

    }

    @Override
    protected void onCreated() {
        super.onCreated();
    }

    @Override
    public void onDestroy() {
        // Closes the reader's static state before the base class tears the widget down.
        QPReaderFrameUtill.close();
        super.onDestroy();
    }

    @Override
    protected void onCreateView(Context context) {
        super.onCreateView(context);
        Log.d(TAG, "onCreateView");

        // The container exists only from this point on, and loadBook and innerView depend on it. A
        // load before this point is caught, printed, and shows nothing.
        container = new RelativeLayout(RuntimeContext.getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(lp);
    }

    @Override
    public View innerView() {
        return container;
    }

    public void setOnTurnPage(Object onTurnPage) {
        model.setOnTurnPage(onTurnPage);

    }

    public void setWillTurnPage(Object willTurnPage) {
        model.setWillTurnPage(willTurnPage);
    }

    public void setOnPageTouched(Object onPageTouched) {
        model.setOnPageTouched(onPageTouched);

    }

    public void setOnBookParsed(Object onBookParsed) {
        model.setOnBookParsed(onBookParsed);

    }

    @Override
    public void loadBook(String bookPath) {
        Log.d(TAG, "loadBook " + bookPath);
        try {
            // Clears the previous reader view and closes its reader, so a repeated load opens the
            // new book instead of stacking readers in the container.
            container.removeAllViews();
            QPReaderFrameUtill.close();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Uses the page's activity to read display metrics and falls back to the
            // application-wide context when the page has none.
            Context context = this.getPageSandbox().getPage().getActivity();
            if (context == null) {
                context = RuntimeContext.getContext();
            }
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            // The reader is sized to the whole screen in pixels, not to the widget's frame. For
            // example, a 1080x1920 display gives Rect(0, 0, 1080, 1920).
            Rect size = new Rect(0, 0, screenWidth, screenHeight);
            int num = 1;
            readerView = QPReaderFrameUtill.initFrameView(
                    RuntimeContext.getContext(), 1122, bookPath, num, size,
                    this);
            container.addView(readerView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Runs the page-touched handler on a completed single tap and consumes the tap whatever
         * type the handler is.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (model.getOnPageTouched() instanceof String) {
                OSUtils.executeDirect(model.getOnPageTouched(), pageSandbox);
            } else if (model.getOnPageTouched() instanceof LuaFunction) {
                LuaFunction func = (LuaFunction) model.getOnPageTouched();
                func.executeWithoutReturnValue(MoueeBookViewWidget.this);
            }

            return true;
        }

    }

    @Override
    public void didLoadPage(ViewGroup pageView, int pageNumber) {
        gdt = new GestureDetector(pageView.getContext(), new GestureListener());
        // Moves the event to screen coordinates and hands it to the page's parent, which must be a
        // ViewGroup. It then feeds the same event object to the tap detector, so the detector also
        // sees raw coordinates. Returning true consumes every touch on the page.
        pageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent pageFlipEvent = event;
                pageFlipEvent.setLocation(event.getRawX(), event.getRawY());
                ((ViewGroup) v.getParent()).onTouchEvent(pageFlipEvent);
                gdt.onTouchEvent(event);
                return true;
            }
        });

    }

    @Override
    public void didTurnPage(int index) {

        // Runs after the reader has moved to a page; the index is not passed on to the handler.
        if (model.getOnTurnPage() instanceof String) {
            OSUtils.executeDirect(model.getOnTurnPage(), pageSandbox);
        } else if (model.getOnTurnPage() instanceof LuaFunction) {
            LuaFunction func = (LuaFunction) model.getOnTurnPage();
            func.executeWithoutReturnValue(this);
        }

    }

    @Override
    public void documentParsed() {
        if (model.getOnBookParsed() instanceof String) {
            OSUtils.executeDirect(model.getOnBookParsed(), pageSandbox);
        } else if (model.getOnBookParsed() instanceof LuaFunction) {
            LuaFunction func = (LuaFunction) model.getOnBookParsed();
            func.executeWithoutReturnValue(this);
        }

    }

    /**
     * Supplies no local path for any online media item.
     */
    @Override
    public String localPathForOnlineMedia(int index, String urlString,
            String relativePath) {

        return null;
    }

    @Override
    public boolean onlineMediaDidDownload(String path) {

        return false;
    }

    @Override
    public void willAnimateRotatePageView(int pageNumber, ViewGroup pageView) {

    }

    @Override
    public void invokeEshowcasePlayer(Map map) {

    }

    @Override
    public void releasePage(int pageNumber) {

    }

    @Override
    public void willTurnPage(int index) {
        if (model.getWillTurnPage() instanceof String) {
            OSUtils.executeDirect(model.getWillTurnPage(), pageSandbox);
        } else if (model.getWillTurnPage() instanceof LuaFunction) {
            LuaFunction func = (LuaFunction) model.getWillTurnPage();
            func.executeWithoutReturnValue(this);
        }

    }

    @Override
    public void switchToPage(int index) {
        // Passes the index to the reader as given, with no range check here.
        QPReaderFrameUtill.turnPageWithPageNumber(index);

    }

    @Override
    public List<Object> tableOfContent() {
        List<Object> result = new ArrayList<Object>();
        // Exports only first-level outline entries. Each becomes a map with pageNumber, label,
        // description and thumbnail keys, and an empty outline gives an empty list.
        List<QPContentOutlineItem> toc = QPReaderFrameUtill.toc().fisrtLevelOutLines;
        for (QPContentOutlineItem value : toc) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("pageNumber", value.page);
            map.put("label", value.title);
            map.put("description", value.description);
            map.put("thumbnail", value.thumbnailResource);
            result.add(map);
        }

        return result;
    }

    @Override
    public int totalPageNumber() {
        // Page counts come from the reader's static state, not from this widget.
        return QPReaderFrameUtill.totalPageNumbers();
    }

    @Override
    public int currentPageNumber() {
        return QPReaderFrameUtill.currentPageNumber();
    }

}
