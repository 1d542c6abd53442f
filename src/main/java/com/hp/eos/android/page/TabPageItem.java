/*
 * Classic tab bar item: an icon centred above a bold white label, with a badge laid over the
 * icon's corner, all sized from the tab height that DeviceService reports. hight and normal swap a
 * highlight background and, when the icon came from a file path, switch between that file and its
 * "_hl.png" variant. setBadge shows or hides the badge, and resetTextSize leaves text fitting to
 * TextViewUtils.
 */
package com.hp.eos.android.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.TextViewUtils;

public class TabPageItem extends RelativeLayout {
	
	/**
	 * Four rows of five entries, the layout of an Android colour matrix: this one doubles red,
	 * green and blue and adds 2 to each, while the not-selected form leaves them as they are; both
	 * keep alpha unchanged.
	 */
	public static final float[] BT_SELECTED = new float[] {
		2.0f, 0, 0, 0, 2.0f,
		0, 2.0f, 0, 0, 2.0f,
		0, 0, 2.0f, 0, 2.0f,
		0, 0, 0, 1.0f, 0
	};
	public static final float[] BT_NOT_SELECTED = new float[] {
		1.0f, 0, 0, 0, 0,
		0, 1.0f, 0, 0, 0,
		0, 0, 1.0f, 0, 0,
		0, 0, 0, 1.0f, 0
	};

	private ImageView imageView;
	private TextView textView;
	private TabPageBadge badge;
	
	/**
	 * Set only by the path overload of setImage; the Bitmap overload leaves it as it was, and
	 * hight and normal reload the icon from it whenever it is non-null.
	 */
	private String imgPath;

	
	
	public TabPageItem(Context context) {
		super(context);
		imageView = new ImageView(context);
		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setAdjustViewBounds(true);
		// The id lets the badge line up with the icon through the ALIGN_LEFT rule below.
		imageView.setId(1001);
		
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.getPaint().setFakeBoldText(true);
		
		badge = new TabPageBadge(context);
		
		// The icon is a square of 65% of the tab height with a 5% top margin; a 100 px tab gives a
		// 65 px icon placed 5 px down.
		LayoutParams params = new LayoutParams((int)(DeviceService.deviceService.getTabSize().height * 0.65f), (int) (DeviceService.deviceService.getTabSize().height * 0.65f));
		params.addRule(CENTER_HORIZONTAL);
		params.setMargins(0,(int)(DeviceService.deviceService.getTabSize().height * 0.05), 0, 0);
		addView(imageView, params);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(CENTER_HORIZONTAL);
		addView(textView, params);
		
		//Set badge to badge image view
		params = new LayoutParams((int) (DeviceService.deviceService.getTabSize().height / 2.5), (int) (DeviceService.deviceService.getTabSize().height / 2.5));
		// The badge is a square of tab height / 2.5, shifted right of the icon's left edge by 40%
		// of the height and 3 dp down; a 100 px tab gives a 40 px badge 40 px in.
		params.setMargins((int) (DeviceService.deviceService.getTabSize().height * 0.4f), OSUtils.dip2pix(3), 0, 0);
		params.addRule(ALIGN_LEFT, 1001);
		addView(badge, params);
		
		// Hidden until setBadge is given a value.
		badge.setVisibility(View.GONE);
		
	}
	
	public void setImage(String imgPath) {
		this.imgPath = imgPath;
		imageView.setImageBitmap(BitmapFactory.decodeFile(imgPath));
	}
	
	public void setImage(Bitmap img) {
		imageView.setImageBitmap(img);
	}
	
	public void hight() {
		setBackgroundDrawable(new BitmapDrawable(getClass().getResourceAsStream(
				"tabbar_highlight.png")));
		if (imageView != null && imgPath != null) {
			// The highlighted icon is read from the same path with "_hl.png" in place of ".png",
			// so tab.png becomes tab_hl.png.
			imageView.setImageBitmap(BitmapFactory
					.decodeFile(imgPath.replace(".png", "_hl.png")));
		}
	}
	
	public void normal() {
		setBackgroundDrawable(null);
		if (imageView != null && imgPath != null) {
			imageView.setImageBitmap(BitmapFactory
					.decodeFile(imgPath));
		}
	}
	
	public void setText(String txt) {
		this.textView.setText(txt);
	}
	
	public void setBadge(String badgeStr) {
		// Null or "-1" hides the badge; any other string is shown and sizes the badge through
		// TabPageBadge.setText.
		if (badgeStr != null && !badgeStr.equals("-1")) {
			badge.setText(badgeStr);
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
	}
	
	public TextView getTextView(){
		return textView;
	}
	
	private class TabPageBadge extends RelativeLayout {

		private View imageView;
		private TextView textView;
		
		public TabPageBadge(Context context) {
			super(context);
			imageView = new ImageView(context);
			imageView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory
					.decodeStream(getClass().getResourceAsStream(
							"tabbar_badge.png"))));
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(imageView, params);
			
			textView = new TextView(context);
			textView.setText("0");
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.WHITE);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			addView(textView, params);
		}
		
		public void setText(String txt) {
			this.textView.setText(txt);
			if(txt.length() > 2) {
				this.getLayoutParams().width = (int) TextViewUtils.getTextViewLength(textView, txt +2);
			} else {
				// Up to two characters the badge stays square by taking its height as its width.
				this.getLayoutParams().width = this.getLayoutParams().height;
			}
		}
		
	}

	public float resetTextSize(float tabItemWidth) {
		return TextViewUtils.wrapText(textView, tabItemWidth);
	}
	
}
