/*
 * Runs each UtilFunction call against a freshly launched game activity. idle() drains the main
 * looper because several calls post their work to the UI thread. The tests cover the shared
 * spinner, alerts, device facts, the once-a-day notice check built on SaveDate, links, orientation
 * and exit.
 */
package com.sybenex.janryumonandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The calls that the game's scripts make, on the running game activity. */
@RunWith(RobolectricTestRunner.class)
public class UtilFunctionTest {
	private AndroidNPIActivity activity;
	private UtilFunction util;

	@Before
	public void setUp() {
		activity = AndroidNPIActivityTest.launch();
		util = new UtilFunction(activity);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void spinnerIsHiddenAndShown() {
		// The spinner is showing after launch. Hide and Show toggle that same shared
		// myProgressDialog.
		util.HideIndicator();
		idle();
		assertFalse(AndroidNPIActivity.getMyDialog().isShowing());
		util.ShowIndicator();
		idle();
		assertTrue(AndroidNPIActivity.getMyDialog().isShowing());
	}

	@Test
	public void alertShowsItsMessageUntilOk() {
		// An empty or null message shows nothing: the latest dialog is still the launch spinner.
		util.ShowAlertView("");
		util.ShowAlertView(null);
		idle();
		assertSame(AndroidNPIActivity.getMyDialog(), ShadowDialog.getLatestDialog());

		util.ShowAlertView("Saved");
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(alert.isShowing());
	}

	@Test
	public void tellsTheDeviceFacts() {
		// The phone-state permission is granted so the device ID can be read.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 MiB of available memory comes back as 512.0, so GetAvailableMemory reports
		// megabytes.
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

		assertEquals(Build.MODEL, util.GetDeviceType());
		assertEquals("35", util.GetOSVersion());
		assertEquals("356938035643809", util.GetOpenUDID());
		// The "language" value is the locale's country code.
		assertEquals(activity.getResources().getConfiguration().locale.getCountry(), util.GetDeviceLanguage());
		assertEquals("com.sybenex.janryumonandroid", util.GetBundleID());
		assertEquals("1.0", util.GetBundleVersion());
		assertEquals(512.0, util.GetAvailableMemory(), 0.0);
		AndroidNPIActivityTest.setNetwork(activity, true, true);
		// The result is 2 for Wi-Fi, 1 for mobile only, and 0 when neither radio is connected or
		// there is no mobile radio.
		assertEquals(2, util.GetNetworkReachable());
		AndroidNPIActivityTest.setNetwork(activity, false, true);
		assertEquals(1, util.GetNetworkReachable());
		AndroidNPIActivityTest.setNetwork(activity, false, false);
		assertEquals(0, util.GetNetworkReachable());
		AndroidNPIActivityTest.setNetwork(activity, false, null);
		assertEquals(0, util.GetNetworkReachable());
	}

	@Test
	public void noticeShowsOnceADay() {
		// A fresh install may show the notice (1). Saving today's date in yyyyMMdd form blocks it
		// (0). An empty string or any other date allows it again.
		assertEquals(1, util.CanShowNoticeView());
		UtilFunction.SaveDate(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		assertEquals(0, util.CanShowNoticeView());
		UtilFunction.SaveDate("");
		assertEquals(1, util.CanShowNoticeView());
		UtilFunction.SaveDate("20000101");
		assertEquals(1, util.CanShowNoticeView());
	}

	@Test
	public void opensALink() {
		util.OpenURL("https://example.com/event");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/event", view.getDataString());
	}

	@Test
	public void turnsToSensorLandscape() {
		// The call switches to sensor landscape, which differs from the fixed landscape set at
		// launch.
		util.SetScreenOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void exitFinishesTheGame() {
		// ExitApp finishes the activity.
		util.ExitApp();
		assertTrue(activity.isFinishing());
	}
}
