package com.hp.eos.android.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaFunction;
import com.hp.torderio.sns.SimpleWeiXinServiceImpl;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * The "weixin" service: WeChat through its open SDK, registered with the app's WeChat id. It
 * opens WeChat and shares to it; WeChat's answer comes back through WXEntryActivity, which hands
 * it to {@link #onResp} while a share waits for one.
 */
public class LUA_WeixinService implements IService {

    /**
     * The longest side of the thumbnail, in pixels.
     */
    private static final int THUMB_SIZE = 150;

    /** What WXEntryActivity hands WeChat's intents to. */
    public IWXAPI api;

    private final Context context;
    private volatile LuaFunction callback;

    public LUA_WeixinService(Context context, String wxid) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, wxid, true);
        api.registerApp(wxid);
    }

    public boolean isInstalled() {
        return api.isWXAppInstalled();
    }

    /** Launches WeChat; when it is missing, offers its market page (SimpleWeiXinServiceImpl). */
    @UIThread
    public boolean open() {
        return new SimpleWeiXinServiceImpl(context).open();
    }

    public boolean share(Map<String, Object> params) {
        return share(params, null);
    }

    /**
     * Sends a share to WeChat. {@code params}: type ("text", "link" or "image"), text, url, title,
     * description, image (a file path: the picture of an image share, the thumbnail of a link),
     * scene ("session", the default, "timeline" or "favorite"). WeChat's answer calls
     * {@code callback(ok, errCode, errStr)}. False when WeChat did not take the request.
     */
    public boolean share(Map<String, Object> params, LuaFunction callback) {
        String type = string(params, "type", "text");
        WXMediaMessage message = new WXMediaMessage();
        // Decoded for every type; null when the entry is missing or the file does not decode.
        Bitmap image = params.get("image") == null ? null : BitmapFactory.decodeFile(params.get("image").toString());
        if ("image".equals(type)) {
            if (image == null) {
                // An image share without a decodable image fails before anything is sent or
                // stored.
                return false;
            }
            message.mediaObject = new WXImageObject(image);
        } else if ("link".equals(type)) {
            message.mediaObject = new WXWebpageObject(string(params, "url", ""));
            message.title = string(params, "title", null);
            message.description = string(params, "description", null);
        } else {
            message.mediaObject = new WXTextObject(string(params, "text", ""));
            // A text share also carries its text as the description.
            message.description = string(params, "text", "");
        }
        if (image != null) {
            // Only ever shrinks: 600x300 gives 0.25 and a 150x75 thumbnail; a 100x80 image keeps
            // scale 1.
            float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
            // Each side stays at least one pixel: 3000x10 scales by 0.05 to 150x0, kept as 150x1.
            message.setThumbImage(Bitmap.createScaledBitmap(image, Math.max(1, (int) (image.getWidth() * scale)),
                    Math.max(1, (int) (image.getHeight() * scale)), true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The type plus the time in ms tells one request from another.
        req.transaction = type + System.currentTimeMillis();
        req.message = message;
        String scene = string(params, "scene", "session");
        // Any other scene, or none, goes to a chat session.
        req.scene = "timeline".equals(scene) ? SendMessageToWX.Req.WXSceneTimeline
                : "favorite".equals(scene) ? SendMessageToWX.Req.WXSceneFavorite : SendMessageToWX.Req.WXSceneSession;
        // Stored before sending so it is there when the answer comes; a newer share replaces an
        // earlier share's callback, which is then never called.
        this.callback = callback;
        if (!api.sendReq(req)) {
            // Nothing will answer a request WeChat did not take.
            this.callback = null;
            return false;
        }
        return true;
    }

    /** True while a share waits for WeChat's answer. */
    public boolean canHandleResponse() {
        return callback != null;
    }

    /**
     * Requests started from WeChat are ignored.
     */
    public void onReq(BaseReq req) {
    }

    /** WeChat's answer to the waiting share: its callback gets (ok, errCode, errStr). */
    public void onResp(BaseResp resp) {
        // Taken and cleared before the call, so an answer reaches its callback at most once.
        LuaFunction waiting = callback;
        callback = null;
        if (waiting != null) {
            waiting.executeWithoutReturnValue(resp.errCode == BaseResp.ErrCode.ERR_OK, resp.errCode, resp.errStr);
        }
    }

    private static String string(Map<String, Object> params, String key, String fallback) {
        Object value = params.get(key);
        // Values of any type are passed on through toString.
        return value == null ? fallback : value.toString();
    }
}
