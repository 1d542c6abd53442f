/*
 * Sends share content to WeChat and copies share links, reading the same shareInfo layout as the
 * popup: top-level "share_title" and "description", plus a nested "params" map with id, status,
 * shareUrl, shareImageUrl and billboardImageUrl. shareWx checks that WeChat is installed, derives
 * a tracking id and page type, then picks a link or image message by ori and a chat or timeline
 * scene by its string argument. Building and sending each message runs on a new background thread
 * because it downloads images over the network. Downloaded images become JPEG thumbnails via
 * ImageUtil and bmpToByteArray, and each action reports through LUA_LivePlayerService.trackData.
 */
package com.torderio.china.eshowcase.phone.live.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.hp.eos.android.sandbox.AppSandbox;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.sns.SnsConstants;
import com.torderio.china.eshowcase.phone.service.LUA_LivePlayerService;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ShareUtils {

    /**
     * 分享到微信平台
     * @param context
     * @param weixin
     */
    public static void shareWx(Context context,String weixin, byte ori, Map shareInfo, AppSandbox sandbox, Object tracking) {
        // A fresh API object is created and the app id registered on every call.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, SnsConstants.TX_WEIXIN_APP_ID, true);
        wxApi.registerApp(SnsConstants.TX_WEIXIN_APP_ID);

        // Without WeChat installed the user gets a toast and nothing is sent or tracked.
        if(!wxApi.isWXAppInstalled()){
            ToastUtils.showToast(context,R.string.wx_install_tips);
            return;
        }

        Map params = null;
        String id="";
        String pageType="";

        if(shareInfo!=null && shareInfo.containsKey("params")){
            params = (Map) shareInfo.get("params");
            if(params!=null){
                try {
                    // id is read as a Double and truncated through long, so 12.0 gives "12" and
                    // 12.7 also gives "12".
                    id=""+((long)(double)((Double) params.get("id")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    // status is parsed from its string form, so 0 or "0" gives "DetailPage" and
                    // any other number "Player"; text that does not parse, including "null" for a
                    // missing key, leaves pageType empty.
                    double status= Double.parseDouble(String.valueOf(params.get("status")));
                    pageType=status==0?"DetailPage":"Player";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

       // "session" selects the chat scene and any other string the timeline; ori 11 sends the link
       // and 10 the poster, and any other value sends nothing and tracks nothing.
       if(weixin.equals("session")){
           if(ori==(byte)11){
               shareUrl(context, wxApi,true,shareInfo,sandbox);
               LUA_LivePlayerService.trackData(tracking,id,"click_wechat",pageType,"ShareLink ");
           }
           if(ori==(byte)10){
               shareImage(context,wxApi,true,(String)params.get("billboardImageUrl"));
               LUA_LivePlayerService.trackData(tracking,id,"click_wechat",pageType,"SharePoster ");
           }
        }else{
           if(ori==(byte)11){
               shareUrl(context, wxApi,false,shareInfo,sandbox);
               LUA_LivePlayerService.trackData(tracking,id,"click_wechat",pageType,"ShareLink ");
           }
           if(ori==(byte)10){
               shareImage(context,wxApi,false,(String)params.get("billboardImageUrl"));
               LUA_LivePlayerService.trackData(tracking,id,"click_wechat",pageType,"SharePoster ");
           }
        }

    }

    /**
     * 复制链接到剪贴板
     * @param context
     */
    public static void copyToClipBoard(Context context,Object tracking, Map shareInfo){
        // Clip text is the title, two spaces and the share URL, e.g. title "Show" and URL "U" give
        // "Show  U"; a missing value appears as "null".
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        Map params = null;
        String id="";

        String pageType="";

        if(shareInfo!=null && shareInfo.containsKey("params")){
            params = (Map) shareInfo.get("params");
            if(params!=null){
                try {
                    id=""+((long)(double)((Double) params.get("id")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    double status= Double.parseDouble(String.valueOf(params.get("status")));
                    pageType=status==0?"DetailPage":"Player";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        if(params!=null){
            clipboard.setPrimaryClip(ClipData.newPlainText("text",shareInfo.get("share_title") +"  "+ params.get("shareUrl")));
            ToastUtils.showLongToast(context,context.getResources().getString(R.string.copy_success_title),context.getResources().getString(R.string.copy_success_content));
            LUA_LivePlayerService.trackData(tracking,id,"click_copy",pageType);
        }else{
            // Without a "params" map only a short failure toast is shown and no tracking is sent.
            Toast.makeText(context,"获取链接失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a link card from "shareUrl", "share_title" and "description"; the thumbnail comes
     * from "shareImageUrl", falling back to the app icon when that is blank or fails to load. Any
     * exception is printed and the request is not sent.
     */
    private static void shareUrl(final Context context, final IWXAPI api, final boolean isFriend, final Map shareInfo, final AppSandbox sandbox) {
        new Thread(){
            @Override
            public void run() {
                Bitmap thumb = null;
                Map params=null;
                try {
                    if(shareInfo!=null && shareInfo.containsKey("params")){
                        params = (Map) shareInfo.get("params");
                    }
                    WXWebpageObject webpgeObj = new WXWebpageObject();
                    webpgeObj.webpageUrl=(String)params.get("shareUrl");

                    //用WXWebpageObject对象初始化一个WXMediaMessage对象
                    WXMediaMessage msg = new WXMediaMessage(webpgeObj);
                    msg.title = (String)shareInfo.get("share_title");
                    msg.description=(String) shareInfo.get("description");


                    Bitmap bitmap = getLocalOrNetBitmap((String)params.get("shareImageUrl"));

                    if(bitmap==null){
                        thumb = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon);
                        msg.thumbData = bmpToByteArray(thumb, true);
                    }else{
                        Bitmap compressed=ImageUtil.compressImage(bitmap, 120, 120, 32);
                        msg.thumbData = bmpToByteArray(compressed, true);
                    }

                    //构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds tags the request.
                    req.transaction = String.valueOf(System.currentTimeMillis());  //transaction字段用于唯一标识一个请求
                    req.message = msg;
                    // isFriend true sends to a chat session, false to the timeline.
                    req.scene = isFriend? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;

                    //调用api接口发送数据到微信
                    api.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Sends the downloaded poster as a full image plus a thumbnail; the thumbnail falls back to
     * the app icon when the download gives no bitmap. Exceptions are printed and the request is
     * dropped.
     */
    private static void shareImage(final Context context, final IWXAPI api, final boolean isFriend,final String imageUrl) {
        new Thread(){
            @Override
            public void run() {
                try {
                    //初始化WXImageObject和WXMediaMessage对象
                    Bitmap bitmap = getLocalOrNetBitmap(imageUrl);
                    WXImageObject imgObj = new WXImageObject(bitmap);
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;

                    //设置缩略图
                    if(bitmap!=null){
                        Bitmap compressed= ImageUtil.compressImage(bitmap, 120, 120, 32);
                        msg.thumbData = bmpToByteArray(compressed, true);
                    }else{
                        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
                        msg.thumbData = bmpToByteArray(thumb, true);
                    }


                    //构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = String.valueOf(System.currentTimeMillis());  //transaction字段用于唯一标识一个请求
                    req.message = msg;
                    req.scene = isFriend?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;

                    //调用api接口发送数据到微信
                    api.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Get image from network
     * @param url The url of image
     * @return Bitmap, or null if blank or unreadable
     */
    public static Bitmap getLocalOrNetBitmap(String url) {
        // A null, empty or whitespace-only URL returns null without touching the network.
        if (StringUtils.isBlank(url)) {
            return null;
        }
        try {
            URL image = new URL(url);
            // Reads the whole response into memory in 1024-byte buffers, then decodes it; data
            // that does not decode as an image yields null.
            BufferedInputStream bis = new BufferedInputStream(image.openStream(), 1024);

            ByteArrayOutputStream out=new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(out, 1024);
            copy(bis, bos);
            bos.flush();
            byte[] data = out.toByteArray();
            Bitmap bitmap =BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream.
     */
    private static void copy(InputStream in, OutputStream out)
            throws IOException {
        byte[] b = new byte[1024];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * 将Bitmap转换成byte[]类型
     *
     * @param bitmap
     *            需要转换的Bitmap
     * @param needRecycle
     *            Bitmap是否需要回收
     * @return byte[]
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        // Encodes as JPEG at quality 90. With needRecycle true the input bitmap is recycled, so
        // the caller must not draw or reuse it afterwards.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        if (needRecycle) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
