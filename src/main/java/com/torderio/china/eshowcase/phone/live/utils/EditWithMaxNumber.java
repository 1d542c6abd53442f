/*
 * Compound input widget: a single-line text box capped at maxNumber characters, a complete button
 * and a counter of remaining characters. The layout is inflated into this RelativeLayout. A length
 * filter enforces the cap. A text watcher updates the counter and recolours the button on each
 * edit. An editor-action listener swallows the Enter key and shows a throttled toast. Callers get
 * the button and the text box through the getters to read input and handle completion.
 */
package com.torderio.china.eshowcase.phone.live.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderio.china.eshowcase.phone.R;

import mk.download.utils.StringUtils;

/**
 * 包含了 EditText(input) Button(Complete) TextView(剩余字符数)
 */
public class EditWithMaxNumber extends RelativeLayout {

    //一次限制输入字符数
    private int maxNumber;

    //输入框
    private EditText edt_input;
    //完成按钮
    private Button btn_complete;
    //剩余字符数位置
    private TextView tv_left_number;
    /**
     * Time of the last "no newline" toast, used to limit it to one per second. It starts at 0, so
     * the first Enter always shows the toast.
     */
    private long showToastTime = 0L;


    public EditWithMaxNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute index 0 of the MaxNumber styleable supplies the cap and defaults to 0 when
        // absent. It must be read before initView, which builds the filter and counter from it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxNumber);
        maxNumber = a.getInt(0, 0);
        a.recycle();
        initView(context);
    }

    /**
     * With no attributes maxNumber stays 0, so LengthFilter(0) rejects all typed text.
     */
    public EditWithMaxNumber(Context context) {
        super(context);
        initView(context);
    }

    public EditWithMaxNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    private void initView(Context mContext) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.rel_input, null);
        btn_complete = (Button) view.findViewById(R.id.btn_complete);
        edt_input = (EditText) view.findViewById(R.id.edt_input);
        tv_left_number = (TextView) view.findViewById(R.id.tv_left_number);
        tv_left_number.setText(maxNumber + "");
        // The cap counts chars, so a pasted string longer than maxNumber is cut off at the limit.
        edt_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxNumber)});
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        edt_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions arrive without a key event
                if (event == null) {
                    return false;
                }
                // Key code 66 is the platform's Enter key code.
                int keyCode = event.getKeyCode();
                // The toast appears only if more than 1000 ms have passed since the last one.
                if (keyCode == 66 && (System.currentTimeMillis() - showToastTime) > 1000L) {
                    Toast.makeText(getContext(), "不支持换行", Toast.LENGTH_SHORT).show();
                    showToastTime = System.currentTimeMillis();
                }
                // Returning true for Enter consumes it, so no line break is inserted; other keys
                // fall through.
                return event.getKeyCode() == 66;
            }
        });

        edt_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String txt = s.toString();

                // Whitespace-only text counts as blank and keeps the button in the dark colour.
                if (StringUtils.isNotBlank(txt)) {
                    btn_complete.setTextColor(getResources().getColor(R.color.theme_red));
                } else {
                    btn_complete.setTextColor(getResources().getColor(R.color.text_black_darkbg));
                }

                int len = txt.length();
                // Example: maxNumber 30 and 12 typed chars leave 18; the clamp keeps the counter
                // from going below 0.
                int left = maxNumber - len;
                //剩余字符数
                left = left < 0 ? 0 : left;
                tv_left_number.setText(left + "");
            }
        });
        // An empty click listener makes the view clickable, so taps on it are consumed. This
        // lookup works only after addView has attached the inflated layout.
        findViewById(R.id.tv_number).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.rel_blank).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Exposes the complete button so callers can attach their own click handling.
     */
    public Button getCompelteTextView() {
        return btn_complete;
    }

    public EditText getInputEdit() {
        return edt_input;
    }

}
