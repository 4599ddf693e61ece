/*
 * Hosts the Unity player full screen in landscape and bridges Android events to it. Lifecycle
 * calls pause and resume both the player and a GLSurfaceView whose renderer is the player, while
 * key and touch input go to the player. Receivers for unlock and connectivity changes forward news
 * to GlobalObject through UnityPlayer.UnitySendMessage. It also sets up in-app billing, with an
 * inner PurchaseObserver registered with ResponseHandler. It handles activity results from a
 * Facebook login and a gallery photo pick, turning the picked photo into a rotated 120x160 JPEG
 * profile image. The billing service and progress dialog sit in static fields read through static
 * getters, so both stay null until onCreate has run.
 */
package com.sybenex.janryumonandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.androidmarket.BillingService;
import com.androidmarket.Consts;
import com.androidmarket.PurchaseObserver;
import com.androidmarket.ResponseHandler;
import com.cczdt.alarm.ServiceManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class AndroidNPIActivity extends Activity
{
	public final static int FACEBOOK_AUTH_CODE = 32665;
	/**
	 * The request code of Gallery's pick intent; onActivityResult processes the picked photo.
	 */
	public final static int PHOTO_AUTH_CODE = 3021;
	public final static int TWITTER_AUTH_CODE = 10;


	private UnityPlayer mUnityPlayer;

	private GLSurfaceView glView;
	private BroadcastReceiver mSLReceiver;
	private BroadcastReceiver mNSReceiver;
	
	private PurchaseObserverExt mPurchaseObserver;
	private Handler mHandler;

	/**
	 * Static so other classes reach the live service through getBillingService; it is assigned in
	 * onCreate, so it is null before the first activity is created and is replaced by each new
	 * instance.
	 */
	private static BillingService	mBillingService;
	
	public static BillingService getBillingService()
	{
		return mBillingService;
	}
	
		
	/**
	 * Assigned at the end of onCreate and read statically through getMyDialog; null until then.
	 */
	private static myProgressDialog pDialog = null;
	
	public static myProgressDialog getMyDialog()
	{
		return pDialog;
	}

	private static final String TAG = "ahaaja";

	/**
	 * Only builds the two receivers; onCreate registers them and onDestroy unregisters them. They
	 * read mUnityPlayer and glView, which onCreate sets before registering.
	 */
	public AndroidNPIActivity() {
		mSLReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// onResume skips resuming while the keyguard is up, so in that case this unlock
				// broadcast is what restarts the player and the GL surface.
				if (mUnityPlayer.isShown()){
					String action = intent.getAction();
					if(action.equals(Intent.ACTION_USER_PRESENT)){
						//resume Unity player and GLSurfaceView
						AndroidNPIActivity.this.runOnUiThread(new Runnable() {public void run() {
								glView.onResume();
		                        mUnityPlayer.resume();        
						}});
						Log.e(null, "Called BroadcastReceiver ACTION_USER_PRESENT");
					}
				}
			}
		};
		
		// Tells Unity the connection type as "WIFI", "3G" or "NotReachable". Wi-Fi wins when both
		// networks are connected.
		mNSReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				{
					ConnectivityManager connMng = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					// Kept when neither Wi-Fi nor mobile is connected.
					String strStatus = "NotReachable";
					NetworkInfo networkInfo = connMng.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if(networkInfo.isConnected())
					{
						// Wifi network
						strStatus = "WIFI";
					}
					else
					{
						// A device without a mobile radio has no mobile info.
						networkInfo = connMng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if(networkInfo != null && networkInfo.isConnected())
						{	
							// 3g celluar network
							strStatus = "3G";
						}
					}
					Log.e(null, "Called BroadcastReceiver netStatus = " + strStatus);
					UnityPlayer.UnitySendMessage("GlobalObject", "ChangeNetworkConnectionType", strStatus);    
				}
			}
		};
	}
	
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final String DB_INITIALIZED = "db_initialized";
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// Installs the inner Exception class as the default handler for uncaught exceptions on
		// threads that have no handler of their own; it logs the stack trace.
		Thread.setDefaultUncaughtExceptionHandler(new Exception());
		new ServiceManager(this).startService();
		// full screen without title bar
		setTheme( android.R.style.Theme_NoTitleBar_Fullscreen ); 
		// Window features must be requested before setContentView below, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,  
						  WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		
		// landscape support force
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		mUnityPlayer = new UnityPlayer(this);
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
       	mUnityPlayer.init(glesMode, true);				// gles_mode defaults to 1
		
		// Create GLSurfaceView rendered by Unity Player
		glView = new GLSurfaceView(this);
		// Requests an EGL config with 8 bits each for red, green, blue and alpha, a 16-bit depth
		// buffer and no stencil buffer.
		glView.setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
		glView.setRenderer(mUnityPlayer);		// set UnityPlayer as GLSurfaceView's renderer
		glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		glView.setZOrderOnTop( true );
		glView.setZOrderMediaOverlay( true );
		glView.requestFocus();
		glView.setFocusableInTouchMode(true);

		// set Unity player as Content View
		setContentView(mUnityPlayer);	
		
		
		mHandler = new Handler();
		mPurchaseObserver = new PurchaseObserverExt(mHandler);				// over ride onRequestPurchaseResponse()
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		// onStart registers the observer again and onStop unregisters it.
		ResponseHandler.register(mPurchaseObserver);
		
		// check billing supported.
		if ( !mBillingService.checkBillingSupported() )
		{
			// billing not supported.
			showDialog( DIALOG_CANNOT_CONNECT_ID );
		}
       
        
        //ProgressDialog 띄우기
        pDialog = myProgressDialog.show(this, "", "", true, true, null);
	       
		// 화면 켜짐(잠금 해제) receiver 생성
		IntentFilter iFiltScreenLock = new IntentFilter(Intent.ACTION_USER_PRESENT);
		registerReceiver(mSLReceiver, iFiltScreenLock);
		
		IntentFilter iFiltNetworkStatus = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNSReceiver, iFiltNetworkStatus);
	}
	
	/**
	 * Receives billing callbacks through the handler made in onCreate. Cancellations and failures
	 * are sent to Unity as PurchaseFailed, while successes and purchase state changes are only
	 * logged.
	 */
	private class PurchaseObserverExt extends PurchaseObserver
	{
		public PurchaseObserverExt(Handler handler) {
			super(AndroidNPIActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i( TAG, "supported: " + supported );
			if ( !supported )	{
				// when user's device's can not support billing.
				showDialog( DIALOG_BILLING_NOT_SUPPORTED_ID );
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState );
			if ( purchaseState == Consts.PurchaseState.PURCHASED )	{
				Log.i(TAG, "itemID : " + itemId + " quantity : " + quantity + " developerPayload : " + developerPayload );
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode );
			if ( responseCode == Consts.ResponseCode.RESULT_OK )	{
				Log.i(TAG, "purchase was successfully sent to server");
			}
			else if ( responseCode == Consts.ResponseCode.RESULT_USER_CANCELED )	{
				Log.i(TAG, "user canceled purchase");
				// 구매 취소.
				UnityPlayer.UnitySendMessage( "GlobalObject", "PurchaseFailed", "" );
			}else
			{
				Log.i(TAG, "purchase failed");
				// 구매 실패.
				UnityPlayer.UnitySendMessage( "GlobalObject", "PurchaseFailed", "code:" + responseCode );
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if ( responseCode == Consts.ResponseCode.RESULT_OK )	{
				Log.d(TAG, "completed RestoreTransactions request");
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean( DB_INITIALIZED, true);
				edit.commit();
			}
			else
			{
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		// Any id other than DIALOG_CANNOT_CONNECT_ID gets the not-supported message. showDialog
		// caches each dialog by id, so this builds one dialog per id.
		aDialog.setMessage(id == DIALOG_CANNOT_CONNECT_ID ? "Cannot connect to the billing service." : "Billing is not supported.");
		aDialog.setCancelable(true);
		aDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return aDialog.create();
	}

	@Override 
	protected void onStart()
	{
		super.onStart();
		// Paired with onStop, so the observer is registered with ResponseHandler only between
		// onStart and onStop.
		ResponseHandler.register(mPurchaseObserver);		
	}
	
	@Override 
	protected void onStop()
	{
		super.onStop();
		ResponseHandler.unregister(mPurchaseObserver);
	}
	
	@Override 
	protected void onDestroy ()
	{
		// The receivers go first; Unity quits before super.onDestroy; the billing service unbinds
		// after it.
		unregisterReceiver(mSLReceiver);
		unregisterReceiver(mNSReceiver);
		mUnityPlayer.quit();
		super.onDestroy();
		mBillingService.unbind();
        Log.e(null, "Called onDestroy");
	}

	// Pause Unity
	@Override 
	protected void onPause()
	{
		super.onPause();
		// Both the GL surface and the player are paused; onResume or the unlock receiver undoes
		// this.
		glView.onPause();
		mUnityPlayer.pause();
	}

	@Override protected void onResume ()
	{
		super.onResume();
		
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// While the lock screen is up, resuming is left to mSLReceiver on ACTION_USER_PRESENT.
		if(!km.inKeyguardRestrictedInputMode()) {
	        mUnityPlayer.resume();
	        glView.onResume();
		} 
	}

	@Override 
	protected void onRestart()
	{
		super.onRestart();
	}
	
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		glView.onWindowFocusChanged(hasFocus);
		mUnityPlayer.onWindowFocusChanged(hasFocus);
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
		
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key downs go only to the player and its result is returned; super.onKeyDown is not
		// called.
		return mUnityPlayer.onKeyDown(keyCode, event);
	}

	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{	
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Releasing Back asks Unity to show its exit view; the release is still passed on to
			// the player afterwards.
			UnityPlayer.UnitySendMessage("GlobalObject", "ShowExitView", null);
		}
		return mUnityPlayer.onKeyUp(keyCode, event);
	}

    @Override
	public boolean onTouchEvent(MotionEvent event){
    	super.onTouchEvent(event);
    	
    	// A copy of the touch is handed to Unity on the GL thread through queueEvent, as the caller
    	// recycles the event once this returns. The event always counts as consumed.
    	final MotionEvent touch = MotionEvent.obtain(event);
    	glView.queueEvent(new Runnable(){public void run(){
    		mUnityPlayer.onTouchEvent(touch);
    	}});
    	
    	return true;
    }
    
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {	
		// Cancelled results, failed results and results without data return before super, so
		// neither the Facebook callback nor the photo handling runs.
		if (resultCode != RESULT_OK)
		{
			Log.e(null, "Called onActivityResult resultCode is not RESULT_OK " + resultCode + requestCode);
			return;
    	}
    	else if(data == null)
		{
			Log.e(null, "Called onActivityResult data is null " + resultCode + requestCode);
			return;
		}
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == FACEBOOK_AUTH_CODE)
        {
        	SNS.getFacebook().authorizeCallback(requestCode, resultCode, data);
        }
        else if(requestCode == PHOTO_AUTH_CODE )
        {
			Uri imageUri = data.getData();
	        // Resolves the content URI to a file path through MediaStore's DATA column, then reads
	        // the EXIF rotation from that file.
	        String imagePath = getRealPathFromURI(imageUri);

			int degree = GetExifOrientation(imagePath);
			
			FileOutputStream fos = null;
			Bitmap imageBmp = null;
			Bitmap imageScale = null;
			String strDirPath = getPackageName();
			
			// Example: package com.sybenex.janryumonandroid gives <external
			// storage>/Android/Data/com.sybenex.janryumonandroid/files/profile.jpg. mkdirs creates
			// the folder first.
			String filepath = Environment.getExternalStorageDirectory() + "/Android/Data/" + strDirPath + "/files/";
			File file = new File(filepath);
			filepath += "profile.jpg";
			file.mkdirs();
			// If the output file can't be opened, fos stays null; the photo is still decoded and
			// scaled, but the compress branch is skipped and the failure is logged.
			try {
				fos = new FileOutputStream(filepath);
			} catch (FileNotFoundException e) {
			}
			
			try {
				// A failed decode leaves imageBmp null, which Lobby hears as SelectImageFailed.
				imageBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
			} catch (FileNotFoundException e1) {
			} catch (IOException e1) {

			}
			
			if(imageBmp == null)
			{
				UnityPlayer.UnitySendMessage("Lobby", "SelectImageFailed", null);
			}
			else
			{
				// GetRotatedBitmap returns null when no turn is needed, so the original is kept;
				// otherwise the source is recycled and replaced. Example: EXIF ROTATE_90 gives 90
				// degrees, and a 300x400 photo becomes 400x300.
				Bitmap imageRotate = GetRotatedBitmap(imageBmp, degree);
				if(imageRotate != null)
				{
					imageBmp.recycle();
					imageBmp = imageRotate;
				}
				// Scaled to exactly 120 by 160 with filtering, whatever the source's aspect ratio.
				imageScale = Bitmap.createScaledBitmap(imageBmp, 120, 160, true);
				
				// JPEG quality is 75. Lobby gets GetProfileImage only when the file could be opened
				// and compress reports success.
				if(imageScale != null && fos != null && imageScale.compress(Bitmap.CompressFormat.JPEG, 75, fos))
				{
					UnityPlayer.UnitySendMessage("Lobby", "GetProfileImage", null);
				}
				else
				{
					Log.e(null, "onActivityResult compress Failed");
				}
			}
			try {
				// Closed on every path that opened it, whether or not compress succeeded.
				if(fos != null) fos.close();
			} catch (IOException e) {
			}
        }
    }
    
    /**
     * Maps the EXIF orientation tag to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180 and
     * ROTATE_270 gives 270. A missing tag (read as 1), an unreadable file or any other value,
     * mirrored ones included, gives 0.
     */
    public static int GetExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
        }

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            // We only recognize a subset of orientation tag values.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;

                default:
                    break;
            }
        }

        return degree;
    }
    
    /**
     * Rotates about the bitmap's centre, and createBitmap sizes the result to the rotated bounds.
     * Returns null for 0 degrees, for a null bitmap, or when createBitmap hands back the same
     * object, so callers keep their input in those cases.
     */
    public Bitmap GetRotatedBitmap(Bitmap bitmap, int degrees) {
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (bitmap != b2) {
            	return b2;
            }
        }
        return null;
    }
    
    /**
     * Queries only the DATA column through managedQuery, so the activity manages the cursor's
     * lifecycle, and returns that column from the first row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    /**
     * Only writes the stack trace to the log under the tag "ahaaja Exception"; it neither rethrows
     * nor passes the throwable to another handler.
     */
    public class Exception implements Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			
			Log.e("ahaaja Exception", sw.toString());
			
		}
    	
    }
}
