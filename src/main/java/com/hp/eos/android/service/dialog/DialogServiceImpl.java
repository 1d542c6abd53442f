/*
 * Shows a touch-blocking busy overlay and a progress overlay over a root view, and shows modal
 * alerts. startBusy and stopBusy keep a nesting count, and the overlay is removed only when the
 * count returns to zero; an atomic flag records whether the overlay is meant to be up. Every view
 * change is posted with CAPManager.runOnUiThread, so posted tasks recheck the flag or the count
 * when they run. initDialogService must be called first, since it builds both overlays and stores
 * the root view and its size.
 */
package com.hp.eos.android.service.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.android.view.StandardProgressMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

/**
 * Busy dialog service impl.
 * 
 */
public class DialogServiceImpl implements DialogService {

    private final static String TAG = DialogServiceImpl.class.getSimpleName();

    private ViewGroup rootView;
    private BusyDialog busyDialogView;
    private ProgressDialog progressDialogView;
    private SizeManager rootViewSize;

    public final int CONFIRM_OK = 1;

    public final int CONFIRM_CANCEL = 0;

    /**
     * Starts below any value setProgress computes from a fraction in 0 to 1, so the first call
     * always posts an update, while repeated equal percentages are dropped.
     */
    private int previousProgress = Integer.MIN_VALUE;

    /**
     * Number of startBusy calls not yet matched by stopBusy; stopBusy clamps it at zero and
     * stopAllBusy resets it.
     */
    public int counter;

    /**
     * Last applied top offset in px and busy text; posted tasks read these fields when they run,
     * so they show the latest values rather than those at posting time.
     */
    private int oldYPosition = 0;

    private String oldTitle = null;

    public static int location = 0;

    /**
     * Set as soon as a show is posted and cleared only by a removal task, so it can be true before
     * the overlay is attached.
     */
    private AtomicBoolean isBusyShowing = new AtomicBoolean(false);

    /**
     * Shared match-parent params make both overlays cover the whole root, so their touch
     * swallowing blocks the entire screen.
     */
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

    @Override
    public void initDialogService(ViewGroup rootView, SizeManager size) {
        this.rootView = rootView;
        busyDialogView = DialogFactory.createBusyDialog(CAPManager.getCurrentActivity(), size);
        progressDialogView = DialogFactory.createProgressDialog(CAPManager.getCurrentActivity(), size);
        params.gravity = Gravity.CENTER;
        busyDialogView.setLayoutParams(params);
        progressDialogView.setLayoutParams(params);
        rootViewSize = size;
    }

    @Override
    public boolean isShowing() {
        // Reports the nesting count, not whether the overlay is already attached.
        return counter > 0;
    }

    @Override
    public void startBusy(String position, final String title) {

        final String newTitle = StringUtils.trimToNull(title);
        // A null position resets the stored offset and places the box at 30% of the root height.
        if (position == null) {
            oldYPosition = 0;
            position = "30%";
        }
        PNum num = PNum.pnumWithObject(position);
        final int newYPosition;
        // A null PNum keeps the previous offset; a percentage is taken of the root height, so
        // "30%" on a 1920 px root gives 576 px; any other value is treated as dp and converted to
        // px.
        if (num.isNull()) {
            newYPosition = oldYPosition;
        } else if (num.isPercentage()) {
            // its a percentage.
            newYPosition = (int) (num.value * rootViewSize.getSize().height / 100.0f);
        } else {
            newYPosition = OSUtils.dip2pix(num.value);
        }

        // Counted on every call, even when the overlay is already up, so each call needs its own
        // stopBusy.
        counter++;

        // When the overlay is already up, only what changed is posted: the text, the offset, or
        // both.
        if (isBusyShowing.getAndSet(true)) {
            if (oldYPosition == newYPosition) {
                if (!StringUtils.equals(oldTitle, newTitle)) {
                    oldTitle = newTitle;
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busyDialogView.setMessage(oldTitle);
                        }
                    });
                }
            } else {
                if (StringUtils.equals(oldTitle, newTitle)) {
                    oldYPosition = newYPosition;
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busyDialogView.setPosition(FrameLayout.LayoutParams.WRAP_CONTENT, oldYPosition);
                        }
                    });
                } else {
                    oldYPosition = newYPosition;
                    oldTitle = newTitle;
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busyDialogView.setMessage(oldTitle);
                            busyDialogView.setPosition(FrameLayout.LayoutParams.WRAP_CONTENT, oldYPosition);
                        }
                    });
                }
            }
        } else {
            oldYPosition = newYPosition;
            oldTitle = newTitle;
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the show if a stopBusy removal already cleared the flag before this
                    // task ran.
                    if (!isBusyShowing.get()) return;
                    busyDialogView.setMessage(oldTitle);
                    busyDialogView.setPosition(FrameLayout.LayoutParams.WRAP_CONTENT, oldYPosition);
                    // Keeps the same view from being added twice, which ViewGroup.addView rejects
                    // for a child that already has a parent.
                    if (busyDialogView.getParent() == null) {
                        rootView.addView(busyDialogView);
                    }
                }
            });

        }
    }

    @Override
    public void stopBusy() {
        counter--;
        if (counter < 0) counter = 0;
        // Only the call that brings the count to zero posts the removal, and the progress overlay
        // goes away with the busy one.
        if (isBusyShowing.get() && counter==0) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A startBusy made after this task was posted keeps the overlay showing.
                    if (counter > 0) return;
                    // hide the views.
                    rootView.removeView(busyDialogView);
                    rootView.removeView(progressDialogView);
                    isBusyShowing.set(false);
                }
            });
        }
    }

     @Override
     public void alert(final  String title, final String message, final String ok) {
         // Posts a non-cancelable dialog whose single button dismisses it; the method does not
         // wait for the user.
         CAPManager.runOnUiThread(new Runnable() {
             @Override
             public void run() {
         AlertDialog.Builder builder = new AlertDialog.Builder(CAPManager.getCurrentActivity());
         builder.setCancelable(false);
         builder.create();
         builder.setTitle(title);
         builder.setMessage(message);
         builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
             }
         });
         builder.show();}});
     }

     @Override
     public void alertAsync(final String title,final String message, final String ok) {
         CAPManager.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 AlertDialog.Builder builder = new AlertDialog.Builder(CAPManager.getCurrentActivity());
                 builder.setCancelable(false);
                 builder.create();
                 builder.setTitle(title);
                 builder.setMessage(message);
                 builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 });

                 builder.show();
             }});
     }

    @Override
    public void setProgress(float value) {
        // The float is taken as a fraction, so 0.5 becomes 50 and progress moves in whole percent.
        final int newProgress = (int) (value * 100);
        if (newProgress == previousProgress) return;
        previousProgress = newProgress;
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reaching 100 removes the progress overlay instead of drawing a full bar.
                if (newProgress == 100) {
                    rootView.removeView(progressDialogView);
                } else {
                    // The bar is updated even while detached, so it is current once attached, and
                    // it is attached only while the busy flag is set.
                    progressDialogView.setProgress(newProgress);
                    // add and show progress view.
                    if (isBusyShowing.get() && progressDialogView.getParent() == null) {
                        rootView.addView(progressDialogView);
                    }
                }
            }
        });
    }

    @Override
    public ProgressMonitor createProgressMonitor() {
        // The monitor gets the same root view and progress overlay that this service uses.
        return new StandardProgressMonitor(rootView, progressDialogView);
    }

    @Override
    public void stopAllBusy() {
        // Clears all nesting at once and, when the flag is set, posts removal of both overlays
        // without rechecking the count.
        counter = 0;
        if (isBusyShowing.get()) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // hide the views.
                    rootView.removeView(busyDialogView);
                    rootView.removeView(progressDialogView);
                    isBusyShowing.set(false);
                }
            });
        }
    }

}
