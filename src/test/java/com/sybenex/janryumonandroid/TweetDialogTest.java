/*
 * Tests TweetDialog with a Twitter built as a dynamic proxy. The proxy records each call as
 * "method firstArg", throws NetworkOnMainThreadException if called on the main thread, and can
 * fail every call with TwitterException. press() taps the tweet button and waits for the
 * background post and for its result to run on the UI thread. A successful post closes the dialog.
 * A failed one keeps it open until the X button or back.
 */
package com.sybenex.janryumonandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;

@RunWith(RobolectricTestRunner.class)
public class TweetDialogTest {
	private final List<String> posted = new ArrayList<>();

	/** The game's Twitter; like the network, it can't be called on the UI thread, and it refuses every tweet when failing. */
	private Twitter twitter(final boolean failing) {
		return (Twitter) Proxy.newProxyInstance(Twitter.class.getClassLoader(), new Class<?>[] {Twitter.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws TwitterException {
						// The check runs before anything is recorded, so any entry in posted
						// proves the dialog made the call off the main thread.
						if (Looper.myLooper() == Looper.getMainLooper()) {
							throw new NetworkOnMainThreadException();
						}
						// For updateStatus, the first argument is the tweet text.
						posted.add(method.getName() + " " + args[0]);
						if (failing) {
							throw new TwitterException("Over capacity");
						}
						return null;
					}
				});
	}

	/** Presses the button and waits for the tweet to be posted, and for what follows it on the UI thread. */
	private void press(View button) throws InterruptedException {
		// The tap is delivered as a down/up pair through dispatchTouchEvent, 10 ms apart, at
		// (1,1).
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		// This polls for up to 2 s for the call, then allows 100 ms for the background thread to
		// post its follow-up, which idle() then runs.
		for (int i = 0; i < 100 && posted.isEmpty(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tweetIsPostedAndTheDialogCloses() throws InterruptedException {
		AndroidNPIActivity activity = AndroidNPIActivityTest.launch();
		TweetDialog dialog = new TweetDialog(activity, twitter(false), "Cleared stage 3!", null);
		dialog.show();
		List<String> texts = new ArrayList<>();
		for (View view : NVDialogTest.views(dialog.getWindow().getDecorView())) {
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		assertTrue(texts.contains("Twitter"));
		assertTrue(texts.contains("Cleared stage 3!"));
		press(dialog.findViewById(R.id.tweetbutton));
		// Exactly one call is made, carrying the dialog's text unchanged.
		assertEquals("[updateStatus Cleared stage 3!]", posted.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void failedTweetKeepsTheDialogOpenUntilXOrBack() throws InterruptedException {
		AndroidNPIActivity activity = AndroidNPIActivityTest.launch();
		TweetDialog dialog = new TweetDialog(activity, twitter(true), "Cleared stage 3!", null);
		dialog.show();
		press(dialog.findViewById(R.id.tweetbutton));
		// A failure is not retried: there is one call, and the dialog stays open.
		assertEquals(1, posted.size());
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.xbutton).performClick();
		assertFalse(dialog.isShowing());

		dialog = new TweetDialog(activity, twitter(true), "Cleared stage 3!", null);
		dialog.show();
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
	}
}
