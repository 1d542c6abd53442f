/*
 * Chooses and builds the busy and progress overlays. The public static class and layout-name
 * fields can be reassigned to swap in another dialog class or layout. The overloads without an id
 * resolve the layout name to a resource id in the current activity's package. Each create path
 * then instantiates the class and calls initLayout with that id.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.content.res.Resources;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.conf.CAPManager;

/**
 * Creates busy and progress dialogs.
 * 
 */
public class DialogFactory {

    private static final Class<? extends BusyDialog> DEFAULT_BUSY_DIALOG = DefaultBusyDialog.class;
    private static final String DEFAULT_BUSY_DIALOG_LAYOUT = "default_busy_dialog";
    private static final Class<? extends ProgressDialog> DEFAULT_PROGRESS_DIALOG = DefaultProgressDialog.class;
    private static final String DEFAULT_PROGRESS_DIALOG_LAYOUT = "default_progress_dialog";
    /**
     * Reassigning these affects only dialogs created afterwards, and a custom class needs a public
     * constructor that takes just a Context.
     */
    public static Class<? extends BusyDialog> BUSY_DIALOG = DEFAULT_BUSY_DIALOG;
    public static String BUSY_DIALOG_LAYOUT = DEFAULT_BUSY_DIALOG_LAYOUT;
    public static Class<? extends ProgressDialog> PROGRESS_DIALOG = DEFAULT_PROGRESS_DIALOG;
    public static String PROGRESS_DIALOG_LAYOUT = DEFAULT_PROGRESS_DIALOG_LAYOUT;

    /**
     * Build busy dialog.
     */
    public static BusyDialog createBusyDialog(Context context, SizeManager rootViewSize) {
        return createBusyDialog(context, getLayout(context.getResources(), BUSY_DIALOG_LAYOUT), rootViewSize);
    }

    public static BusyDialog createBusyDialog(Context context, int theme, SizeManager rootViewSize) {
        BusyDialog dialog;
        // busy dialog
        if (BUSY_DIALOG == DEFAULT_BUSY_DIALOG) {
            dialog = new DefaultBusyDialog(context);
        } else {
            try {
                dialog = BUSY_DIALOG.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                // use default 
                e.printStackTrace();
                dialog = new DefaultBusyDialog(context);
            }
        }

        // The int is used as a layout id, not a style, and zero makes CustomizableDialog build its
        // built-in view.
        dialog.initLayout(theme, rootViewSize);
        return dialog;
    }

    public static ProgressDialog createProgressDialog(Context context, SizeManager rootViewSize) {
        return createProgressDialog(context, getLayout(context.getResources(), PROGRESS_DIALOG_LAYOUT), rootViewSize);
    }

    public static ProgressDialog createProgressDialog(Context context, int theme, SizeManager rootViewSize) {
        ProgressDialog dialog;
        if (PROGRESS_DIALOG == DEFAULT_PROGRESS_DIALOG) {
            dialog = new DefaultProgressDialog(context);
        } else {
            try {
                // As for busy dialogs, any reflection failure falls back to the default progress
                // dialog, here without printing the error.
                dialog = PROGRESS_DIALOG.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                // use default
                dialog = new DefaultProgressDialog(context);
            }
        }

        dialog.initLayout(theme, rootViewSize);
        return dialog;
    }

    public static int getTheme(Resources resources, String name) {
        return resources.getIdentifier(name, "style", CAPManager.getCurrentActivity().getPackageName());
    }

    public static int getLayout(Resources resources, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists, and the lookup
        // uses the current activity's package, not the context given to the create methods.
        return resources.getIdentifier(name, "layout", CAPManager.getCurrentActivity().getPackageName());
    }

}
