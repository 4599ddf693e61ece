/*
 * Shows a web page in a titled dialog sized to the screen, with a close button drawn over it, and
 * reports how the dialog ended through a Facebook.DialogListener. onCreate builds the loading
 * spinner, then puts the title bar and the WebView into one vertical layout, and then adds the
 * close button as a second content view. NVWebViewClient handles every link the page follows. A
 * URL that begins with mReferLink ends the dialog with onComplete, carrying the URL's parsed
 * parameters. Any other URL opens in an external ACTION_VIEW activity, and a load error ends the
 * dialog with onError. The X button and the back key end it with onCancel.
 */
package com.sybenex.janryumonandroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Util;

/**
 * Dialog showing a notice web page. A link that starts with referLink ends it with the link's
 * query parameters; any other link opens in the browser.
 */
public class NVDialog extends Dialog {

    private String mUrl;
    private String mReferLink;
    /**
     * Each ending path calls exactly one of onComplete, onError or onCancel on this listener, and
     * then dismisses the dialog.
     */
    private Facebook.DialogListener mListener;
    /**
     * This is a separate dialog shown on top while a page loads. It is created in onCreate, so the
     * client's page callbacks rely on onCreate having run first.
     */
    private ProgressDialog mSpinner;
    private ImageButton mQuitButton;
    private TextView mTitle;
    private WebView mWebView;
    private LinearLayout mContent;

    public NVDialog(Context context, String url, String referLink, Facebook.DialogListener listener) {
        super(context);
        mUrl = url;
        mReferLink = referLink;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");

        // Android requires window features to be requested before any content is added, so this
        // must come before the addContentView calls below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        setUpTitle();
        setUpWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // A width strictly less than the height picks portrait; a square display gets landscape.
        // The sizes are in dp and are turned into pixels by density, rounded to the nearest pixel:
        // 300 dp at density 1.5 gives 300*1.5+0.5 = 450.5, which becomes 450.
        float[] dimensions = display.getWidth() < display.getHeight() ?
                TweetDialog.DIMENSIONS_PORTRAIT : TweetDialog.DIMENSIONS_LANDSCAPE;
        addContentView(mContent, new FrameLayout.LayoutParams(
                (int) (dimensions[0] * scale + 0.5f),
                (int) (dimensions[1] * scale + 0.5f)));
        // This is added after mContent, so the button sits above the title and the page in the
        // window's content frame.
        setUpXButton();
    }

    private void setUpTitle() {
        mTitle = new TextView(getContext());
        mTitle.setText("Notice");
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setBackgroundColor(TweetDialog.FB_BLUE);
        mTitle.setPadding(TweetDialog.MARGIN + TweetDialog.PADDING, TweetDialog.MARGIN,
                TweetDialog.MARGIN, TweetDialog.MARGIN);
        mContent.addView(mTitle);
    }

    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setWebViewClient(new NVWebViewClient());
        // JavaScript is on, so scripted links on the page also reach shouldOverrideUrlLoading.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mContent.addView(mWebView, TweetDialog.FILL);
    }

    private void setUpXButton() {
        final View xButtonView = LayoutInflater.from(getContext()).inflate(R.layout.xbutton, null);
        mQuitButton = (ImageButton)xButtonView.findViewById(R.id.xbutton);
        mQuitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onCancel();
                dismiss();
            }
        });
        addContentView(xButtonView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void onBackPressed() {
        mListener.onCancel();
        dismiss();
    }

    private class NVWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(mReferLink)) {
                mListener.onComplete(Util.parseUrl(url));
                dismiss();
            } else {
                // The dialog stays open while the link opens elsewhere.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            // Returning true for both branches stops the WebView from loading either URL itself.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The error is reported before dismissing, and it carries the WebView's description,
            // error code and failing URL.
            mListener.onError(new DialogError(description, errorCode, failingUrl));
            dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A page that never finishes leaves the spinner up until another page finishes.
            mSpinner.dismiss();
        }
    }
}
