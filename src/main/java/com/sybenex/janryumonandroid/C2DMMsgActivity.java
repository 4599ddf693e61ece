/*
 * Shows a push message, taken from the msg extra, as an OK dialog over a transparent window with
 * no title bar that may appear above the lock screen. OK or Back finishes the activity, so nothing
 * of it stays behind.
 */
package com.sybenex.janryumonandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class C2DMMsgActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Lets the activity show over the keyguard, since C2DMReceiver starts it while the screen
		// is off.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		AlertDialog.Builder aDialog= new AlertDialog.Builder(this);
		
		Intent intent = getIntent();
		String msg = intent.getStringExtra("msg");
		
		if (aDialog != null)
		{
			aDialog.setMessage(msg);
			aDialog.setCancelable(true);
			aDialog.setPositiveButton("OK",
		    new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		            finish();
		        }
		    });
			// Back also closes the activity with the dialog.
			aDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			
			aDialog.show();
		}
	}
}
