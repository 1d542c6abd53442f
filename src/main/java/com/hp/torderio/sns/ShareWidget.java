/*
 * Builds a share panel of up to six icon buttons in two rows of three cells, and routes each tap
 * either to an SMS compose intent or to one of the social share services. Script code configures
 * it: setShareparams stores each entry map in mShareData under its "name" and passes the joined
 * names to setSharetype, which packs the matching buttons into the cells in order. A tap checks
 * connectivity, then binds the user serial if the service is not bound; otherwise it shows a
 * waiting dialog, asks the script callback for an image on a worker thread, and starts
 * ShareActivity with the stored entry's fields. Services, the log function and the app sandbox
 * reach ShareActivity through its static fields, while setSendweixin publishes directly through
 * the WeiXin service.
 */
package com.hp.torderio.sns;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.BitmapImageWrapper;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.torderio.lib.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onCreateView must run before setSharetype, setShareparams or any tap, because the cells,
 * buttons, services' user serial and waiting dialog are all created there.
 */
public class ShareWidget extends AbstractUIWidget<ShareModel> implements ShareWidgetDelegate {

    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    private RelativeLayout innerView;
    private ImageView titleView;

    private LinearLayout contentView1;
    private LinearLayout contentView2;

    private TextImageView sms;
    private TextImageView weiXin;
    private TextImageView sinaWeiBo;
    private TextImageView tencentWeiBo;
    private TextImageView tencentFriend;
    private TextImageView qzone;
    private String sharetypes;
    /**
     * Read from the global sandbox key "$sn" when the view is created; every isBound and bind call
     * is keyed by it.
     */
    private String userSN;

    /**
     * Static, so it is shared by every instance; QQZone overwrites it with the "url" of the
     * "tencent_qzon" entry.
     */
    public static String url = "http://www.qq.com";

    private ProgressDialog waitingDialog;

    /**
     * Maps an entry name to that entry's map; it is never cleared, so names from earlier
     * setShareparams calls stay reachable, and a handler whose key is absent does nothing.
     */
    private Map<String, Object> mShareData = new HashMap<String, Object>();

    /**
     * Static and set on each qzone tap, so it holds the service of whichever widget was tapped
     * last.
     */
    public static QzoneService mQzoneService;

    /**
     * Cells 0 to 2 live in contentView1 and 3 to 5 in contentView2; setSharetype fills them from
     * index 0 with no gaps.
     */
    private RelativeLayout[] cell = new RelativeLayout[6];

    /**
     * One service per platform, created with the widget; the weiXin and tencentFriend buttons
     * share weiXinService.
     */
    private QzoneService qzoneService = new QzoneService();
    private SinaWeiBoService sinaWeiBoService = new SinaWeiBoService();
    private TencentWeiBoService tencentWeiBoService = new TencentWeiBoService();
    private WeiXinService weiXinService = new WeiXinService();
    /**
     * Path of the image to share; it persists between taps, so if a later callback returns nothing
     * usable the previous path is sent again.
     */
    private String image;

    /**
     * Script function called with the type key on a worker thread to supply the image before
     * sharing.
     */
    private LuaFunction callback;
    /**
     * Copied into each service's logger just before ShareActivity is started.
     */
    private LuaFunction logFunction;

    public ShareWidget(ShareModel model, PageSandbox sandbox) {
        super(model, sandbox);
    }

    @Override
    public void setCallback(LuaFunction callback) {
        this.callback = callback;
    }

    @Override
    public void setImage(Object imageData) {
        // A LuaImage contributes the absolute path of its image file and a String is taken as a
        // path; any other value, null included, leaves image unchanged.
        if (imageData instanceof LuaImage) {
            final LuaImage outputImage = (LuaImage) imageData;
            this.image = outputImage.getImageFile().getAbsolutePath();
        } else if (imageData instanceof String) {
            this.image = imageData.toString();
        }
    }

    /**
     * Expects a list of maps; for example [{name="sms"}, {name="sina_weibo"}] stores two entries
     * and calls setSharetype("sms,sina_weibo"). Entries that are null or have no name are skipped,
     * and a later entry with the same name replaces the earlier map.
     */
    public void setShareparams(Object obj) {
        if(obj == null){
            return;
        }
        List<Object> dataList = (List<Object>) obj;
        StringBuffer sb = new StringBuffer("");
        if (dataList != null) {
            for (int i = 0, length = dataList.size(); i < length; i++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) dataList.get(i);
                if (data == null) {
                    continue;
                }
                if (data.get("name") != null) {
                    sb.append(data.get("name").toString() + ",");
                    mShareData.put(data.get("name").toString(), data);
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1); // 去掉最后的逗号;
            }
            String types = sb.toString();
            // Called even when no entry had a name; the empty string then places no button and
            // leaves all three first-row cells in place.
            setSharetype(types);

        }
    }

    /**
     * Example: "sms, sina_weibo,foo" splits to three ids; getViewByKey trims " sina_weibo" and
     * returns null for "foo", so sms goes in cell 0, sina in cell 1, and lineCount 2 drops cell 2
     * from the first row.
     */
    public void setSharetype(String types) {
        if(types == null){
            return;
        }
        sharetypes = types;
        // An empty string still splits to one element, so length is never below 1 here.
        final String[] ids = types.split(",");
        final int length = ids.length;
        if (length < 1) {
            return;
        }
        // One params object is shared by every placed button, centring each within its cell.
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The view changes are posted to the UI thread, so this method returns before the layout
        // is rebuilt.
        RuntimeContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int lineCount = 0;

                // Cells removed from the first row by an earlier call are put back in order, and
                // every cell is emptied before any button is placed.
                for (int i = 0; i < cell.length; i++) {
                    if (i < 3 && cell[i].getParent() == null) {
                        contentView1.addView(cell[i]);
                    }
                    cell[i].removeAllViews();
                }
                // lineCount only advances for recognised keys, which packs the buttons into
                // consecutive cells.
                for (int i = 0; i < length; i++) {
                    TextImageView imageView = getViewByKey(ids[i]);
                    if (imageView == null) {
                        continue;
                    }
                    cell[lineCount].addView(imageView, params);
                    lineCount++;
                }

                // With one button, cells 2 and 1 are removed so the single weighted cell takes the
                // full row width; removing index 2 first keeps index 1 valid.
                if (lineCount == 1) {
                    if (contentView1.getChildAt(2) != null && contentView1.getChildAt(1) != null) {
                        contentView1.removeViewAt(2);
                        contentView1.removeViewAt(1);
                    }
                } else if (lineCount == 2) {
                    if (contentView1.getChildAt(2) != null) {
                        contentView1.removeViewAt(2);
                    }
                }
            }
        });

    }

    /**
     * Matching here trims and ignores case, but the handlers read mShareData with exact lowercase
     * keys, so a name must be written exactly as the key for a tap to find its entry; unknown keys
     * give null and the caller skips them.
     */
    private TextImageView getViewByKey(String key) {
        key = key.trim();
        if (key.equalsIgnoreCase("sms")) {
            return sms;
        } else if (key.equalsIgnoreCase("tencent_weixin")) {
            return weiXin;
        } else if (key.equalsIgnoreCase("sina_weibo")) {
            return sinaWeiBo;
        } else if (key.equalsIgnoreCase("tencent_weibo")) {
            return tencentWeiBo;
        } else if (key.equalsIgnoreCase("tencent_qzon")) {
            return qzone;
        } else if (key.equalsIgnoreCase("tencent_friend")) {
            return tencentFriend;
        }
        return null;
    }

    /**
     * Order matters: the dialog and cookie reset come first, super runs next, and only then are
     * the serial read and the views built.
     */
    @Override
    protected void onCreateView(Context context) {
        waitingDialog = new ProgressDialog(context);
        waitingDialog.setCancelable(false);
        waitingDialog.setMessage("等待中...");
        {
            // The sync manager instance is created before CookieManager is used, then every
            // WebView cookie of the app is cleared each time this view is created.
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
        }

        super.onCreateView(context);
        final GlobalSandbox sb = GlobalSandbox.sandbox();
        userSN = sb.get("$sn").toString();
        // The model's type list is only stored here; no button is placed until setSharetype or
        // setShareparams runs.
        sharetypes = this.model.getSharetype();

        innerView = new RelativeLayout(context);
        titleView = new ImageView(context);

        titleView.setBackgroundResource(R.drawable.sns_title);

        contentView1 = new LinearLayout(context);
        innerView.setBackgroundResource(R.drawable.sns_bg);
        contentView1.setGravity(Gravity.CENTER);
        contentView1.setOrientation(LinearLayout.HORIZONTAL);
        // This id lets contentView2 be placed below the first row through params3.
        contentView1.setId(100012);

        contentView2 = new LinearLayout(context);
        contentView2.setGravity(Gravity.CENTER);
        contentView2.setOrientation(LinearLayout.HORIZONTAL);

        // sms
        sms = new TextImageView(context);
        sms.setImageResource(R.drawable.sms);
        sms.setText("短信");
        // weiXin
        weiXin = new TextImageView(context);
        weiXin.setImageResource(R.drawable.tencent_weixin);
        weiXin.setText("微信");
        // sinaWeiBo
        sinaWeiBo = new TextImageView(context);
        sinaWeiBo.setImageResource(R.drawable.sina_weibo);
        sinaWeiBo.setText("新浪微博");
        // tencentWeiBo
        tencentWeiBo = new TextImageView(context);
        tencentWeiBo.setImageResource(R.drawable.tencent_weibo);
        tencentWeiBo.setText("腾讯微博");
        tencentFriend = new TextImageView(context);
        tencentFriend.setImageResource(R.drawable.tencent_friend);
        tencentFriend.setText("朋友圈");
        // qzone
        qzone = new TextImageView(context);
        qzone.setImageResource(R.drawable.tencent_qzone);
        qzone.setText("QQ空间");

        // Zero width with weight 1 makes the cells in a row split its width equally; the same
        // params object is reused for all six cells.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);

        cell[0] = new RelativeLayout(context);
        cell[1] = new RelativeLayout(context);
        cell[2] = new RelativeLayout(context);
        cell[3] = new RelativeLayout(context);
        cell[4] = new RelativeLayout(context);
        cell[5] = new RelativeLayout(context);

        contentView1.addView(cell[0], params);
        contentView1.addView(cell[1], params);
        contentView1.addView(cell[2], params);
        contentView2.addView(cell[3], params);
        contentView2.addView(cell[4], params);
        contentView2.addView(cell[5], params);

        // Red marks a usable target: sms always, the others only if already bound when the view is
        // created; tencentFriend is never coloured here.
        sms.setTextColor(Color.RED);

        if (weiXinService.isBound(userSN))
            weiXin.setTextColor(Color.RED);
        if (sinaWeiBoService.isBound(userSN))
            sinaWeiBo.setTextColor(Color.RED);
        if (tencentWeiBoService.isBound(userSN))
            tencentWeiBo.setTextColor(Color.RED);
        if (qzoneService.isBound(userSN))
            qzone.setTextColor(Color.RED);

        sms.setOnClickListener(new SMSClickListener());
        weiXin.setOnClickListener(new WeiXinClickListener());
        // The tag carries the type key that WeiXinClickListener reads, so one listener class
        // serves both the weiXin and tencentFriend buttons.
        weiXin.setTag("tencent_weixin");
        tencentFriend.setOnClickListener(new WeiXinClickListener());
        tencentFriend.setTag("tencent_friend");
        sinaWeiBo.setOnClickListener(new SinaWeiBoClickListener());
        tencentWeiBo.setOnClickListener(new TencentWeiBoClickListener());
        qzone.setOnClickListener(new QzoneClickListener());

        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins scale with the app sandbox default scale; with a scale of 2.0 this top margin is
        // 10 px.
        params1.topMargin = (int) (5.0f * pageSandbox.getAppSandbox().scale.getDefaultScale());

        innerView.addView(titleView, params1);

        // The id is set after addView but before params2 refers to it; RelativeLayout resolves
        // BELOW rules at layout time, so this order still works.
        titleView.setId(100011);
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.BELOW, 100011);
        params2.topMargin = (int) (11.0f * pageSandbox.getAppSandbox().scale.getDefaultScale());

        innerView.addView(contentView1, params2);

        LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.BELOW, 100012);
        params3.topMargin = (int) (11.0f * pageSandbox.getAppSandbox().scale.getDefaultScale());

        innerView.addView(contentView2, params3);
    }

    @Override
    public View innerView() {
        return innerView;
    }

    @Override
    protected void onCreated() {
        super.onCreated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks run in order: network, installed "com.tencent.mm" package, friend-circle support,
     * then binding; the support check applies to both buttons. When unbound it binds with a null
     * callback, so nothing is published and the text colour is not updated.
     */
    private class WeiXinClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            final String type = (String) v.getTag();

            if (isNotifyNetError()) {
                return;
            }
            if (!checkApkExist("com.tencent.mm")) {
                Toast.makeText(RuntimeContext.getContext(), "您还没有安装微信，请先安装！", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!WeiXinService.checkSupportFriendCircle()) {
                Toast.makeText(RuntimeContext.getContext(), "您的微信版本过低，不能分享到朋友圈", Toast.LENGTH_SHORT).show();
                return;
            }

            if (weiXinService.isBound(userSN)) {
                waitingDialog.show();
                // The script callback runs off the UI thread; the dialog is dismissed on the UI
                // thread once the image is resolved, and WeiXin then starts the activity from this
                // worker thread.
                new Thread() {

                    @Override
                    public void run() {

                        initImageData(type);

                        RuntimeContext.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                waitingDialog.dismiss();
                            }
                        });

                        WeiXin(type);
                    }
                }.start();
            } else {
                weiXinService.bind(userSN, null);
            }
        }
    }

    /**
     * On a successful bind the label turns red and publish runs straight from the bind callback,
     * whereas the tencentWeiBo listener posts its publish to the view's queue.
     */
    private class SinaWeiBoClickListener implements OnClickListener {

        /**
         * Shows the dialog on the calling thread, resolves the image on a new thread, dismisses
         * the dialog via the UI thread, then calls SinaWeiBo.
         */
        void publish() {
            waitingDialog.show();
            new Thread() {

                @Override
                public void run() {

                    initImageData("sina_weibo");

                    RuntimeContext.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            waitingDialog.dismiss();
                        }
                    });

                    SinaWeiBo();
                }

            }.start();
        }

        @Override
        public void onClick(View v) {
            if (isNotifyNetError()) {
                return;
            }
            if (sinaWeiBoService.isBound(userSN)) {
                publish();
            } else {

                sinaWeiBoService.bind(userSN, new SnsService.SnsCallback() {

                    @Override
                    public void success(Object obj) {

                        sinaWeiBo.setTextColor(Color.RED);
                        Log.d(TAG, "weibo bind successful");
                        Toast.makeText(RuntimeContext.getContext(), "绑定成功", Toast.LENGTH_SHORT).show();
                        publish();
                    }

                    @Override
                    public void fail(Object obj) {
                        Log.d(TAG, "weibo bind fail");
                    }
                });

            }

        }
    }

    /**
     * Binding success here posts publish through tencentWeiBo.post so the dialog is shown on the
     * UI thread; the label colour is not changed on bind.
     */
    private class TencentWeiBoClickListener implements OnClickListener {

        void publish() {
            Log.d(TAG, "TencentWeiBoClickListener publish()...");
            waitingDialog.show();
            new Thread() {
                @Override
                public void run() {
                    initImageData("tencent_weibo");
                    RuntimeContext.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            waitingDialog.dismiss();
                        }
                    });

                    TencentWeiBo();
                }
            }.start();
        }

        @Override
        public void onClick(View v) {
            if (isNotifyNetError()) {
                return;
            }
            if (tencentWeiBoService.isBound(userSN)) {
                Log.d(TAG, "already bound...");
                publish();
            } else {
                tencentWeiBoService.bind(userSN, new SnsService.SnsCallback() {
                    @Override
                    public void success(Object obj) {
                        Log.d(TAG, "tencent weibo bind successful");
                        Toast.makeText(RuntimeContext.getContext(), "绑定成功", Toast.LENGTH_SHORT).show();
                        tencentWeiBo.post(new Runnable() {
                            @Override
                            public void run() {
                                publish();
                            }
                        });
                    }

                    @Override
                    public void fail(Object obj) {
                        Log.d(TAG, "tencent weibo bind fail");
                    }
                });
            }
        }
    }

    /**
     * Publishes when bound; a successful bind only colours the label and shows a toast, so the
     * user must tap again to share.
     */
    private class QzoneClickListener implements OnClickListener {
        void publish() {
            waitingDialog.show();
            new Thread() {

                @Override
                public void run() {

                    initImageData("tencent_qzon");

                    RuntimeContext.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            waitingDialog.dismiss();
                        }
                    });

                    QQZone();
                }
            }.start();
        }

        @Override
        public void onClick(View v) {
            if (isNotifyNetError()) {
                return;
            }
            // Set before the bind check, so the static field holds this service for the whole bind
            // flow.
            mQzoneService = qzoneService;
            if (qzoneService.isBound(userSN)) {
                publish();
            } else {
                qzoneService.bind(userSN, new SnsService.SnsCallback() {
                    @Override
                    public void success(Object obj) {
                        qzone.setTextColor(Color.RED);
                        Toast.makeText(RuntimeContext.getContext(), "绑定成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void fail(Object obj) {
                        Log.e(TAG, "qzone bind fail");
                    }
                });
            }
        }
    }

    /**
     * Without an "sms" entry the tap does nothing; a null mobile gives the URI "smsto:" with no
     * recipient, and a null content puts a null sms_body extra.
     */
    private class SMSClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Map<String, Object> data = (Map<String, Object>) mShareData.get("sms");

            if (data == null) {
                return;
            }

            String mobile = (String) data.get("mobile");
            String content = (String) data.get("content");
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (mobile == null ? "" : mobile)));
            intent.putExtra("sms_body", content);

            CAPManager.startActivity(intent);
        }

    }

    /**
     * Null or empty names return false without a lookup; GET_UNINSTALLED_PACKAGES makes the lookup
     * also find packages that were uninstalled with their data kept.
     */
    public boolean checkApkExist(String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {

            Context ctx = RuntimeContext.getContext();

            ctx.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Vertical button with an icon above a centred label; only the one-argument constructor
     * creates imageView and textView, so the setters need an instance built that way.
     */
    private class TextImageView extends LinearLayout {

        private ImageView imageView;
        private TextView textView;

        public TextImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TextImageView(Context context) {
            super(context);

            this.setOrientation(LinearLayout.VERTICAL);
            this.setGravity(Gravity.CENTER);
            imageView = new ImageView(context);
            textView = new TextView(context);

            this.addView(imageView);
            this.addView(textView);

            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
        }

        public void setImageResource(int res) {
            imageView.setImageResource(res);
        }

        public void setText(String str) {
            textView.setText(str);
        }

        public void setTextColor(int color) {
            textView.setTextColor(color);
        }
    }

    /**
     * The "tencent_friend" type reads that entry and sets isFriendCircle to true; any other type
     * reads the "tencent_weixin" entry with isFriendCircle false, and a missing entry ends the
     * method.
     */
    private void WeiXin(String type) {
        Map<String, Object> rs = null;
        if (type.equalsIgnoreCase("tencent_friend")) {
            rs = (Map<String, Object>) mShareData.get("tencent_friend");
        } else {
            rs = (Map<String, Object>) mShareData.get("tencent_weixin");
        }

        if (rs == null) {
            return;
        }

        String title = (String) rs.get("title");
        String content = (String) rs.get("content");
        String mathord = (String) rs.get("method");
        String url = (String) rs.get("url");

        Activity activity = RuntimeContext.getRootActivity();
        Intent intent = new Intent(activity, com.hp.torderio.sns.ShareActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        // The entry's "method" value travels under the "type" extra.
        intent.putExtra("type", mathord);
        intent.putExtra("url", url);
        intent.putExtra("isFriendCircle", false);

        if (image != null) {
            intent.putExtra("image", image);
        }

        if (type.equalsIgnoreCase("tencent_friend")) {
            intent.putExtra("isFriendCircle", true);
        }

        // ShareActivity receives the service and logger through static fields set before
        // startActivity, while appSandbox is assigned only after the start call.
        ShareActivity.weiXinService = weiXinService;
        ShareActivity.weiXinService.logger = logFunction;
        CAPManager.startActivity(intent);
        ShareActivity.appSandbox = getPageSandbox().getAppSandbox();
    }

    /**
     * Sends only the entry's "content" and "method", plus the image path when one is set.
     */
    private void SinaWeiBo() {
        Map<String, Object> rs = (Map<String, Object>) mShareData.get("sina_weibo");
        if (null == rs) {
            return;
        }
        String method = (String) rs.get("method");
        String content = (String) rs.get("content");

        Activity activity = RuntimeContext.getRootActivity();
        Intent intent = new Intent(activity, com.hp.torderio.sns.ShareActivity.class);
        intent.putExtra("content", content);
        intent.putExtra("type", method);

        if (image != null) {
            intent.putExtra("image", image);
        }
        ShareActivity.sinaWeiBoService = sinaWeiBoService;
        ShareActivity.sinaWeiBoService.logger = logFunction;
        CAPManager.startActivity(intent);
        ShareActivity.appSandbox = getPageSandbox().getAppSandbox();
    }

    /**
     * Same flow as SinaWeiBo, with the "tencent_weibo" entry and tencentWeiBoService.
     */
    private void TencentWeiBo() {
        Map<String, Object> rs = (Map<String, Object>) mShareData.get("tencent_weibo");
        if (null == rs) {
            return;
        }
        String content = (String) rs.get("content");
        String method = (String) rs.get("method");
        Activity activity = RuntimeContext.getRootActivity();
        Intent intent = new Intent(activity, com.hp.torderio.sns.ShareActivity.class);
        intent.putExtra("content", content);
        intent.putExtra("type", method);

        if (image != null) {
            intent.putExtra("image", image);
        }
        ShareActivity.tencentWeiBoService = tencentWeiBoService;
        ShareActivity.tencentWeiBoService.logger = logFunction;
        CAPManager.startActivity(intent);
        ShareActivity.appSandbox = getPageSandbox().getAppSandbox();
    }

    /**
     * Passes title, content and the entry's "photo" as "icon"; the "image" extra is added only
     * when image is non-null and takes the photo value.
     */
    private void QQZone() {
        Map<String, Object> rs = (Map<String, Object>) mShareData.get("tencent_qzon");

        if (null == rs) {
            return;
        }
        String title = (String) rs.get("title");
        String content = (String) rs.get("content");
        String photo = (String) rs.get("photo");

        // Overwrites the static url shared by all instances.
        url = (String) rs.get("url");

        Activity activity = RuntimeContext.getRootActivity();
        Intent intent = new Intent(activity, com.hp.torderio.sns.ShareActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("icon", photo);

        if (image != null) {
            intent.putExtra("image", photo);
        }
        ShareActivity.qzoneService = qzoneService;
        ShareActivity.qzoneService.logger = logFunction;
        CAPManager.startActivity(intent);
        ShareActivity.appSandbox = getPageSandbox().getAppSandbox();
    }

    /**
     * The callback receives the type key and only its first return value is used: a
     * BitmapImageWrapper or LuaImage yields a path and is then recycled, a String is taken as the
     * path, and anything else or a null callback leaves image unchanged.
     */
    private void initImageData(String type) {
        if (callback != null) {
            Object[] objs = callback.executeWithReturnValues(new Object[] { type });

            if (objs[0] instanceof BitmapImageWrapper) {
                BitmapImageWrapper outputImage = (BitmapImageWrapper) objs[0];
                image = outputImage.getImageFile().getAbsolutePath();
                outputImage.recycle();
            } else if (objs[0] instanceof LuaImage) {
                LuaImage outputImage = (LuaImage) objs[0];
                image = outputImage.path;
                outputImage.recycle();
            } else if(objs[0] instanceof String){
                image = (String)objs[0];
            }
        }
    }

    /**
     * Publishes straight through weiXinService without ShareActivity and without the friend-circle
     * support check; when unbound it binds with a null callback and publishes nothing.
     */
    @Override
    public void setSendweixin(Object text) {
        if (isNotifyNetError()) {
            return;
        }
        if (!checkApkExist("com.tencent.mm")) {
            Toast.makeText(RuntimeContext.getContext(), "您还没有安装微信，请先安装！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (weiXinService.isBound(userSN)) {
            // For an image argument, title and content come from the "tencent_weixin" entry, or
            // stay empty when that entry is absent; the image is recycled after publishing.
            if (text instanceof BitmapImageWrapper) {
                BitmapImageWrapper image = (BitmapImageWrapper) text;
                String image_path = image.getImageFile().getAbsolutePath();
                Map<String, Object> rs = (Map<String, Object>) mShareData.get("tencent_weixin");
                String title = "";
                String content = "";
                if (rs != null) {
                    title = (String) rs.get("title");
                    content = (String) rs.get("content");
                }
                weiXinService.publishTextAndImage(title, content, image_path);
                image.recycle();
            } else if (text instanceof LuaImage) {
                LuaImage image = (LuaImage) text;
                String image_path = image.path;
                Map<String, Object> rs = (Map<String, Object>) mShareData.get("tencent_weixin");
                String title = "";
                String content = "";
                if (rs != null) {
                    title = (String) rs.get("title");
                    content = (String) rs.get("content");
                }
                weiXinService.publishTextAndImage(title, content, image_path);
                image.recycle();
            } else if (text instanceof HashMap) {
                Map<String, Object> rs = (HashMap<String, Object>) text;

                Object data = rs.get("data");
                String method = (String) rs.get("method");

                if (data == null) {
                    return;
                }

                // Any method other than exactly "weixin", null included, targets the timeline; for
                // example "friend" gives isTimeLine true.
                boolean isTimeLine = !"weixin".equals(method);
                // String data is published as text; LuaImage data is published with the entry's
                // title and content, then recycled; other data types are ignored.
                if (data instanceof String) {
                    weiXinService.publishText(data.toString(), isTimeLine);
                } else if (data instanceof LuaImage) {
                    LuaImage image = (LuaImage) data;
                    String image_path = image.path;
                    Map<String, Object> data1 = (Map<String, Object>) mShareData.get("tencent_weixin");
                    String title = "";
                    String content = "";
                    if (data1 != null) {
                        title = (String) data1.get("title");
                        content = (String) data1.get("content");
                    }
                    weiXinService.publishTextAndImage(title, content, image_path, isTimeLine);
                    image.recycle();
                }
            }
        } else {
            weiXinService.bind(userSN, null);
        }
    }

    /**
     * Returns true when the last global sandbox's HTTP service reports no connection, after
     * showing a toast, so callers can simply return.
     */
    private boolean isNotifyNetError() {
        boolean isConnected = CAPManager.getLastGlobalSandbox().httpService.isConnected();
        if (!isConnected) {
            Toast.makeText(RuntimeContext.getContext(), "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
        }
        return !isConnected;
    }

    /**
     * Any value that is not a LuaFunction is ignored, keeping the previous logger.
     */
    public void setLogoperator(Object data) {
        if (data instanceof LuaFunction) {
            logFunction = (LuaFunction) data;
        }
    }
}
