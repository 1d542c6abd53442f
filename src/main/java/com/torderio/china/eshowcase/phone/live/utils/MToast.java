/*
 * Toast that shows a custom layout with an optional title above the content text, placed by the
 * caller's gravity.
 */
package com.torderio.china.eshowcase.phone.live.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torderio.china.eshowcase.phone.R;

public class MToast extends Toast {

    Context ctx;

    public MToast(Context context) {
        super(context);
        this.ctx=context;
    }

    /**
     * One argument hides the title and shows it as content. Two arguments give title then content.
     * Zero or more than two leave both texts as the layout defines them. The toast is shown at
     * once, with no offset from the gravity.
     */
    public void setView(int gravity, String... args) {
        View toastView = LayoutInflater.from(ctx)
                .inflate(R.layout.view_toast, null);
        TextView tvTitle = (TextView) toastView.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) toastView.findViewById(R.id.tv_content);

        if (args != null)
            if (args.length == 1) {
                tvTitle.setVisibility(View.GONE);
                tvContent.setText(args[0]);
            } else if (args.length == 2) {
                tvTitle.setText(args[0]);
                tvContent.setText(args[1]);
            }


        setView(toastView);
        setGravity(gravity, 0, 0);
        show();
    }

}
