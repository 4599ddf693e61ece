/*
 * Tests NVDialog as UtilFunction.ShowWebView opens it on a launched activity. show() opens the
 * dialog, finds its WebView by walking the decor view, and returns the client installed on it. The
 * tests then call that client's callbacks directly, as the WebView would. How the dialog ended is
 * checked from the log text written by the listener that ShowWebView passes in.
 */
package com.sybenex.janryumonandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NVDialogTest {
	private AndroidNPIActivity activity;
	private Dialog dialog;
	private WebView web;

	private WebViewClient show() {
		// The first URL is the page to load, and the second is the refer link whose prefix ends
		// the dialog.
		new UtilFunction(activity).ShowWebView("https://example.com/notice", "https://example.com/close");
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowDialog.getLatestDialog();
		for (View view : views(dialog.getWindow().getDecorView())) {
			if (view instanceof WebView) {
				web = (WebView) view;
			}
		}
		return shadowOf(web).getWebViewClient();
	}

	/** All the views under root, root first. */
	static List<View> views(View root) {
		List<View> all = new ArrayList<>();
		all.add(root);
		// The instanceof check in the loop condition makes a leaf view return a list holding only
		// itself.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			all.addAll(views(((ViewGroup) root).getChildAt(i)));
		}
		return all;
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void noticePageEndsAtItsReferLink() {
		activity = AndroidNPIActivityTest.launch();
		WebViewClient client = show();
		assertTrue(dialog instanceof NVDialog);
		assertEquals("https://example.com/notice", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		client.onPageStarted(web, "https://example.com/notice", null);
		// Page start shows NVDialog's own ProgressDialog, so that becomes the latest dialog.
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		client.onPageFinished(web, "https://example.com/notice");
		assertFalse(spinner.isShowing());

		// A link that does not match the refer link is consumed (true), opened with ACTION_VIEW,
		// and leaves the notice open.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/help"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/help", view.getDataString());
		assertTrue(dialog.isShowing());

		// A link with the refer prefix closes the notice and completes with its query as a Bundle,
		// here gift=7.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/close?gift=7"));
		assertFalse(dialog.isShowing());
		assertTrue(logged("onComplete = Bundle[{gift=7}]"));
	}

	@Test
	public void loadErrorOrCancelClosesTheNotice() {
		activity = AndroidNPIActivityTest.launch();
		// The error path closes the notice, and the logged DialogError carries the description.
		show().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/notice");
		assertFalse(dialog.isShowing());
		assertTrue(logged("onError = com.facebook.android.DialogError: net::ERR_NAME_NOT_RESOLVED"));

		show();
		// The X button and the back key each close a fresh notice.
		dialog.findViewById(R.id.xbutton).performClick();
		assertFalse(dialog.isShowing());
		show();
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
	}
}
