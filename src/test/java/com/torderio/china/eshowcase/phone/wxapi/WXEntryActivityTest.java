/*
 * Builds a WXEntryActivity with a WeiXinService waiting in the static weiXinService2 field. It
 * feeds the activity a SendMessageToWX response with a chosen error code. Each test then checks
 * which of the share's callbacks got the response and which toast was shown. ERR_OK reaches
 * success, clears the static field and finishes the activity, while ERR_USER_CANCEL reaches fail.
 */
package com.torderio.china.eshowcase.phone.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hp.eos.android.conf.CAPManager;

import com.torderio.china.eshowcase.phone.sns.SnsService;
import com.hp.torderio.sns2.WeiXinService;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** WeChat's answer to a share, handed by WXEntryActivity to the share that waits for it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WXEntryActivityTest {

    /**
     * Records callback names in call order, so "[success]" means exactly one success call and no
     * fail.
     */
    private final List<String> answers = new ArrayList<String>();

    private WXEntryActivity answer(int errCode) {
        CAPManager.appContext = RuntimeEnvironment.getApplication();
        WeiXinService waiting = new WeiXinService();
        final SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        waiting.snsCallback = new SnsService.SnsCallback() {
            @Override
            public void success(Object data) {
                // assertSame checks that the callback gets the very object passed to onResp.
                assertSame(resp, data);
                answers.add("success");
            }

            @Override
            public void fail(Object data) {
                assertSame(resp, data);
                answers.add("fail");
            }
        };
        // The activity finds the waiting share only through this static field, so it must be set
        // before the activity is built.
        WXEntryActivity.weiXinService2 = waiting;
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // onResp is called directly on the created activity, with no intent from WeChat.
        activity.onResp(resp);
        return activity;
    }

    @Test
    public void aSharedMessageReachesTheWaitingShareAsSuccess() {
        WXEntryActivity activity = answer(BaseResp.ErrCode.ERR_OK);
        assertEquals("[success]", answers.toString());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertNull(WXEntryActivity.weiXinService2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledShareReachesItAsFailure() {
        answer(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("[fail]", answers.toString());
        // Only the callback and the toast are checked for a cancel, not the static field or
        // finishing.
        assertEquals("分享已取消", ShadowToast.getTextOfLatestToast());
    }
}
