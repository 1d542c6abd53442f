/*
 * Robolectric tests check how the WeChat service shares, waits for an answer and opens the app. A
 * proxy stands in for the SDK's IWXAPI and is placed in the service's api field. It records each
 * request and answers whether WeChat accepted it. Answers come back through onResp and go to the
 * Lua callback, after which the service no longer waits. Opening needs a launcher entry for the
 * WeChat package, added through the shadow package manager.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.hp.eos.luajava.LuaState;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_WeixinServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LUA_WeixinService service = new LUA_WeixinService(app, "wx0123456789");
    /**
     * Every request the proxy receives is stored here, so the test can inspect what share built.
     */
    private final List<BaseReq> sent = new ArrayList<BaseReq>();

    /** Stands for WeChat: takes every request when {@code accepts}. */
    private IWXAPI wechat(final boolean accepts) {
        // sendReq returns the given answer; any other boolean method returns false and every other
        // method returns null.
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                        return accepts;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    @Test
    public void sharesALinkAndHandsWeChatsAnswerToTheScript() {
        // The api field is replaced before share, so no real SDK call is made.
        service.api = wechat(true);
        LuaState L = new LuaState();
        L.setGlobal("weixin", service);
        // share returns true once the request is accepted; type 'link' becomes a web-page object
        // and scene 'timeline' becomes WXSceneTimeline.
        assertEquals(true, L.doString("return weixin:share({type = 'link', url = 'https://example.com', title = 'T',"
                + " scene = 'timeline'}, function(ok, code) result = {ok, code} end)", "t")[0]);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://example.com", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T", req.message.title);
        // After an accepted send the service waits for WeChat's answer.
        assertTrue(service.canHandleResponse());

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // A non-zero code such as -2 makes the callback's first value false and passes -2 on as a
        // Lua number; the wait then ends.
        resp.errCode = -2;
        service.onResp(resp);
        assertEquals(false, L.doString("return result[1]", "t")[0]);
        assertEquals(-2.0, L.doString("return result[2]", "t")[0]);
        assertFalse(service.canHandleResponse());
    }

    @Test
    public void waitsForNoAnswerWhenWeChatRefuses() {
        service.api = wechat(false);
        // When WeChat refuses the request, share returns false and leaves nothing pending, even
        // with empty parameters and no callback.
        assertFalse(service.share(new com.hp.eos.android.data.EOSMap(), null));
        assertFalse(service.canHandleResponse());
    }

    @Test
    public void opensWeChatWhenInstalled() {
        // open returns false while no launcher activity of the WeChat package resolves; with one
        // registered, it starts that activity.
        assertFalse(service.open());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.mm");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.tencent.mm";
        info.activityInfo.name = "com.tencent.mm.ui.LauncherUI";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        assertTrue(service.open());
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}
