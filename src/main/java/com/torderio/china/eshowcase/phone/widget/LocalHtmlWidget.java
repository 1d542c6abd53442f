package com.torderio.china.eshowcase.phone.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.utils.MimeTypeUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.model.LocalHtmlModel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalHtmlWidget extends AbstractUIWidget<LocalHtmlModel> implements LocalHtmlWidgetDelegate {
    public final static String SNAP = "snap";

    private WebView webView;
    private WebSettings webSettings;
    private GestureDetector gdt;
    private AlertDialog alert;
    /**
     * Zero-length array used only as the monitor that a background caller of getContentSnapshot
     * waits on.
     */
    private Object[] imageLock = new Object[0];
    /**
     * Guarded by imageLock: true while a snapshot posted to the UI thread has not yet finished.
     */
    private boolean genImage = false;
    private String initSrc;
    private NetworkService networkService = NetworkService.networkService;
    /**
     * One Lua handler per URL scheme; registering the same scheme again replaces the earlier
     * handler.
     */
    private HashMap<String, LuaFunction> schemeHandlerMap = new HashMap<String, LuaFunction>();

    public LocalHtmlWidget(LocalHtmlModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }


    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreateView(Context context) {
        // Walks up at most two levels of parent activities and uses the outermost one found as the
        // context for the WebView, its client and the gesture detector.
        Context parentContext = context;
        if (((Activity) context).getParent() != null) {
            parentContext = ((Activity) context).getParent();
            if (((Activity) context).getParent().getParent() != null) {
                parentContext = ((Activity) context).getParent().getParent();
            }
        }
        this.webView = new WebView(parentContext);
        this.webSettings = webView.getSettings();
        /** 为"user-Agent"设置前缀 **/
        if (SystemConfig.CURRENT != null) {
            String userAgent = webSettings.getUserAgentString();
            // The configured app agent goes first, followed by the WebView's default string,
            // separated by one space.
            webSettings.setUserAgentString(SystemConfig.CURRENT.getHttpUserAgent() + " " + userAgent);
        }

        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setSupportZoom(false);
        this.webSettings.setBuiltInZoomControls(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);

        // this make the webview could accept focus.
        this.webView.setFocusable(true);
        this.webView.requestFocus();
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");

        this.webView.setWebViewClient(new TheWebViewClient(parentContext));

        this.webView.setWebChromeClient(new WebChromeClient());
        // Taps go through this detector so a single tap can run the model's onTouch script or
        // function.
        gdt = new GestureDetector(parentContext, new GestureListener());

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View sender, MotionEvent e) {
                // Returning the detector's result means a tap consumed by onTouch is not passed on
                // to the WebView.
                return gdt.onTouchEvent(e);
            }
        });

        if (model.getFilePath() != null) {
            model.setFilePath("file://" + model.getFilePath());
            loadURL(model.getFilePath());
        }
    }

    @Override
    public View innerView() {
        return this.webView;
    }

    @Override
    public void onCreated() {
        super.onCreated();
        if (model.getFilePath() != null) {
            this.loadURL(model.getFilePath());
        }
    }

    @Override
    public void setSchemeHandler(String scheme, LuaFunction fn) {
        this.schemeHandlerMap.put(scheme, fn);
    }

    @Override
    public void execute(String js) {
        Log.d(TAG, "js:----------------------------" + js);
        // Wrapping the code in try/catch inside a javascript: URL means a script error or an
        // undefined function is silently ignored instead of breaking the page.
        this.webView.loadUrl("javascript: try{" + js + ";}catch(err){;}");
    }

    @Override
    public void onBackend() {
        super.onBackend();
        // Lets the page react to going to the background if it defines a global onBackend
        // function; pages without one are unaffected.
        this.execute("try{onBackend();}catch(e){;}");
    }

    @Override
    protected void applyBackground(View view) {

    }

    public void processLua(String url) {
        Log.i("i", "进来了----------------2" + url);
        if (url == null) return;

        String nurl = url.replace("lua:///", "");
        JSONObject json;
        try {
            json = new JSONObject(nurl);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        StringBuilder buf = new StringBuilder();
        String head = (String) json.opt("head");
        if (head != null) {
            buf.append(head.toString()).append("\n");
        }

        String luaFunction = (String) json.opt("func");
        if (luaFunction == null) {
            Log.i("i", "进来了----------------4" + nurl);
        } else {
            buf.append(luaFunction);
            Log.i("i", "------------------" + buf.toString());

            Object arg = json.opt("arg");
            // An empty string argument gives a call with no arguments; a missing, numeric or
            // object "arg" also calls the function with no arguments, through the later branch.
            if (arg instanceof String) {
                String argStr = (String) arg;
                if (argStr == null || argStr.length() == 0) {
                    buf.append("()");
                    Log.d(TAG, "exe lua no arg:" + buf.toString());
                    OSUtils.execute(buf.toString(), pageSandbox);
                } else {
                    /**
                     * to handle "\\uxxxx\\uyyyy" here
                     */
                    int pos = -1;
                    // Each escape found is cut as six characters, backslash, "u" and four hex
                    // digits, decoded to one character, and every identical escape in the string
                    // is replaced at once before searching again.
                    while ((pos = argStr.indexOf("\\u")) != -1) {
                        String strCode = argStr.substring(pos, pos + 6);
                        argStr = argStr.replace(strCode, decodeUnicode(strCode));
                    }
                    String argName = "webview_process_arg";
                    // The argument travels as a Lua global instead of being pasted into the
                    // source, so quotes or newlines in it cannot change the Lua code.
                    pageSandbox.pushGlobalObject(argName, argStr);
                    buf.append("(" + argName + ")");
                    Log.d(TAG, "exe lua with arg:" + buf.toString() + "============>:" + argStr);
                    pageSandbox.runLuaBufferDirect(buf.toString(), null);
                }
            } else {
                Log.d(TAG, "Unknown Type: " + arg);
                buf.append("()");
                Log.d(TAG, buf.toString());
                pageSandbox.runLuaBufferDirect(buf.toString(), null);
            }

            // send command to html
            String sent = json.optString("sent");
            if (StringUtils.isNotEmpty(sent)) {
                final String javascriptSection = sent + "()";
                // Posted to the UI thread because WebView calls must happen there, while this
                // method may be reached from other threads.
                RuntimeContext.runOnUiThread(new Runnable() {
                    public void run() {
                        execute(javascriptSection);
                    }
                });
            }

        }
    }

    @Override
    public void loadURL(String url) {
        // An empty URL or a destroyed WebView loads nothing; the busy indicator is stopped so a
        // spinner started earlier does not stay on screen.
        if (StringUtils.isEmpty(url) || this.webView == null) {
            if (model.isShowBusy()) {
                DialogService.dialogService.stopBusy();
            }
        } else {
            this.webView.loadUrl(url);
        }
    }

    /**
     * Turns a link into a loadable URL. ${SECURE_CODE} and ${USER_SN} are filled from the global
     * sandbox, with empty text when unset. A string that is already a valid URL is returned as is;
     * otherwise it is looked up as a file, and failing that, resolved against currentUrl.
     */
    private String parseUrl(String currentUrl, String url) {
        // check secure code
        String secureCode = StringUtils.trimToEmpty(GlobalSandbox
                .sandbox().getSecureCode());
        String userSN = StringUtils.trimToEmpty(GlobalSandbox.sandbox()
                .getUserSN());
        url = url.replace("${SECURE_CODE}", secureCode).replace("${USER_SN}", userSN);

        if (!URLUtil.isValidUrl(url)) {
            // not valid URL, try to find the file
            String decodedUrl = Uri.decode(url);
            // Only the part before the first '?' names the file; a '?' at position 0 is not
            // treated as a query.
            int pos = decodedUrl.indexOf('?');
            String fileName = decodedUrl;
            if (pos > 0) {
                fileName = decodedUrl.substring(0, pos);
            }

            boolean pageNotFound = false;
            File file = pageSandbox.resolveFile(fileName);
            if (file == null || !file.exists()) {
                pageNotFound = true;
                if (!fileName.startsWith("app://")) {
                    // not app resources
                    // try again, treat data relative
                    file = pageSandbox.getDataFile(fileName);
                    if (file != null && file.exists()) {
                        pageNotFound = false;
                    } else {
                        // try again, treat absolute
                        file = new File(fileName);
                        if (file.exists()) {
                            pageNotFound = false;
                        }
                    }
                }
            }

            if (pageNotFound && StringUtils.isNotEmpty(currentUrl)) {
                URL target;
                try {
                    target = new URL(new URL(currentUrl), url);
                    url = target.toString();
                } catch (MalformedURLException exp) {
                    DialogService.dialogService.alertAsync("page not found",
                            url, "ok");
                    url = null;
                }
            } else {
                Uri uri = Uri.fromFile(file);
                if (pos > 0) {
                    // with query
                    url = uri.toString() + decodedUrl.substring(pos);
                } else {
                    url = uri.toString();
                }
            }
        }

        return url;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Memory, history and cache are cleared and the view hidden before destroy; webView is
        // then set to null, which the load and snapshot paths check.
        this.webView.freeMemory();
        this.webView.clearHistory();
        this.webView.clearCache(true);
        this.webView.setVisibility(View.GONE);
        this.webView.destroy();
        this.webView = null;
    }

    @Override
    public void release() {
    }

    private String decodeUnicode(String str) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int end;
        while (true) {
            if (start <= -1) {
                break;
            }
            end = str.indexOf("\\\\u", start + 2);
            String charStr;
            if (end == -1) {
                charStr = str.substring(start + 2, str.length());
            } else {
                charStr = str.substring(start + 2, end);
            }
            char letter = (char) Integer.parseInt(charStr, 16);
            sb.append(String.valueOf(letter));
            start = end;
        }
        return sb.toString();
    }

    @Override
    public void onFront() {
        super.onFront();
        // Gives the WebView keyboard focus again whenever the page returns to the front.
        this.webView.requestFocus();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A string onTouch is run as Lua source, a Lua function is called with this widget;
            // any other value leaves the tap unconsumed.
            System.out.print("local html widget detect onTouch gestrue");
            boolean ret = false;
            if (model.getOnTouch() instanceof String) {
                OSUtils.executeDirect(model.getOnTouch(), pageSandbox);
                ret = true;
            } else if (model.getOnTouch() instanceof LuaFunction) {
                LuaFunction func = (LuaFunction) model.getOnTouch();
                func.executeWithoutReturnValue(LocalHtmlWidget.this);
                ret = true;
            }
            return ret;
        }

    }

    private final class TheWebViewClient extends WebViewClient {
        /**
         * The context used to start external activities, which is the outermost parent activity
         * chosen in onCreateView.
         */
        private Context context;

        public TheWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            String url = networkService.urldecode(urlStr);
            try {
                if (webView == null) {
                    DialogService.dialogService.stopBusy();
                }
                Log.d(TAG, "shouldOverrideUrlLoading url:---------" + url);

                String protocol = null;
                try {
                    // java.net.URI is tried first and java.net.URL as a fallback; if both fail the
                    // scheme stays null.
                    protocol = new URI(url).getScheme();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        protocol = new URL(url).getProtocol();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // Registered scheme handlers take priority over the built-in prefixes below; the
                // handler receives a delegate for this widget and the decoded URL.
                if (schemeHandlerMap.containsKey(protocol)) {
                    LuaFunction func = schemeHandlerMap.get(protocol);
                    func.executeWithoutReturnValue(DelegateFactory.create(LocalHtmlWidget.this), url);
                    return true;
                }

                if (url.startsWith("about:")) {
                    return true;
                }

                if (url.startsWith("lua:///")) {
                    // only the app's own pages, loaded from files, may run Lua
                    if (URLUtil.isFileUrl(view.getUrl())) {
                        processLua(url);
                    }
                    return true;
                }

                if (url.startsWith("external:")) {
                    // for external url, try to load them by external program!
                    String externalUrl = parseUrl(view.getUrl(), url.substring("external:".length()));
                    if (externalUrl != null && URLUtil.isValidUrl(externalUrl)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // A known MIME type is set together with the data so the system can pick
                        // an app by file type, e.g. a viewer for a PDF file URL.
                        String mimeType = MimeTypeUtils.getMimeType(externalUrl);
                        if (mimeType != null) {
                            intent.setDataAndType(Uri.parse(externalUrl), mimeType);
                        } else {
                            intent.setData(Uri.parse(externalUrl));
                        }
                        try {
                            context.startActivity(intent);
                        } catch (Exception exp) {
                            Log.w("Unable to open the url by using external program: "
                                    + externalUrl, exp);
                            // If no activity can handle the intent, the URL is loaded inside this
                            // WebView instead.
                            view.loadUrl(externalUrl);
                        }
                    }
                    return true;
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            return false;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The indicator is shown only when the model asks for it and the view is still alive.
            if (model.isShowBusy() && webView != null) {
                DialogService.dialogService.startBusy("", null);
            }
            // if there is no webview, stop busy
            if (webView == null && model.isShowBusy()) {
                DialogService.dialogService.stopBusy();
            }
        }

        public void onLoadResource(WebView view, String url) {
            // The busy indicator is stopped as soon as any resource starts loading, so it shows
            // only until the page begins to arrive.
            if (model.isShowBusy()) {
                DialogService.dialogService.stopBusy();
            }
            super.onLoadResource(view, url);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stopped unconditionally, even when showBusy is off.
            DialogService.dialogService.stopBusy();
        }

        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            Log.d(TAG, errorCode + ":" + description + ":" + failingUrl);
            DialogService.dialogService.stopBusy();

            // On a load error the sandbox page "error/no-connection.html" replaces the content
            // when that file exists; otherwise the WebView keeps its own error display.
            File noConnFile = pageSandbox.resolveFile("error/no-connection.html");
            String noConnFn = noConnFile != null ? noConnFile.getAbsolutePath() : null;
            if (noConnFn != null) {
                File f = new File(noConnFn);
                if (f.exists()) {
                    loadURL("file://" + noConnFn);
                }
            }
        }
    }

    public void showMessage(Map<String, Object> msg) {

        String title = null, message = null;
        // Milliseconds; stays 1000 when "expireTime" is absent, zero or unparsable, since
        // NumberUtils.toFloat returns 0 for text it cannot read; e.g. "2500" gives 2.5 seconds.
        float expireTime = 1000;
        if (msg.get("title") != null)
            title = msg.get("title").toString();
        if (msg.get("message") != null)
            message = msg.get("message").toString();
        if (msg.get("expireTime") != null && NumberUtils.toFloat(msg.get("expireTime").toString()) != 0)
            expireTime = NumberUtils.toFloat(msg.get("expireTime").toString());
        final AlertDialog alertView = new AlertDialog.Builder(webView.getContext()).create();
        alertView.setTitle(title);
        alertView.setMessage(message);
        // The dialog cannot be dismissed by the user; the delayed runnable on the WebView's
        // handler is what closes it.
        alertView.setCancelable(false);
        alertView.show();
        webView.postDelayed(new Runnable() {
            public void run() {
                alertView.dismiss();
            }
        }, (int) expireTime);

    }

    @Override
    public void loadHTML(Object content, String packageName) {
        try {
            if (content instanceof String) {
                // The base URL is the package folder with a trailing slash, so relative links in
                // the HTML resolve to files in that package. Content that is not a String is
                // ignored.
                String baseURL = "file://" + pageSandbox.getFolder(packageName).getAbsolutePath() + "/";
                webView.loadDataWithBaseURL(baseURL, (String) content, "text/html", "utf-8", null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setData(Object data) {
        // Keys are applied in a fixed order: src, disableFormData, enablePlugin, zoomable,
        // showBusy, srcPackage; when both src and srcPackage are given, the srcPackage load is
        // issued last. showBusy is skipped when the WebView does not exist.
        if (data instanceof Map<?, ?>) {
            Map<String, Object> dataMap = (Map<String, Object>) data;
            String src = (String) dataMap.get("src");
            if (src != null) {
                this.setSrc(src);
            }

            Object disableFormData = dataMap.get("disableFormData");
            if (disableFormData != null) {
                this.setDisableFormData(disableFormData);
            }

            Object enablePlugin = dataMap.get("enablePlugin");
            if (enablePlugin != null) {
                this.setEnablePlugin(enablePlugin);
            }

            Object zoomable = dataMap.get("zoomable");
            if (zoomable != null) {
                this.setZoomable(zoomable);
            }

            Object showBusy = dataMap.get("showBusy");
            if (showBusy != null && webView != null) {
                this.setShowBusy(showBusy);
            }
            String srcPackage = (String) dataMap.get("srcPackage");
            if (srcPackage != null) {
                this.setSrcPackage(srcPackage);
            }

        }
    }

    private void setCoverMessage(String message) {
        alert.setMessage(message);
        alert.show();
    }

    private void hideCoverMessage() {
        alert.dismiss();
    }

    public String getFilePath() {
        return model.getFilePath();
    }

    public void _LUA_setFilePath(String filePath) {
        model.setFilePath("file://" + filePath);
        this.loadURL(model.getFilePath());
    }

    public String getSrc() {
        return model.getSrc();
    }

    public String getSrcPackage() {
        return model.getSrcPackage();
    }

    public void setSrcPackage(String srcPackage) {
        model.setSrcPackage(srcPackage);
        String url = "file://" + pageSandbox.getDataPath()
                + "/"
                + model.getSrcPackage()
                + "/index.html";
        this.loadURL(url);
    }

    public void setOnTouch(Object onTouch) {
        model.setOnTouch(onTouch);
    }

    public void setSrc(String src) {
        model.setSrc(src);
        this.loadURL(model.getSrc());
    }

    public boolean getDisableFormData() {
        return model.isDisableFormData();
    }

    public void setDisableFormData(Object disableFormData) {
        // Accepts a Boolean or text read by BooleanUtils.toBoolean, where "true", "on" and "yes"
        // give true and other text gives false. Only true changes the WebView: saving form data is
        // disabled and stored form data cleared; false only updates the model.
        if (disableFormData != null) {
            boolean flag = false;
            if (disableFormData instanceof Boolean) {
                flag = (Boolean) disableFormData;
            } else {
                flag = BooleanUtils.toBoolean(disableFormData.toString());
            }
            model.setDisableFormData(flag);
            if (model.isDisableFormData()) {
                webSettings.setSaveFormData(false);
                webView.clearFormData();
            }
        }
    }

    public boolean getEnablePlugin() {
        return model.isEnablePlugin();
    }

    /**
     * Same Boolean-or-text parsing as setDisableFormData; only true changes the WebView, turning
     * the plugin state on.
     */
    public void setEnablePlugin(Object enablePlugin) {
        if (enablePlugin != null) {
            boolean flag = false;
            if (enablePlugin instanceof Boolean) {
                flag = (Boolean) enablePlugin;
            } else {
                flag = BooleanUtils.toBoolean(enablePlugin.toString());
            }
            model.setEnablePlugin(flag);
            if (model.isEnablePlugin()) {
                webSettings.setPluginState(WebSettings.PluginState.ON);
            }
        }
    }

    public boolean getZoomable() {
        return model.isZoomable();
    }

    /**
     * Same parsing as the other flag setters; only true turns on zoom and the built-in zoom
     * controls, while false is recorded in the model without changing the settings set in
     * onCreateView.
     */
    public void setZoomable(Object Zoomable) {
        if (Zoomable != null) {
            boolean flag = false;
            if (Zoomable instanceof Boolean) {
                flag = (Boolean) Zoomable;
            } else {
                flag = BooleanUtils.toBoolean(Zoomable.toString());
            }
            model.setZoomable(flag);
            if (model.isZoomable()) {
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
            }
        }
    }

    public boolean getShowBusy() {
        return model.isShowBusy();
    }

    /**
     * Only stores the flag; the page client reads it on each page start and resource load.
     */
    public void setShowBusy(Object ShowBusy) {
        if (ShowBusy != null) {
            boolean flag = false;
            if (ShowBusy instanceof Boolean) {
                flag = (Boolean) ShowBusy;
            } else {
                flag = BooleanUtils.toBoolean(ShowBusy.toString());
            }
            model.setShowBusy(flag);
        }
    }

    @Override
    public LuaImage getContentSnapshot() {
        final LuaImage[] imageWrapper = new LuaImage[1];

        LuaImage img = null;
        if (webView == null) {
            img = null;
        } else if (RuntimeContext.isMainThread()) {
            imageWrapper[0] = getContentSnapshotInner();
            img = imageWrapper[0];
        } else {
            // The caller holds imageLock while posting, and wait releases it, so the UI runnable
            // can take the lock, clear genImage and wake this thread.
            synchronized (imageLock) {
                genImage = true;

                RuntimeContext.runOnUiThread(new Runnable() {
                    public void run() {
                        imageWrapper[0] = getContentSnapshotInner();
                        synchronized (imageLock) {
                            genImage = false;
                            imageLock.notifyAll();
                        }
                    }
                });

                while (genImage) {
                    try {
                        // The one-second timeout makes the loop re-check genImage instead of
                        // depending only on notifyAll.
                        imageLock.wait(1000);
                    } catch (InterruptedException e) {
                        imageLock.notifyAll();
                    }
                }
            }

            img = imageWrapper[0];
        }

        return img;
    }

    private LuaImage getContentSnapshotInner() {
        LuaImage image = null;

        try {
            Picture picture = webView.capturePicture();
            // The bitmap matches the full captured content size, not just the visible area, and
            // uses RGB_565, so transparency is not kept; any exception, such as a zero-sized
            // picture making createBitmap throw, yields null.
            Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(),
                    picture.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawPicture(picture);
            image = LuaImage.create(bitmap);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return image;
    }

}
