/*
 * Builds and shows a share popup over a parent view, either as a full-width sheet rising from the
 * bottom (vertical) or as a full-height panel on the right, and wires its buttons to poster
 * sharing, link sharing, link copying and closing. The static popupWindow and the static byte type
 * are shared between calls and all the click listeners: the poster and link entries set type to 10
 * or 11, and the two WeChat targets read it to decide what ShareUtils.shareWx sends. Dismissing
 * the popup resets both fields. changeStyleByisShowing rebuilds a visible popup with a new
 * orientation, and small helpers hide or show the keyboard and forward tracking calls to a Lua
 * callback.
 */
package com.torderio.china.eshowcase.phone.live.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.EShowcaseApplication;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.sns.ModelShareBillBoardInfo;
import com.torderio.china.eshowcase.phone.live.view.ShareBillBoardActivity;

import java.io.Serializable;
import java.util.Map;

public class PopwindowCtrl implements Serializable {
    /**
     * The one popup most recently built; each showSharePopupWindow call replaces it and its
     * dismiss listener sets it back to null, which is how changeStyleByisShowing tells whether one
     * is up.
     */
    private static PopupWindow popupWindow;
    /**
     * Share mode read by the WeChat target listeners: 0 means nothing chosen, 10 poster, 11 link;
     * while it is 0 those targets send nothing.
     */
    public static byte type=0;

    /**
     * The context is cast to Activity for hideKeyBord and on the vertical poster path, so it must
     * be one. shareInfo may be null or lack "params", in which case the URL text and poster image
     * stay unset. floatWindow preselects poster mode and opens straight onto the share-target
     * frame.
     */
    public static void showSharePopupWindow(final Context context, View parent, Map shareInfo, AppSandbox sandbox, Object tracking,boolean isVertical,boolean floatWindow) {
        Map params = null;
        View showView = null;
        // The soft keyboard is hidden first so it does not cover the popup.
        hideKeyBord((Activity) context);

        // Vertical uses the bottom-sheet layout at full width and content height with a slide-up
        // animation; otherwise the side layout at content width and full height.
        if(isVertical){
            showView = LayoutInflater.from(context).inflate(R.layout.pop_window_share, null);
            popupWindow=new PopupWindow(showView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.pop_down_to_up);
        }else{
            showView=LayoutInflater.from(context).inflate(R.layout.pl_media_controller_share, null);
            popupWindow = new PopupWindow(showView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        }
        // A non-null background drawable lets the focusable popup react to the back key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);

        final LinearLayout ll_share_top = (LinearLayout) showView.findViewById(R.id.ll_share_top);
        LinearLayout playBillLayout = (LinearLayout) showView.findViewById(R.id.ll_share_play_bill);
        LinearLayout playUrlLayout = (LinearLayout) showView.findViewById(R.id.ll_share_play_url);
        LinearLayout copyUrlLayout = (LinearLayout) showView.findViewById(R.id.ll_share_copy_url);
        final LinearLayout ll_share=(LinearLayout)showView.findViewById(R.id.ll_share);

        // Only the nested "params" map is read; without it params stays null and the URL text and
        // poster load below are skipped.
        if(shareInfo!=null && shareInfo.containsKey("params")){
            params = (Map) shareInfo.get("params");
        }


        // tv_url is looked up only in the vertical layout.
        if(isVertical){
            TextView tv_url=(TextView)showView.findViewById(R.id.tv_url);
            if(params!=null){
                String shareUrl=(String)params.get("shareUrl");
                tv_url.setText(shareUrl);
            }
        }

        final FrameLayout fra_share=(FrameLayout)showView.findViewById(R.id.fra_share);
        final LinearLayout ll_share_type=(LinearLayout)showView.findViewById(R.id.ll_share_type);
        final View view_first=(View) showView.findViewById(R.id.view_first);
        final LinearLayout ll_share_pengyouquan=(LinearLayout)showView.findViewById(R.id.ll_share_pengyouquan);
        final ImageView img_playbill=(ImageView)showView.findViewById(R.id.img_playbill);
        final LinearLayout ll_share_wechat=(LinearLayout)showView.findViewById(R.id.ll_share_wechat);

        // Glide fetches the poster from "billboardImageUrl" asynchronously into img_playbill.
        if(params!=null){
            Glide.with(context).load(params.get("billboardImageUrl")).into(img_playbill);
        }

        //全屏出发分享播放地址
        if(floatWindow){
            ll_share_top.setVisibility(View.GONE);
            img_playbill.setVisibility(View.GONE);
            view_first.setVisibility(View.GONE);
            fra_share.setVisibility(View.VISIBLE);
            type=10;
        }

        // Effectively final copy of params for use inside the anonymous listener.
        final Map finalParams = params;
        View.OnClickListener playBillListener;
        // Poster entry: sets type 10 and hides the top row. In vertical mode it hands the share
        // data to ShareBillBoardActivity and closes the popup; in landscape it only reveals the
        // share-type row, leaving the WeChat targets to send the poster.
        playBillLayout.setOnClickListener(playBillListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type=10;
                ll_share_top.setVisibility(View.GONE);

                if(isVertical){
                    Intent intent = new Intent(context, ShareBillBoardActivity.class);
                    ModelShareBillBoardInfo modelShareBillBoardInfo = new ModelShareBillBoardInfo();
                    modelShareBillBoardInfo.setShareInfo(shareInfo);
                    modelShareBillBoardInfo.setTrackingData(tracking);
                    modelShareBillBoardInfo.setAppSandbox(sandbox);
                    modelShareBillBoardInfo.setBillboardImageUrl((String) finalParams.get("billboardImageUrl"));
                    ((EShowcaseApplication) ((Activity) context).getApplication()).setValue("modelShareBillBoardInfo", modelShareBillBoardInfo);
                    context.startActivity(intent);
                    popupWindow.dismiss();
                }else{
                    ll_share_type.setVisibility(View.VISIBLE);
                }


            }
        });
        // Link entry: sets type 11 and hides the top row and poster. Vertical swaps the first view
        // for the share frame; landscape shows the share-type row and restacks the two targets in
        // a column.
        playUrlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type=11;
                ll_share_top.setVisibility(View.GONE);
                img_playbill.setVisibility(View.GONE);

                if(isVertical){
                    view_first.setVisibility(View.GONE);
                    fra_share.setVisibility(View.VISIBLE);
                }else{
                    ll_share_type.setVisibility(View.VISIBLE);
                    setShareVertcial();
                }

            }

            // Switches the target row to vertical orientation; both targets get wrap-content width
            // and zero height, and the timeline target gets a 40-pixel top margin as the gap
            // between them.
            private void setShareVertcial(){
                ll_share.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) ll_share_wechat.getLayoutParams();
                params.width= LinearLayout.LayoutParams.WRAP_CONTENT;
                params.height=0;

                ll_share_wechat.setLayoutParams(params);


                LinearLayout.LayoutParams params1=(LinearLayout.LayoutParams) ll_share_pengyouquan.getLayoutParams();
                params1.width= LinearLayout.LayoutParams.WRAP_CONTENT;
                params1.height=0;
                params1.topMargin=40;

                ll_share_pengyouquan.setLayoutParams(params1);
            }
        });

        // Chat target: passes the current type as ori, so 10 sends the poster, 11 the link, and 0
        // does nothing.
        ll_share_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(type==10){
                    ShareUtils.shareWx(context,"session",(byte)10,shareInfo,sandbox,tracking);
                }
                if(type==11){
                    ShareUtils.shareWx(context,"session",(byte)11,shareInfo,sandbox,tracking);
                }
            }

        });

        // Timeline target, same mode dispatch as the chat target but with the "timeline" scene.
        ll_share_pengyouquan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(type==10){
                    ShareUtils.shareWx(context,"timeline",(byte)10,shareInfo,sandbox,tracking);
                }
                if(type==11){
                    ShareUtils.shareWx(context,"timeline",(byte)11,shareInfo,sandbox,tracking);
                }
            }
        });

        // The listeners capture this instance so they still dismiss the right popup after the
        // static field is reset to null or replaced.
        final PopupWindow finalPopupWindow = popupWindow;
        copyUrlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies title and URL, then closes the popup whether or not params were found.
                ShareUtils.copyToClipBoard(context,tracking,shareInfo);
                finalPopupWindow.dismiss();
            }
        });

        // The vertical layout closes from a cancel text, the landscape layout from a close image.
        if(isVertical){
            TextView cancle = (TextView) showView.findViewById(R.id.tv_cancle);
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalPopupWindow.dismiss();
                }
            });
        }else{
            ImageView closePopwindowBtn =(ImageView) showView.findViewById(R.id.pl_controller_close_share);
            closePopwindowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalPopupWindow.dismiss();
                }
            });
        }

        // Runs on every dismissal, including those from copy, cancel, the poster path and
        // changeStyleByisShowing, so the next popup starts with no mode chosen.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
                type=0;
            }
        });

        // Re-applies the content view and calls update so the settings above take effect before it
        // is shown.
        popupWindow.setContentView(showView);
        popupWindow.update();
        // Vertical anchors to the bottom edge of the parent's window, landscape to the right edge.
        if(isVertical){
            popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }else{
            popupWindow.showAtLocation(parent,Gravity.RIGHT,0,0);
        }


    }

    /**
     * Acts only when a popup exists and is showing: dismissing it clears type, then a new one is
     * built with the given orientation and floatWindow false, so a previously chosen mode is not
     * carried over.
     */
    public static void changeStyleByisShowing(Context context, View parent, Map shareInfo, AppSandbox sandbox, Object tracking,boolean isVertical){
        if(popupWindow!=null){
            if(popupWindow.isShowing()){
                popupWindow.dismiss();
                showSharePopupWindow(context,parent,shareInfo,sandbox,tracking,isVertical,false);
            }
        }
    }

    private static void darkenBackground(Context context, Float bgcolor) {
    }

    /**
     * 隐藏键盘
     * @param activity
     */
    public static void hideKeyBord(Activity activity) {
        // Uses the decor view's window token, so the keyboard is hidden whichever view in the
        // activity holds focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏键盘窗口
        if ( imm != null )
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * 显示键盘
     * @param activity
     */
    public static void showKeyBord(Activity activity,View view){
        // Asks the input method manager to show the soft keyboard for the given view, with no
        // flags.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    public static void trackData(Object tracking, Object... params){
        // Calls the callback only when tracking is a LuaFunction, passing params as its arguments;
        // null or any other object is ignored.
        if(null != tracking && tracking instanceof LuaFunction){
            LuaFunction cb = (LuaFunction)tracking;
            cb.executeWithoutReturnValue(params);
        }
    }
}
