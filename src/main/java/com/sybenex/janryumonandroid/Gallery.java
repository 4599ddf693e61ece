/*
 * Wraps a gallery pick intent for external images and starts it for a result on the UI thread of
 * the given activity, so Launch can be called from any thread. The picked image comes back to that
 * activity's onActivityResult under PHOTO_AUTH_CODE.
 */
package com.sybenex.janryumonandroid;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class Gallery {
	private Activity myActivity;
	private Intent myIntent;	
	/**
	 * AndroidNPIActivity.PHOTO_AUTH_CODE routes the picked image in onActivityResult.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = AndroidNPIActivity.PHOTO_AUTH_CODE;
	
	public Gallery(Activity currentActivity)
	{
		myActivity = currentActivity;
		myIntent = new Intent();
		myIntent.setAction(Intent.ACTION_PICK);
		myIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	public void Launch() {
		myActivity.runOnUiThread( new Runnable() 
		{
			public void run()
			{
				myActivity.startActivityForResult(myIntent,  PHOTO_PICKED_WITH_DATA);
			}
		});
	}
	
}
