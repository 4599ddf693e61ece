/*
 * Tests the push path: registering through UtilFunction, and handling REGISTRATION and RECEIVE
 * broadcasts. push() sends a broadcast whose action is the c2dm prefix plus the given suffix, with
 * one extra, and then drains the main looper so the receivers finish before the asserts. The first
 * test checks the REGISTER service intent and that only a registration_id is stored. The second
 * checks that a message becomes a notification and a lock-screen popup while the game is not
 * running, and that it is dropped once a game task is running.
 */
package com.sybenex.janryumonandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void push(String action, String key, String value) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action).putExtra(key, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registersForPush() {
		AndroidNPIActivity activity = AndroidNPIActivityTest.launch();
		UtilFunction util = new UtilFunction(activity);
		// No ID is stored before any registration, so the getter returns an empty string.
		assertEquals("", util.GetRegistrationId());
		util.RegisterC2DM();
		Intent register = shadowOf(activity).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertNotNull(register.getParcelableExtra("app"));
		assertEquals("push.sender@mail.example", register.getStringExtra("sender"));

		// Only the first broadcast carries a registration_id. The error and the unregistered
		// broadcasts leave the stored ID unchanged.
		push("REGISTRATION", "registration_id", "APA91-first");
		push("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		push("REGISTRATION", "unregistered", "com.sybenex.janryumonandroid");
		assertEquals("APA91-first", util.GetRegistrationId());
	}

	@Test
	public void pushIsShownWhileTheGameIsNotRunning() {
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// With the screen off, the message also wakes the device: a wake lock is held afterwards.
		shadowOf(power).setIsInteractive(false);
		push("RECEIVE", "msg", "Your energy is full");
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		assertEquals("Your energy is full", shadowOf(note).getContentText());
		assertEquals(AndroidNPIActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		Intent popup = shadowOf(app).getNextStartedActivity();
		C2DMMsgActivity msgActivity = Robolectric.buildActivity(C2DMMsgActivity.class, popup).setup().get();
		// The popup activity can show over the keyguard. Both its OK button and the back key
		// finish it.
		assertTrue((msgActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your energy is full", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(msgActivity.isFinishing());
		msgActivity = Robolectric.buildActivity(C2DMMsgActivity.class, popup).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(msgActivity.isFinishing());

		// With the screen on, a message still becomes a notification, which brings the total to 2.
		shadowOf(power).setIsInteractive(true);
		push("RECEIVE", "msg", "Second");
		assertEquals(2, shadowOf(notes).size());

		ActivityManager.RunningTaskInfo game = new ActivityManager.RunningTaskInfo();
		game.baseActivity = new ComponentName(app, AndroidNPIActivity.class);
		// A running task whose base is the game activity makes the receiver drop the message, so
		// the count stays at 2.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(game));
		push("RECEIVE", "msg", "Dropped");
		assertEquals(2, shadowOf(notes).size());
	}
}
