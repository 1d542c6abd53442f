/*
 * Label view for one tab of a Metro-style tab bar: a RelativeLayout holding a single-line,
 * bottom-aligned TextView whose colour and size come from the controls model, scaled through
 * ScreenScale. high and normal switch between the active and inactive font styles, then set the
 * item's width from the measured text plus PADDING_RIGHT. Both therefore need the view to already
 * have layout params, that is, to have been added to a parent. The resetTextSize methods leave
 * fitting the text to TextViewUtils, and the indicator is a plain int kept for callers.
 */
package com.hp.eos.android.page;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.context.model.MetroTabPageModel;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.TextViewUtils;

public class MetroTabPageItem extends RelativeLayout {
    private static final String TAG = MetroTabPageItem.class.getName();

    /**
     * Extra pixels added to the measured text width in high and normal, leaving a gap before the
     * next tab.
     */
    public static final int PADDING_RIGHT = 15;

    private MetroTabPageModel.MetroTabPageControlsModel controlsModel;

    private TabPageBadge badge;

    private TextView textView;

    /**
     * Stored and returned only; nothing in this class reads it.
     */
    private int indicator;

    private ScreenScale scale;

    @SuppressWarnings("deprecation")
    public MetroTabPageItem(Context context,
            MetroTabPageModel.MetroTabPageControlsModel controlsModel, ScreenScale scale) {
        super(context);
        this.controlsModel = controlsModel;
        this.scale = scale;

        textView = new TextView(context);
        textView.setIncludeFontPadding(false);
        textView.setPadding(0, 0, 0, 0);
        textView.setSingleLine();
        textView.setGravity(Gravity.BOTTOM);
        android.widget.RelativeLayout.LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Negative margins shift the label 3 px left and 5 px down past the view's edges; with
        // font padding and view padding removed above, the text sits against the bottom-left
        // corner.
        params.leftMargin = -3;
        params.bottomMargin = -5;

        addView(textView, params);
    }

    public void high() {
        setFontColor(controlsModel.getActiveFontColor());
        // The configured size goes through ScreenScale first, because setFontSize applies it as
        // raw pixels.
        setFontSize(scale.getFontSize(controlsModel.getActiveFontSize()));

        int w = (int) TextViewUtils.getTextViewLength(textView, textView
                .getText().toString())
                + PADDING_RIGHT;
        // Width is set after the font change so it is measured at the active size; 60 px of text
        // gives a 75 px item.
        getLayoutParams().width = w;
    }

    public void normal() {
        // Clears any background on the label before applying the inactive style.
        textView.setBackgroundDrawable(null);
        textView.setBackgroundColor(Color.TRANSPARENT);
        setFontColor(controlsModel.getInactiveFontColor());
        setFontSize(scale.getFontSize(controlsModel.getInactiveFontSize()));
        int w = (int) TextViewUtils.getTextViewLength(textView, textView
                .getText().toString());

        getLayoutParams().width = w + PADDING_RIGHT;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setFontColor(String fontColor) {
        // A colour that ColorUtils cannot read falls back to white.
        textView.setTextColor(ColorUtils.getColorFromObject(fontColor,
                Color.WHITE));
    }

    public void setFontSize(float fontSize) {
        // Size is taken as pixels rather than scaled points, since ScreenScale has already scaled
        // it.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /**
     * A null badge or "-1" hides it. The badge field is never assigned in this class, so while it
     * is null this does nothing.
     */
    public void setBadge(String badgeText) {
        if (badge == null) {
            return;
        }
        if (badgeText != null && !badgeText.equals("-1")) {
            badge.setText(badgeText);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    public float resetTextSize(float width) {
        return TextViewUtils.wrapText(textView, width);
    }

    public float resetTextSizeWithHeight(float height) {
        // The height is divided by 1.3 before fitting, so a 52 px row leaves 40 px for the text.
        return TextViewUtils.wrapTextWithHeight(textView,
                new Double((double) height / 1.3).floatValue());
    }

    /**
     * Badge drawn as the tabbar_badge.png resource filling the view, with a white count centred on
     * top.
     */
    private class TabPageBadge extends RelativeLayout {

        private View imageView;
        private TextView textView;

        public TabPageBadge(Context context) {
            super(context);
            imageView = new ImageView(context);
            imageView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory
                    .decodeStream(getClass().getResourceAsStream(
                            "tabbar_badge.png"))));
            android.widget.RelativeLayout.LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(imageView, params);

            textView = new TextView(context);
            textView.setText("0");
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            addView(textView, params);
        }

        public void setText(String txt) {
            textView.setText(txt);
            // Up to two characters the badge stays square by copying its height into its width;
            // longer text widens it to the measured text length.
            if (txt.length() > 2) {
                getLayoutParams().width = (int) TextViewUtils.getTextViewLength(textView,
                        txt + 2);
            } else {
                getLayoutParams().width = getLayoutParams().height;
            }
        }

    }

    public int getIndicator() {
        return indicator;
    }

    public void setIndicator(int indicator) {
        this.indicator = indicator;
    }

    public TextView getTextView() {
        return textView;
    }

}
