/*
 * Shows a dialog that previews a text and, when its tweet button is released, posts that text as a
 * Twitter status update through the given client. The constructor only stores the context, text
 * and client; onCreate builds a white vertical layout holding a title bar and the text, sizes it
 * from screen orientation and density, then adds the tweet and close buttons as extra content
 * views inflated from layouts. The activity and text live in static fields, so every instance
 * reads whatever the most recently constructed dialog stored.
 */
package com.sybenex.janryumonandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.Facebook;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Dialog Twitter for Android
 */
public class TweetDialog extends Dialog {

    static final int FB_BLUE = 0xFF6D84B4;
    /**
     * Width then height in density-independent units; onCreate converts them to pixels.
     */
    static final float[] DIMENSIONS_LANDSCAPE = {460, 260};
    static final float[] DIMENSIONS_PORTRAIT = {280, 420};
    static final FrameLayout.LayoutParams FILL = 
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
                                     ViewGroup.LayoutParams.FILL_PARENT);
    static final int MARGIN = 4;
    static final int PADDING = 2;

    static final String DISPLAY_STRING = "touch";
    /**
     * Static, so constructing another dialog replaces the activity and text seen by every existing
     * instance.
     */
    private static Activity myActivity;
    private static String strContent;
    static boolean bConnectAction = false;
   
    private ImageButton mQuitButton;
    private ImageButton mTweetButton;
    private TextView mTitle, mContentView;
    private LinearLayout mContent;
    private ProgressDialog mSpinner;
    private Twitter mTwitter; 

    public TweetDialog(Context context, Twitter twitter, String  contentStr, Facebook.DialogListener listener) {
        super(context);
        // The cast requires the context to be an Activity; any other context throws
        // ClassCastException here.
        myActivity = (Activity)context;
        strContent = contentStr; 
        mTwitter = twitter;
    }
   
    public static void setConnect(boolean bCon)
    {
        bConnectAction = bCon;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");

        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setBackgroundColor(Color.WHITE);
        // Both helpers add children to mContent, so it must exist first; the title is added first
        // and sits on top.
        setUpTitle();
        setUpContentView();
        // A null text throws NullPointerException here and again when the content view is filled.
        setTitle(strContent.toString());
        /* set dialog size*/
        Display display = getWindow().getWindowManager().getDefaultDisplay(); 
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Portrait means width below height; adding 0.5 before truncation rounds to the nearest
        // pixel, e.g. portrait at density 1.5 gives 280*1.5+0.5 = 420.5 → 420 by 420*1.5+0.5 =
        // 630.5 → 630.
        float[] dimensions = display.getWidth() < display.getHeight() ?
                DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;   
        addContentView(mContent, new FrameLayout.LayoutParams(
                (int) (dimensions[0] * scale + 0.5f),
                (int) (dimensions[1] * scale + 0.5f)));
        // The buttons are added after mContent as separate content views over the dialog window,
        // not inside the sized layout.
        setUpTweetButton();
        setUpXButton();
    }

    private void setUpTitle() {
       
        // Drops the window's own title bar so the TextView built below acts as the title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable icon = getContext().getResources().getDrawable(R.drawable.twitter_icon);
        mTitle = new TextView(getContext());
        mTitle.setText("Twitter");
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setBackgroundColor(FB_BLUE);
        // Raw pixels, not density-scaled: 6 on the left for room beside the icon, 4 on the other
        // sides.
        mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
        mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
        mTitle.setCompoundDrawablesWithIntrinsicBounds(
                icon, null, null, null);
        mContent.addView(mTitle);
    }
   
   
    private void setUpContentView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContentView = new TextView(getContext());
        mContentView.setText(strContent.toString());
        mContentView.setTextColor(Color.BLACK);
        mContentView.setTypeface(Typeface.DEFAULT_BOLD);
        mContentView.setBackgroundColor(Color.WHITE);
        mContentView.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
        mContentView.setCompoundDrawablePadding(MARGIN + PADDING);
        mContentView.setCompoundDrawablesWithIntrinsicBounds(
                null, null, null, null);
        mContent.addView(mContentView);
    
    }   
    private void setUpTweetButton() {
        final View tweetButtonView = LayoutInflater.from(getContext()).inflate(R.layout.tweetbutton, null);
        mTweetButton = (ImageButton)tweetButtonView.findViewById(R.id.tweetbutton);
        // A touch listener, not a click listener, so the press can be tinted: returning true on
        // ACTION_DOWN is what lets the ACTION_UP that posts the tweet arrive, and every other
        // action returns false.
        mTweetButton.setOnTouchListener(new View.OnTouchListener() {
           
            public boolean onTouch(View v, MotionEvent me) {
                if(me.getAction() ==  MotionEvent.ACTION_DOWN){
                    // A semi-transparent grey over the image shows the pressed state; the fully
                    // transparent filter on release removes it.
                    mTweetButton.setColorFilter(Color.argb(150, 100, 100, 100), android.graphics.PorterDuff.Mode.SRC_OVER);
                    return true;
                    
                } else if(me.getAction() ==  MotionEvent.ACTION_UP){
                    mTweetButton.setColorFilter(Color.argb(0, 255, 255, 255), android.graphics.PorterDuff.Mode.SRC_OVER);
                    // The tweet is posted off the UI thread, which must not wait on the network.
                    new Thread(new Runnable() { public void run() {
                        try
                        {
                            mTwitter.updateStatus(strContent);
                        }
                        catch(TwitterException e)
                        {
                            // keep the dialog open when the tweet fails
                            return;
                        }                   
                        // Reached only when updateStatus returned without throwing, so the dialog
                        // closes only after a successful post.
                        dismiss();
                    }}).start();
                    return true;
                    
                }
                return false;
            }
        });
        // Wraps its content size rather than filling the window, so the button keeps its inflated
        // size.
        addContentView(tweetButtonView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    private void setUpXButton() {
        final View xButtonView = LayoutInflater.from(getContext()).inflate(R.layout.xbutton, null);
        mQuitButton = (ImageButton)xButtonView.findViewById(R.id.xbutton);
        mQuitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        addContentView(xButtonView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Calls dismiss after the default back handling has run.
     */
    public void onBackPressed () {
        super.onBackPressed();
        Log.e(null, "Called onBackPressed on TweetDialog");
        dismiss();
    }
}
