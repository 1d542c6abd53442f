/*
 * Receives WeChat SDK intents and routes the resulting requests and responses to one of two
 * app-side services, or to a local fallback. onCreate and onNewIntent hand the incoming intent to
 * an IWXAPI, and that SDK object then calls back onReq or onResp on this activity. The sandbox
 * "weixin" service takes precedence whenever it reports it can handle responses. Otherwise the
 * static weiXinService2 acts as a switch for the WeiXinService path. The static fields
 * weiXinService2 and mHandler are read here but assigned outside this class.
 */
package com.torderio.china.eshowcase.phone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.LUA_WeixinService;
import com.hp.torderio.sns2.WeiXinService;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.sns.SnsConstants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static String TAG = "WXEntryActivity";
    private IWXAPI api;
    /**
     * Non-null selects the WeiXinService path; onResp clears it once a response has been handled
     * without the sandbox service.
     */
    public static WeiXinService weiXinService2;
    /**
     * Looked up in the sandbox registry under the key "weixin"; stays null when there is no
     * sandbox or registry.
     */
    LUA_WeixinService weixinService;
    private String APP_ID = SnsConstants.TX_WEIXIN_APP_ID;
    /**
     * Gets an empty message with what 10001 for each response whose errCode is 0, whichever
     * service handles it.
     */
    public static Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalSandbox sandbox = GlobalSandbox.sandbox();
        if (sandbox != null && sandbox.getESRegistry() != null) {
            weixinService = (LUA_WeixinService) sandbox.getESRegistry().getService("weixin");
        }
        // Precedence is sandbox service, then the static WeiXinService, then a new api built with
        // the app id from SnsConstants.
        if (weixinService != null && weixinService.canHandleResponse()){
            weixinService.api.handleIntent(getIntent(), this);
        }else if (weiXinService2 != null){
            // Uses the static WeiXinService.api, so the weiXinService2 instance itself only acts
            // as a flag here.
            WeiXinService.api.handleIntent(getIntent(), this);
        }else {
            api = WXAPIFactory.createWXAPI(this, APP_ID, false);
            api.handleIntent(getIntent(), this);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The lookup is retried only while the field is still null, since the sandbox may not have
        // existed at onCreate.
        if (weixinService == null) {
            GlobalSandbox sandbox = GlobalSandbox.sandbox();
            if (sandbox != null && sandbox.getESRegistry() != null) {
                weixinService = (LUA_WeixinService) sandbox.getESRegistry().getService("weixin");
            }
        }
        // Unlike onCreate there is no fallback branch: without either service the new intent is
        // not handled, even if onCreate built its own api.
        if (weixinService != null && weixinService.canHandleResponse()){
            // Updating the stored intent keeps getIntent in line with the intent just passed to
            // the SDK.
            setIntent(intent);
            weixinService.api.handleIntent(intent, this);
        }else if (weiXinService2 != null){
            setIntent(intent);
            WeiXinService.api.handleIntent(intent, this);
            Log.d(TAG, "onNewIntent");
        }

    }

    @Override
    public void onReq(BaseReq req) {
        if (weixinService == null) {
            GlobalSandbox sandbox = GlobalSandbox.sandbox();
            if (sandbox != null && sandbox.getESRegistry() != null) {
                weixinService = (LUA_WeixinService) sandbox.getESRegistry().getService("weixin");
            }
        }

        // When neither service is available, requests are dropped silently.
        if (weixinService != null && weixinService.canHandleResponse()){
            weixinService.onReq(req);
        }else if (weiXinService2 != null){
            Log.d(TAG, "onReq");
            // Both recognised request types currently only log.
            switch (req.getType()) {
                case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX: {
                    goToGetMsg();

                    break;
                }
                case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX: {
                    ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
                    goToShowMsg(showReq);

                    break;
                }
                default:
                    break;
            }
        }

    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        Log.d(TAG, "onReq goToShowMsg");
    }

    private void goToGetMsg() {
        Log.d(TAG, "onReq goToGetMsg");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        String tips = "";
        if (weixinService == null) {
            GlobalSandbox sandbox = GlobalSandbox.sandbox();
            if (sandbox != null && sandbox.getESRegistry() != null) {
                weixinService = (LUA_WeixinService) sandbox.getESRegistry().getService("weixin");
            }
        }
        // This check runs before routing, so the handler fires even when the sandbox service
        // handles the response.
        if (baseResp.errCode == 0) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(10001);
            }
        }
        if (weixinService != null && weixinService.canHandleResponse()){
            weixinService.onResp(baseResp);
        }else {
            // Example: a user cancel arrives as ERR_USER_CANCEL, which shows the cancel tip and
            // calls snsCallback.fail; only ERR_OK calls success.
            if (weiXinService2 != null){
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        tips = getString(R.string.wx_share_success_tips);
                        weiXinService2.snsCallback.success(baseResp);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        tips = getString(R.string.wx_share_cancle_tips);
                        weiXinService2.snsCallback.fail(baseResp);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        tips = getString(R.string.wx_share_auth_tips);
                        weiXinService2.snsCallback.fail(baseResp);
                        break;
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                    default:
                        tips = getString(R.string.wx_share_fail_tips);
                        weiXinService2.snsCallback.fail(baseResp);
                        break;
                }
            } else {
                // With no service at all, every code other than ERR_OK shows the same failure tip.
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        tips = getString(R.string.wx_share_success_tips);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        tips = getString(R.string.wx_share_fail_tips);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        tips = getString(R.string.wx_share_fail_tips);
                        break;
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                        tips = getString(R.string.wx_share_fail_tips);
                        break;
                    default:
                        tips = getString(R.string.wx_share_fail_tips);
                        break;
                }
            }
            Toast.makeText(WXEntryActivity.this, tips, Toast.LENGTH_SHORT).show();
            // After this, a later response takes the no-service path unless the field is assigned
            // again.
            weiXinService2 = null;
        }
        // Finishing after every response closes this activity once the result has been delivered.
        finish();
    }
}
