/*
 * A ProgressDialog subclass whose static show works like ProgressDialog.show but returns this
 * subclass. It sets the title, message, indeterminate mode, cancelability and cancel listener
 * before showing the dialog.
 */
package com.sybenex.janryumonandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The loading spinner: AndroidNPIActivity shows it at start, UtilFunction shows and hides it.
 */
public class myProgressDialog extends ProgressDialog {

	public myProgressDialog(Context context) {
		super(context);
	}

	public static myProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		myProgressDialog dialog = new myProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		// show comes last, so the dialog first appears already fully configured.
		dialog.show();
		return dialog;
	}
}
