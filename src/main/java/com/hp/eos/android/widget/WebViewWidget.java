package com.hp.eos.android.widget;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

import java.io.File;

/**
 * The "webview" widget: a WebView that opens the model's src, a URL or a file of the app. A
 * video that a page plays full screen covers the window until it ends or the back key closes it
 * ({@link #xCustomView} and {@link #videoWebChromeclient}, which the page controller reads).
 */
public class WebViewWidget extends AbstractUIWidget<WebViewModel> {

    /** The full-screen view of a web page's video, while it shows. */
    public static View xCustomView;
    /** The chrome client of the last web view made; it shows and hides the full-screen video. */
    public static VideoChromeClient videoWebChromeclient;

    /**
     * The callback for the full-screen video that is showing. It is set and cleared together with
     * xCustomView.
     */
    private static WebChromeClient.CustomViewCallback customViewCallback;

    private WebView webView;

    public WebViewWidget(WebViewModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // This static is replaced by every web view that is made, so only the newest client can be
        // reached through it.
        videoWebChromeclient = new VideoChromeClient();
        webView.setWebChromeClient(videoWebChromeclient);
        if (model.getSrc() != null) {
            loadURL(model.getSrc());
        }
    }

    @Override
    public View innerView() {
        return webView;
    }

    /** Opens a URL, or a file of the app given by its path. */
    @UIThread
    public void loadURL(String url) {
        // The model keeps the URL as given, not the file URL it may resolve to.
        model.setSrc(url);
        // A URL without a scheme is a path of an app file and is loaded as a file URI. When the
        // path resolves to no file, it is loaded as given.
        if (Uri.parse(url).getScheme() == null) {
            File file = pageSandbox.resolveFile(url);
            if (file != null) {
                url = Uri.fromFile(file).toString();
            }
        }
        webView.loadUrl(url);
    }

    /** Shows HTML whose relative links are files of the app. */
    @UIThread
    public void loadHTML(String html) {
        // The trailing slash makes relative links resolve inside the folder rather than next to
        // it.
        String base = Uri.fromFile(pageSandbox.getFolder(".")).toString() + "/";
        webView.loadDataWithBaseURL(base, html, "text/html", "utf-8", null);
    }

    @Override
    public void onDestroy() {
        // Only the client this widget made hides its video and clears the static. A newer web
        // view's client is left alone.
        if (videoWebChromeclient != null && videoWebChromeclient.owner() == this) {
            videoWebChromeclient.onHideCustomView();
            videoWebChromeclient = null;
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Puts a page's full-screen video over the whole window, and takes it away again.
     */
    public class VideoChromeClient extends WebChromeClient {

        WebViewWidget owner() {
            return WebViewWidget.this;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one full-screen video shows at a time. A second request is refused at once by
            // reporting it as hidden.
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The root view of the web view's window must be a ViewGroup so the video can cover
            // it.
            ViewGroup window = (ViewGroup) webView.getRootView();
            window.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            xCustomView = view;
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            if (xCustomView == null) {
                return;
            }
            // The video is removed only if it is still in a parent.
            if (xCustomView.getParent() != null) {
                ((ViewGroup) xCustomView.getParent()).removeView(xCustomView);
            }
            xCustomView = null;
            // The callback is told after the view is gone, and then cleared so it is told only
            // once.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }
    }
}
