/*
 * Receives the WeChat SDK's callbacks and routes each one to one of three handlers, picked in a
 * fixed order. The first choice is the registry's "weixin" service when it reports it can handle
 * responses, then the static weiXinService2 when it is set, and otherwise an IWXAPI created here.
 * onCreate and onNewIntent pass the intent to the chosen api's handleIntent, which calls back
 * onReq or onResp on this activity. onResp reports the result, shows a toast on the non-registry
 * paths, clears weiXinService2 and finishes the activity.
 */
package com.hp.torderio.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.LUA_WeixinService;
import com.hp.torderio.lib.R;
import com.hp.torderio.sns2.SnsConstants;
import com.hp.torderio.sns2.WeiXinService;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private static String TAG = WXEntryActivity.class.getSimpleName();

	/**
	 * Used only by the fallback api that onCreate builds when neither service is present.
	 */
	private String APP_ID = SnsConstants.TX_WEIXIN_APP_ID; 
	
	private IWXAPI api; 
	/**
	 * Static handle set from outside this class. It is the second choice on each path, and onResp
	 * sets it back to null after one response.
	 */
	public static WeiXinService weiXinService2;
	/**
	 * eShowcase拓展的微信分享接口
	 */
	LUA_WeixinService weixinService;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GlobalSandbox sand = GlobalSandbox.sandbox();
		// The sandbox or its registry may be null, and then weixinService stays null and the later
		// branches decide.
		if(sand!=null&&sand.getESRegistry()!=null)
			weixinService = (LUA_WeixinService)sand.getESRegistry().getService("weixin");
		
		if(weixinService!=null&&weixinService.canHandleResponse()){
			weixinService.api.handleIntent(getIntent(), this);
		}else if(weiXinService2!=null){
			// Calls the static api on WeiXinService, not a member of weiXinService2; that instance
			// only selects this branch.
			WeiXinService.api.handleIntent(getIntent(), this);
		}else{
	    	// Fallback: builds its own api with APP_ID so the incoming intent is still parsed and
	    	// the callbacks below still fire.
	    	api = WXAPIFactory.createWXAPI(this, APP_ID, false);
	        api.handleIntent(getIntent(), this);		
		}
		
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// The field is null when onCreate found no registry, so it is looked up again and a
    	// service registered since then is picked up.
    	if(weixinService==null){
    		GlobalSandbox sand = GlobalSandbox.sandbox();
    		if(sand!=null&&sand.getESRegistry()!=null)
    			weixinService = (LUA_WeixinService)sand.getESRegistry().getService("weixin");
    	}
    	
    	if(weixinService!=null&&weixinService.canHandleResponse()){
    		// This branch reads the new intent, as the weiXinService2 branch does.
    		setIntent(intent);
    		weixinService.api.handleIntent(intent, this);
    	}else if(weiXinService2!=null){
            setIntent(intent);
            WeiXinService.api.handleIntent(intent, this);
            Log.d(TAG, "onNewIntent");
        } 
    }
    
    @Override
    public void onReq(BaseReq req) {
		if(weixinService==null){
    		GlobalSandbox sand = GlobalSandbox.sandbox();
    		if(sand!=null&&sand.getESRegistry()!=null)
    			weixinService = (LUA_WeixinService)sand.getESRegistry().getService("weixin");
    	}
		
		if(weixinService!=null&&weixinService.canHandleResponse()){
			weixinService.onReq(req);
		}else if(weiXinService2!=null){
            Log.d(TAG, "onReq");
            // Both known request types only log; any other type is ignored.
            switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();       
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
            }
		}            

    }

	@Override
	public void onResp(BaseResp resp) {
		if(weixinService==null){
    		GlobalSandbox sand = GlobalSandbox.sandbox();
    		if(sand!=null&&sand.getESRegistry()!=null)
    			weixinService = (LUA_WeixinService)sand.getESRegistry().getService("weixin");
    	}
		
		// When the registry service handles the response, no toast is shown here and
		// weiXinService2 is left unchanged.
		if(weixinService!=null&&weixinService.canHandleResponse()){
			weixinService.onResp(resp);
		}else{

			String errStr;
			if(weiXinService2!=null){
				// Only ERR_OK reports success through snsCallback; every other code reports fail,
				// with the tip text chosen per code.
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					errStr=getString(R.string.wx_share_auth_tips);
					weiXinService2.snsCallback.fail(resp);
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					errStr=getString(R.string.wx_share_cancle_tips);
					weiXinService2.snsCallback.fail(resp);
					break;
				case BaseResp.ErrCode.ERR_OK:
					errStr=getString(R.string.wx_share_success_tips);

					weiXinService2.snsCallback.success(resp);
					break;
				default:
					errStr=getString(R.string.wx_share_fail_tips);
					weiXinService2.snsCallback.fail(resp);
					break;
				} 			
			}else{
				// With no caller to notify, only the toast text is chosen: the success tip for
				// ERR_OK and the fail tip for every other code.
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					errStr=getString(R.string.wx_share_fail_tips);
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					errStr=getString(R.string.wx_share_fail_tips);
					break;
				case BaseResp.ErrCode.ERR_OK:
					errStr=getString(R.string.wx_share_success_tips);

					break;
				default:
					errStr=getString(R.string.wx_share_fail_tips);
					break;
				} 		
			}

			Toast.makeText(this, errStr, Toast.LENGTH_SHORT).show();
			// Cleared after one response, so a later callback without a newly set service takes
			// the fallback path.
			weiXinService2 = null;
		}
		
		// Reached on every branch, so the activity closes once the result has been passed on.
		this.finish();
		
	}
    
    private void goToGetMsg() {
    	Log.d(TAG, "onReq goToGetMsg");
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    	Log.d(TAG, "onReq goToShowMsg");
    }
}
