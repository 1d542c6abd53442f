/*
 * Holds one busy dialog and one progress dialog, both built from the root activity when this class
 * is first loaded.
 */
package com.hp.eos.android.service.dialog;

import com.hp.eos.android.context.RuntimeContext;

public class DialogHolder {
	public static final BusyDialog BUSY_DIALOG = DialogFactory.createBusyDialog(RuntimeContext.getRootActivity(), RuntimeContext.getRootActivity());
	public static final ProgressDialog PROGRESS_DIALOG = DialogFactory.createProgressDialog(RuntimeContext.getRootActivity(), RuntimeContext.getRootActivity());
}
