package com.hp.eos.android.service.dialog;

import android.view.ViewGroup;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.service.CurrentService;
import com.hp.eos.android.view.ProgressMonitor;

/**
 * Busy and progress overlays over the page container, and alerts.
 */
public interface DialogService {

    /**
     * The instance is found through CurrentService under the name "dialogService".
     */
    DialogService dialogService = CurrentService.of(DialogService.class, "dialogService");

    /** Builds the overlays for the page container; must come before the other calls. */
    void initDialogService(ViewGroup rootView, SizeManager size);

    boolean isShowing();

    /** Shows the busy overlay; calls nest, each needs its {@link #stopBusy()}. */
    void startBusy(String position, String title);

    /**
     * Undoes one startBusy; the overlay stays until every one is undone.
     */
    void stopBusy();

    /**
     * Ends every nested busy call at once.
     */
    void stopAllBusy();

    /** An alert with one button; waits until it is closed. */
    void alert(String title, String message, String ok);

    /** An alert with one button; returns at once. */
    void alertAsync(String title, String message, String ok);

    /** Shows the progress overlay at {@code value} (0..1); 1 or more hides it. */
    void setProgress(float value);

    ProgressMonitor createProgressMonitor();
}
