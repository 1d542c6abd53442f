/*
 * Lua-callable share service that turns a map of text, image path and target app into an Android
 * ACTION_SEND intent. share(Map) reads and checks the map and resolves the image path through the
 * sandbox into a content or file Uri. It then hands off to one of two overloads: one opens a
 * system chooser, and the other sends straight to a fixed app package. The result is a PackedArray
 * holding "YES", or "NO" with a reason.
 */
package com.torderio.china.eshowcase.phone.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.hp.eos.luajava.PackedArray;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LUA_ShareService implements LuaTableCompatibleState,IService {
    /**
     * Set by setCurrentState; every share path gets the sandbox and context from it.
     */
    LuaState L;

    @Override
    public void setCurrentState(LuaState L) {
        this.L = L;
    }

    /**
     * 分享
     * @param map
     * {text:"分享的内容",image:"图片路径",shareTo:""//line,whatsapp,null}
     * @return 成功返回 YES，否则返回 NO 及原因
     */
    public PackedArray share(Map map) {
        String text = "";
        String image = null;
        Uri imageUri = null;
        String shareTo = null;
        String appPackage = null;
        if (map.containsKey("text")) {
            text = String.valueOf(map.get("text"));
        }
        if (map.containsKey("image")) {
            image = String.valueOf(map.get("image"));
        }
        // Text defaults to an empty string and image to null, so a map with neither key returns NO
        // here.
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(image)) {
            return new PackedArray("NO", "missing text or image to share.");
        }
        if (map.containsKey("shareTo")) {
            shareTo = String.valueOf(map.get("shareTo"));
        }
        // Only "line" and "whatsapp" map to a package; any other or missing shareTo leaves
        // appPackage null, and the chooser is used.
        if ("line".equals(shareTo)) {
            appPackage = "jp.naver.line.android";
        } else if ("whatsapp".equals(shareTo)) {
            appPackage = "com.whatsapp";
        }
        if (!StringUtils.isEmpty(image)) {
            // From API 24, file Uris can't be passed to other apps, so a FileProvider content Uri
            // is built instead. Its authority is the package name, then ".", then the configured
            // provider name, for example "<package>.fileprovider" by default.
            if (Build.VERSION.SDK_INT >= 24) {
                Context mContext = OSUtils.getSandbox(L).getGlobalSandbox().mContext;
                imageUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + "." + LUA_ShareService.getProviderName(), OSUtils.getSandbox(L).resolveFile(image));
            } else {
                imageUri = Uri.fromFile(OSUtils.getSandbox(L).resolveFile(image));
            }
        }
        if (StringUtils.isEmpty(appPackage)) {
            this.share(text, imageUri);
        } else {
            this.share(text, imageUri, appPackage);
        }
        // YES only means startActivity returned without throwing, not that the user finished
        // sharing.
        return new PackedArray("YES");
    }

    public void share(String appLink, Uri screenURI) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // The same text goes into three extras, so a receiver reading any one of these keys gets
        // it.
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" + appLink);
        sharingIntent.putExtra("sms_body", "" + appLink);
        sharingIntent.putExtra("Kdescription", "" + appLink);
        String type = "text/plain";
        if (screenURI != null) {
            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenURI);
            type = "image/*";
        }
        sharingIntent.setType(type);
        // The chooser is shown with an empty title.
        Intent chooser = Intent.createChooser(sharingIntent, "");
        OSUtils.getSandbox(L).getGlobalSandbox().getContext().startActivity(chooser);

    }

    public void share(String appLink, Uri screenURI, String appPackage) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,  "" + appLink);
        sharingIntent.putExtra("sms_body", "" +appLink);
        sharingIntent.putExtra("Kdescription", "" + appLink);
        // Restricting the intent to one package skips the chooser; if that app isn't installed,
        // startActivity throws and the exception reaches share(Map)'s caller.
        sharingIntent.setPackage(appPackage);
        String type = "text/plain";
        if (screenURI != null) {
            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenURI);
            type = "image/*";
        }
        sharingIntent.setType(type);
        OSUtils.getSandbox(L).getGlobalSandbox().getContext().startActivity(sharingIntent);
    }

    /**
     * 获取配置文件中fileprovider的值
     */
    public static String getProviderName() {
        // Falls back to "fileprovider" when reading the config throws.
        String fileprovider = "fileprovider";
        try {
            fileprovider = CAPManager.getLastGlobalSandbox().getConfig().getFileprovider();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileprovider;
    }

    @Override
    public boolean singleton() {
        return true;
    }
}
