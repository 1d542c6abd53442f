package com.torderio.china.eshowcase.phone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.service.ESRegistry;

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
    private PageSandbox page;

    @Before
    public void setUp() throws Exception {
        global = Sandboxes.create(folder.newFolder());
        ESRegistry.getInstance().registerService("socialnetwork", SocialNetWorkServiceImpl.class);
    }

    /** Shares from a page script, keeping what the failure callback got in "failed". */
    private void share(String params) throws Exception {
        page = Sandboxes.page(global, "demo", "sandbox:getGlobalSandbox():getESRegistry():getService('socialnetwork')"
                + ":share(" + params + ", nil, function(d) end, function(d) failed = d end, nil)");
    }

    @Test
    public void smsOpensTheComposerToTheNumberWithTheText() throws Exception {
        share("{method = 'sms', mobile = '10086', text = 'hello'}");
        Intent sms = shadowOf((Activity) CAPManager.getCurrentActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void weChatSharingStopsAtAToastWhenWeChatIsNotInstalled() throws Exception {
        share("{method = 'tencent_weixin', type = 'text', text = 'hello'}");
        assertEquals("您还没有安装微信，请先安装！", ShadowToast.getTextOfLatestToast());
        assertNull(page.getLuaState().doString("return failed", "t")[0]);
        assertNull(shadowOf((Activity) CAPManager.getCurrentActivity()).getNextStartedActivity());
    }
}
