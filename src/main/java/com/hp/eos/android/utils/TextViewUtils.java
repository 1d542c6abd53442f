/*
 * Measures text in a TextView and shrinks its font size one pixel at a time until the text fits a
 * given width or glyph height. Both shrinking methods return the final size in pixels.
 */
package com.hp.eos.android.utils;

import android.graphics.Rect;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.hp.eos.android.conf.CAPManager;

public class TextViewUtils {

	private static final String TAG = TextViewUtils.class.getName();
	/**
	 * Created at class load from the CAPManager context, with text from the "tvu_lable_base"
	 * string.
	 */
	public final static TextView baseTabPageItem = new TextView(CAPManager.getContext());
	
	static {
		baseTabPageItem.setText(CAPManager.getString("tvu_lable_base"));
	};

	/**
	 * calculate the text view length 
	 */
	public static float getTextViewLength(TextView theTextView, String text) {
		TextPaint paint = theTextView.getPaint();
		float textLength = paint.measureText(text);
		return textLength;
	}

	/**
	 * Shrinks only while the measured width is at least the limit, e.g. text measuring 130px
	 * against width 100 loses 1px of size per pass until it measures under 100. Text already
	 * narrower leaves the size unchanged.
	 */
	public static float wrapText(TextView theTextView, float width) {
		String text = theTextView.getText().toString();
		float textLength = getTextViewLength(theTextView, text);
		if (textLength >= width) {
			while (textLength >= width) {
				theTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theTextView.getTextSize() - 1);
				textLength = getTextViewLength(theTextView, text);
			}
		}

		return theTextView.getTextSize();
	}

	/**
	 *  calculate the text view hight
	 */
	public static float getTextViewHeight(TextView theTextView, String text) {
		TextPaint paint = theTextView.getPaint();
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, 1, bounds);

		return bounds.height();
	}

	/**
	 * Same loop as wrapText, but compared against the first glyph's height.
	 */
	public static float wrapTextWithHeight(TextView theTextView, float height) {
		String text = theTextView.getText().toString();
		float textHight = getTextViewHeight(theTextView, text);
		if (textHight >= height) {
			while (textHight >= height) {

				theTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theTextView.getTextSize() - 1);
				textHight = getTextViewHeight(theTextView, text);
			}
		}

		return theTextView.getTextSize();
	}
}
