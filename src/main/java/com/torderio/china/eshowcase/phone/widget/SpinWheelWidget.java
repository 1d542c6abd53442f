/*
 * Shows an inflated progress spinner layout and toggles it between visible and invisible through
 * start and stop, posting both changes to the UI thread. onCreateView must run before start, stop
 * or innerView, since all three use the container it inflates.
 */
package com.torderio.china.eshowcase.phone.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.model.SpinWheelModel;

public class SpinWheelWidget extends AbstractUIWidget<SpinWheelModel> implements SpinWheelWidgetDelegate {

    private ProgressBar pb;
    private View container;

    public SpinWheelWidget(SpinWheelModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; innerView() hands this root to whoever attaches it.
        container = inflater.inflate(R.layout.spin_wheel_widget, null);
        pb = (ProgressBar) container.findViewById(R.id.spinWheel);
    }

    @Override
    public void stop() {
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE hides the spinner but keeps its layout space, so the page does not
                // reflow.
                container.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void start() {
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public View innerView() {
        return container;
    }
}
