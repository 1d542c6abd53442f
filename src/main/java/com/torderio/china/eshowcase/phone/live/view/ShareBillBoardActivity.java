/*
 * Shows a shareable billboard image and opens the share popup once the layout first settles.
 * onCreate inflates the screen and wires the title bar in initView. getIntentData then reads a
 * ModelShareBillBoardInfo stored on the application under "modelShareBillBoardInfo" and loads its
 * image with Glide, or finishes with a toast when there is no URL. initView must run first because
 * the Glide target view is looked up there. The share button reopens the popup on demand, and the
 * stored model is removed from the application when the screen finishes.
 */
package com.torderio.china.eshowcase.phone.live.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torderio.china.eshowcase.phone.EShowcaseApplication;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.sns.ModelShareBillBoardInfo;
import com.torderio.china.eshowcase.phone.live.utils.PopwindowCtrl;
import com.torderio.china.eshowcase.phone.live.utils.ToastUtils;

import mk.download.utils.StringUtils;

public class ShareBillBoardActivity extends Activity {

	private EShowcaseApplication eShowcaseApplication;

	private ModelShareBillBoardInfo modelShareBillBoardInfo;


	/**
	 * Global layout fires on every layout pass and this listener is never removed, so the showing
	 * flag limits the automatic popup to the first pass.
	 */
	ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener =
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (!showing){
						showPopWindowPop();
						showing = true;
					}
				}
			};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_share_bill_board);
		initView();
		getIntentData();

	}

	private void initView() {
		findViewById(R.id.pl_controller_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.pl_p_controller_collect).setVisibility(View.GONE);
		findViewById(R.id.pl_p_controller_collect_pos).setVisibility(View.GONE);

		((TextView) findViewById(R.id.pl_controller_title)).setText(getString(R.string.share_billboard_title));

		findViewById(R.id.pl_p_controller_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPopWindowPop();
			}
		});
		img_billBoard = (ImageView) findViewById(R.id.img_billBoard);
		ll_root_view = (LinearLayout) findViewById(R.id.ll_root_view);
		ll_root_view.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
	}


	/**
	 * Anchors the popup to the root layout and passes the share info, app sandbox value and
	 * tracking data of the model read in getIntentData; that model must be non-null here.
	 */
	private void showPopWindowPop() {
		PopwindowCtrl.showSharePopupWindow(this, ll_root_view,modelShareBillBoardInfo.getShareInfo(), modelShareBillBoardInfo.getAppSandbox(), modelShareBillBoardInfo.getTrackingData(), true, true);
	}

	private ImageView img_billBoard;


	private LinearLayout ll_root_view;


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the shared model so it does not outlive this screen; a screen that is only
		// recreated, as on rotation, reads it again.
		if (isFinishing()) {
			eShowcaseApplication.removeValueByKey("modelShareBillBoardInfo");
		}
	}


	private void getIntentData(){
		// The application reference is kept because onDestroy uses it to remove the same key.
		eShowcaseApplication = (EShowcaseApplication) getApplication();
		modelShareBillBoardInfo = (ModelShareBillBoardInfo) eShowcaseApplication.getValue("modelShareBillBoardInfo");
		if (modelShareBillBoardInfo != null){
			billboardImageUrl = modelShareBillBoardInfo.getBillboardImageUrl();
		}

		if (StringUtils.isNotBlank(billboardImageUrl)){
			Glide.with(this).load(billboardImageUrl).into(img_billBoard);
		} else {
			finish();
			ToastUtils.showToast(this,getString(R.string.share_billboard_error));
		}
	}

	private boolean showing = false;
	private String billboardImageUrl = "";
}
