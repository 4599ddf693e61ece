/*
 * Robolectric tests that drive AndroidNPIActivity through launch, lifecycle, keys, touches,
 * network changes, billing, photo picking and Facebook login. Each test checks what reaches the
 * game engine, which shows up as log lines under the "Unity" tag. engine() drains the main looper
 * and then returns those lines in order, and last() returns the newest one. ShadowLog is cleared
 * before each test, and BillingService's static answers are reset after each one. launch() and
 * setNetwork() are reused by the other test classes.
 */
package com.sybenex.janryumonandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.androidmarket.BillingService;
import com.androidmarket.Consts;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AndroidNPIActivityTest {
	private ActivityController<AndroidNPIActivity> controller;

	/** What the engine stand-in was told, in order. */
	static List<String> engine() {
		// This runs the tasks posted to the main thread, so messages the activity sends through a
		// handler are logged before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			sent.add(item.msg);
		}
		return sent;
	}

	static AndroidNPIActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		// Using the package's launcher intent starts the activity just as the home screen would.
		// setup() then takes it through create, start, resume and visible.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(AndroidNPIActivity.class, launcher).setup().get();
	}

	@Before
	public void setUp() {
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		// These answers are static and would leak into later tests. The billing test shows the
		// meaning of the flags: false in the first gives "Cannot connect to the billing service."
		// and false in the second gives "Billing is not supported." The third is the response code
		// that purchases get.
		BillingService.setAnswers(true, true, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
	}

	@Test
	public void startsTheGameScreenFromTheLauncher() {
		AndroidNPIActivity activity = launch();
		assertEquals("started for com.sybenex.janryumonandroid", ShadowLog.getLogsForTag("ServiceManager").get(0).msg);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
		assertEquals("init 1 true", engine().get(0));
		assertTrue(AndroidNPIActivity.getMyDialog().isShowing());
		assertTrue(AndroidNPIActivity.getBillingService().checkBillingSupported());

		// Calling the default handler directly checks that the activity installed one that logs
		// the throwable under "ahaaja Exception".
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(ShadowLog.getLogsForTag("ahaaja Exception").get(0).msg.contains("boom"));
	}

	@Test
	public void lifecycleReachesTheEngine() {
		KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
		// Restricted input mode stands for a showing keyguard. The activity holds back "resume"
		// until ACTION_USER_PRESENT arrives while the keyguard is down.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		controller = Robolectric.buildActivity(AndroidNPIActivity.class).setup();
		assertFalse(engine().contains("resume"));
		shadowOf(keyguard).setinRestrictedInputMode(false);
		controller.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(engine().contains("resume"));

		controller.pause();
		assertEquals("pause", last());
		controller.resume();
		assertEquals("resume", last());
		controller.get().onWindowFocusChanged(true);
		assertEquals("focus true", last());
		// The configuration is copied so the activity's own object is not changed. The engine then
		// receives "configurationChanged 1", and 1 is Configuration.ORIENTATION_PORTRAIT.
		Configuration portrait = new Configuration(controller.get().getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(portrait);
		assertEquals("configurationChanged 1", last());

		// While the activity is stopped, a purchase failure is not forwarded. After start, the
		// same request does reach the engine.
		controller.pause().stop();
		AndroidNPIActivity.getBillingService().requestPurchase("gem", null);
		assertFalse(engine().toString().contains("PurchaseFailed"));
		controller.start();
		AndroidNPIActivity.getBillingService().requestPurchase("gem", null);
		assertTrue(last().startsWith("GlobalObject.PurchaseFailed"));
		controller.pause().stop().destroy();
		assertEquals("quit", last());
		// After destroy, a connectivity broadcast adds nothing, so "quit" is still last. Billing
		// also reports that it is unsupported.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("quit", last());
		assertFalse(AndroidNPIActivity.getBillingService().checkBillingSupported());
	}

	static String last() {
		List<String> sent = engine();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void keysAndTouchesReachTheEngine() throws Exception {
		AndroidNPIActivity activity = launch();
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// 29 is KeyEvent.KEYCODE_A, so the engine receives the raw key code.
		assertEquals("keyDown 29", last());
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		List<String> sent = engine();
		// Back sends ShowExitView first and then the "keyUp 4" (KEYCODE_BACK) itself.
		assertEquals("GlobalObject.ShowExitView null", sent.get(sent.size() - 2));
		assertEquals("keyUp 4", last());

		// The GL thread is held until the touch's caller has reused its event, as the framework does.
		final CountDownLatch held = new CountDownLatch(1);
		// This blocks the GL thread, so the activity's queued touch handling runs only after the
		// caller has changed the event to ACTION_UP. Seeing "touch 0" (ACTION_DOWN) proves the
		// action was taken before the event was reused.
		glView(activity).queueEvent(new Runnable() {
			public void run() {
				try { held.await(); } catch (InterruptedException e) { }
			}
		});
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		assertTrue(activity.onTouchEvent(touch));
		touch.setAction(MotionEvent.ACTION_UP);
		held.countDown();
		// This polls for up to 100 × 20 ms = 2 s for the GL thread to deliver the touch.
		for (int i = 0; i < 100 && !engine().toString().contains("touch"); i++) {
			Thread.sleep(20);
		}
		assertTrue(engine().contains("touch 0"));
	}

	private static GLSurfaceView glView(AndroidNPIActivity activity) throws ReflectiveOperationException {
		// glView is a private field, so it is read by reflection.
		Field field = AndroidNPIActivity.class.getDeclaredField("glView");
		field.setAccessible(true);
		return (GLSurfaceView) field.get(activity);
	}

	@Test
	public void networkChangesReachTheEngine() {
		AndroidNPIActivity activity = launch();
		// Wi-Fi wins when both radios are connected, mobile alone reports "3G", and neither
		// connected or no mobile radio reports "NotReachable".
		assertEquals("GlobalObject.ChangeNetworkConnectionType WIFI", network(activity, true, true));
		assertEquals("GlobalObject.ChangeNetworkConnectionType 3G", network(activity, false, true));
		assertEquals("GlobalObject.ChangeNetworkConnectionType NotReachable", network(activity, false, false));
		assertEquals("GlobalObject.ChangeNetworkConnectionType NotReachable", network(activity, false, null));
	}

	private static String network(Activity activity, boolean wifi, Boolean mobile) {
		setNetwork(activity, wifi, mobile);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return last();
	}

	/** Both radios are switched on; each is connected or not. A null mobile is a device without a mobile radio. */
	static void setNetwork(Context context, boolean wifi, Boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				mobile == null ? null : networkInfo(ConnectivityManager.TYPE_MOBILE, mobile));
	}

	private static NetworkInfo networkInfo(int type, boolean connected) {
		// The arguments are the detailed state, the network type, subtype 0, available = true, and
		// the coarse state, kept consistent with connected.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void billingAnswersReachTheGame() {
		AndroidNPIActivity activity = launch();
		// A user cancel sends PurchaseFailed with empty text. Other codes append "code:" and the
		// code's name.
		BillingService.setAnswers(true, true, Consts.ResponseCode.RESULT_USER_CANCELED);
		AndroidNPIActivity.getBillingService().requestPurchase("gem", null);
		assertEquals("GlobalObject.PurchaseFailed ", last());
		BillingService.setAnswers(true, true, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		AndroidNPIActivity.getBillingService().requestPurchase("gem", null);
		assertEquals("GlobalObject.PurchaseFailed code:RESULT_SERVICE_UNAVAILABLE", last());
		AndroidNPIActivity.getBillingService().restoreTransactions();
		// The looper is drained so the restore finishes and sets db_initialized before the
		// preference is read.
		engine();
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));

		BillingService.setAnswers(true, false, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		// The two billing failures show different dialogs: id 2 for unsupported and id 1 for no
		// connection. Each needs a fresh launch so the check runs at startup.
		assertEquals("Billing is not supported.", dialog(launch(), 2));
		BillingService.setAnswers(false, true, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		assertEquals("Cannot connect to the billing service.", dialog(launch(), 1));
	}

	private static CharSequence dialog(Activity activity, int id) {
		// getDialogById finds dialogs the activity opened through showDialog(id).
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(id);
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage();
	}

	@Test
	public void pickedPhotoBecomesTheProfileImage() throws IOException {
		AndroidNPIActivity activity = launch();
		new Gallery(activity).Launch();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "me.jpg");
		// The picked photo is a 40x30 landscape JPEG tagged with EXIF orientation 6, written into
		// the shadow media store.
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		byte[] bytes = Files.readAllBytes(jpeg("6").toPath());
		try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
			out.write(bytes);
		}
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		Bitmap profile = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
				+ "/Android/Data/com.sybenex.janryumonandroid/files/profile.jpg");
		// The landscape source, turned 90° by its tag, is stored as a 120x160 portrait profile
		// image. The engine is then told "Lobby.GetProfileImage null".
		assertEquals(120, profile.getWidth());
		assertEquals(160, profile.getHeight());
		assertEquals("Lobby.GetProfileImage null", last());

		// A cancelled pick sends nothing new, so the last message is still the one from the
		// earlier pick.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Lobby.GetProfileImage null", last());

		// Storage that can't be written to: the file can't be opened, and nothing is sent.
		ShadowLog.clear();
		File profileFile = new File(Environment.getExternalStorageDirectory()
				+ "/Android/Data/com.sybenex.janryumonandroid/files/profile.jpg");
		// Putting a directory where profile.jpg goes makes writing the file fail. Both delete and
		// mkdir must succeed for the check that follows to mean anything.
		assertTrue(profileFile.delete() && profileFile.mkdir());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(engine().isEmpty());
	}

	/** A 40x30 JPEG whose EXIF orientation is the given tag value, or none when null. */
	private static File jpeg(String orientation) throws IOException {
		File jpeg = File.createTempFile("photo", ".jpg");
		try (OutputStream out = new FileOutputStream(jpeg)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (orientation != null) {
			// ExifInterface rewrites the tag in the file in place.
			ExifInterface exif = new ExifInterface(jpeg.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		return jpeg;
	}

	@Test
	public void photoIsTurnedByItsExifOrientation() throws IOException {
		// EXIF tags 6, 3 and 8 map to 90, 180 and 270 degrees. A missing tag or an unreadable file
		// gives 0.
		assertEquals(90, AndroidNPIActivity.GetExifOrientation(jpeg("6").getPath()));
		assertEquals(180, AndroidNPIActivity.GetExifOrientation(jpeg("3").getPath()));
		assertEquals(270, AndroidNPIActivity.GetExifOrientation(jpeg("8").getPath()));
		assertEquals(0, AndroidNPIActivity.GetExifOrientation(jpeg(null).getPath()));
		assertEquals(0, AndroidNPIActivity.GetExifOrientation("/no/such/photo.jpg"));

		AndroidNPIActivity activity = launch();
		Bitmap tall = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		// Turning a 30x40 bitmap by 90 swaps its sides, so the width becomes 40. A 0 rotation
		// returns null rather than the input, so callers must handle null.
		assertEquals(40, activity.GetRotatedBitmap(tall, 90).getWidth());
		assertNull(activity.GetRotatedBitmap(tall, 0));
	}

	@Test
	public void facebookLoginResultGoesToFacebook() {
		AndroidNPIActivity activity = launch();
		final List<Object> answers = new ArrayList<>();
		// authorize starts the login activity for a result with FACEBOOK_AUTH_CODE. The listener
		// hears nothing until that result comes back.
		SNS.getFacebook().authorize(activity, new Facebook.DialogListener() {
			public void onComplete(Bundle values) { answers.add(values); }
			public void onFacebookError(FacebookError e) { answers.add(e); }
			public void onError(DialogError e) { answers.add(e); }
			public void onCancel() { answers.add("cancel"); }
		});
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AndroidNPIActivity.FACEBOOK_AUTH_CODE, login.requestCode);
		assertTrue(answers.isEmpty());
		// An OK result with an empty intent reaches the listener as a FacebookError. This shows
		// the activity passes this request code's results on to the shared Facebook object.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answers.get(0) instanceof FacebookError);
	}
}
