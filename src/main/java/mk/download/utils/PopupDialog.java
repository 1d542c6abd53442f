/*
 * Builds a dialog from the popup_dialog layout with no title bar. The Builder gathers string
 * resource ids and listeners, and create() fills the title, message and the cancel and confirm
 * buttons. A button whose text id stays 0 is hidden. A button with no listener just dismisses the
 * dialog; with a listener, closing it is up to that listener.
 */
package mk.download.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torderio.china.eshowcase.phone.R;

/**
 * A confirmation dialog with a title, a message and two buttons; the positive one is
 * {@code R.id.btn_confirm}.
 */
public class PopupDialog extends Dialog {

    public PopupDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        /**
         * True by default, so the dialog can be cancelled unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        /**
         * String resource ids. Title and message go to setText as they stand, so both must be set
         * before create().
         */
        private int title;
        private int message;
        /**
         * 0, the default, means no such button: bind hides it.
         */
        private int negativeText;
        private int positiveText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public PopupDialog create() {
            final PopupDialog dialog = new PopupDialog(context);
            // Must come before setContentView, as a window feature cannot be requested once
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_dialog);
            dialog.setCancelable(cancelable);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            bind(dialog, R.id.btn_cancel, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            bind(dialog, R.id.btn_confirm, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            return dialog;
        }

        /**
         * Wires one button by its view id. For example, setNegativeButton left unset keeps
         * negativeText at 0, so btn_cancel is gone and only btn_confirm shows.
         */
        private void bind(final PopupDialog dialog, int id, int text, final DialogInterface.OnClickListener listener,
                          final int which) {
            TextView button = (TextView) dialog.findViewById(id);
            if (text == 0) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the dialog and which, BUTTON_NEGATIVE or BUTTON_POSITIVE,
                    // and the dialog stays open unless the listener dismisses it.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
