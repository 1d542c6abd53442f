/*
 * Calls the socialnetwork service's share from Lua page scripts and checks each route. An SMS
 * share starts a SENDTO intent to the number with the text. A WeChat share on a device without
 * WeChat shows a toast and neither calls the failure callback nor starts an activity. A QQ Zone
 * share has its static share object swapped by reflection for one that answers at once, and the
 * Lua logger then gets the shared text. setUp gives each test a new global sandbox, and the share
 * helper keeps the page so asserts can read Lua globals afterwards.
 */
package com.torderio.china.eshowcase.phone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.luajava.LuaFunction;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.torderio.china.eshowcase.phone.sns.QzoneService;
import com.torderio.china.eshowcase.phone.sns.SnsService;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The "socialnetwork" service as a page script calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialNetWorkServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GlobalSandbox global;
    /**
     * Set by share, or directly by a test. Asserts read Lua globals from it after the script has
     * run.
     */
    private PageSandbox page;

    @Before
    public void setUp() throws Exception {
        global = Sandboxes.create(folder.newFolder());
        // Registration has to come before any page script asks for the service by name.
        ESRegistry.getInstance().registerService("socialnetwork", SocialNetWorkServiceImpl.class);
    }

    /** Shares from a page script, keeping what the failure callback got in "failed". */
    private void share(String params) throws Exception {
        // The script runs while the page is created, so the share happens inside this call. Only
        // the failure callback leaves a trace, the global failed; the other callbacks are nil or
        // do nothing.
        page = Sandboxes.page(global, "demo", "sandbox:getGlobalSandbox():getESRegistry():getService('socialnetwork')"
                + ":share(" + params + ", nil, function(d) end, function(d) failed = d end, nil)");
    }

    @Test
    public void smsOpensTheComposerToTheNumberWithTheText() throws Exception {
        share("{method = 'sms', mobile = '10086', text = 'hello'}");
        // The composer is started through the current activity, so its intent is the next one
        // recorded there.
        Intent sms = shadowOf((Activity) CAPManager.getCurrentActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void weChatSharingStopsAtAToastWhenWeChatIsNotInstalled() throws Exception {
        share("{method = 'tencent_weixin', type = 'text', text = 'hello'}");
        assertEquals("您还没有安装微信，请先安装！", ShadowToast.getTextOfLatestToast());
        // failed stays nil: the missing app is reported by the toast, not to the script.
        assertNull(page.getLuaState().doString("return failed", "t")[0]);
        // Nothing is started either, so the share stops at the toast.
        assertNull(shadowOf((Activity) CAPManager.getCurrentActivity()).getNextStartedActivity());
    }

    @Test
    public void aQzoneShareTellsTheLogWhatWasShared() throws Exception {
        // The static qzoneShare field of the sns2 QzoneService is replaced. The replacement's
        // shareToQzone calls onComplete at once with ret 0 and msg ok.
        Field qq = com.hp.torderio.sns2.QzoneService.class.getDeclaredField("qzoneShare");
        qq.setAccessible(true);
        // QQ takes the share
        qq.set(null, new QzoneShare(null, null) {
            @Override
            public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
                listener.onComplete(new JSONObject(Map.of("ret", 0, "msg", "ok")));
            }
        });
        // This page only defines log, which copies the content field of the table it gets into the
        // global logged.
        page = Sandboxes.page(global, "demo", "function log(d) logged = d.content end");
        QzoneService qzone = new QzoneService();
        qzone.logger = (LuaFunction) page.getLuaState().doString("return log", "t")[0];
        // Both callbacks do nothing, so the test checks the log alone.
        qzone.publishTextAndImage("http://example.com/a", "hello", "a.png", new SnsService.SnsCallback() {
            @Override
            public void success(Object data) {
            }

            @Override
            public void fail(Object data) {
            }
        });
        Object logged = null;
        // The log can arrive after publishTextAndImage returns. The loop polls up to 500 times at
        // 10 ms, about five seconds, and stops as soon as logged is set.
        for (int i = 0; i < 500 && logged == null; i++) {
            Thread.sleep(10);
            logged = page.getLuaState().doString("return logged", "t")[0];
        }
        assertEquals("hello", logged);
    }
}
