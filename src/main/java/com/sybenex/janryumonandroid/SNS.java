/*
 * Creates one Facebook object for FACEBOOK_APP_ID on first request and returns that same object to
 * every later caller, so login state set on it is shared.
 */
package com.sybenex.janryumonandroid;

import com.facebook.android.Facebook;

/**
 * The app's one Facebook object. FACEBOOK_APP_ID is the app id registered with Facebook.
 */
public class SNS {
	public static final String FACEBOOK_APP_ID = "000000000000000";

	private static Facebook mFacebook;

	public static Facebook getFacebook() {
		if (mFacebook == null) {
			mFacebook = new Facebook(FACEBOOK_APP_ID);
		}
		return mFacebook;
	}
}
