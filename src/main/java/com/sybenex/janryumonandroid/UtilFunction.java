/*
 * Gathers device, app and UI helpers that all work through one Activity kept in a static field by
 * the constructor, so an instance must be built before any call, the static SaveDate included, and
 * the most recently given activity serves every instance. UI work such as dialogs and the progress
 * indicator is posted to that activity's UI thread with runOnUiThread, so callers may be on
 * another thread. Two private preference files hold state between calls: "SYSDATE" keeps a date
 * string that SaveDate writes and CanShowNoticeView compares with today, and "C2DMINFO" keeps a
 * registration ID that GetRegistrationId hands out once.
 */
package com.sybenex.janryumonandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * utility functions for Android
 */
public final class UtilFunction {
    private static Activity myActivity;
    
    public UtilFunction(Activity currentActivity)
    {
        // Overwrites the shared activity for all instances and for SaveDate.
        UtilFunction.myActivity = currentActivity;
    }
    
    public void ShowWebView(final String url, final String referLink) {
        Log.e(null, "Called ShowWebView Activity = " + myActivity);
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Built inside the runnable because dialogs must be created on the UI thread; the
                // listener passed in only logs completion and errors.
                final NVDialog myDialog = new NVDialog(myActivity,
                        url,referLink,
                        new AuthorizeListenerWebView());
                myDialog.show();
            }
        });
    }
        
    public void ShowIndicator() {
        // The dialog is fetched on the caller's thread, but shown only on the UI thread.
        final myProgressDialog pd = AndroidNPIActivity.getMyDialog();
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                pd.show();
            }
        });
    }
    public void HideIndicator() {
        final myProgressDialog pd = AndroidNPIActivity.getMyDialog();
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                pd.dismiss();
            }
        });
    }
    public void ShowAlertView(String msg) {
        Log.e(null, "Called ShowAlertView msg = " + msg);
        // A null or empty message returns before any dialog is built, so nothing is shown.
        if(msg == null || msg.equals("")) return;
        
        final AlertDialog.Builder aDialog = new AlertDialog.Builder(myActivity);
        Log.e(null, "Called ShowAlertView aDialog = " + aDialog);
        if(aDialog == null) return;
        
        aDialog.setMessage(msg);
        aDialog.setCancelable(true);
        aDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The builder is configured on the calling thread; only show, which creates the dialog,
        // runs on the UI thread.
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                aDialog.show();
            }
        });
    }
    
    public String GetDeviceType() {
        Log.e(null, "Called GetDeviceType device = " + android.os.Build.MODEL);
        return android.os.Build.MODEL;
    }
    public String GetOSVersion() {
        Log.e(null, "Called GetOSVersion os = " + android.os.Build.VERSION.SDK);
        // VERSION.SDK is the API level as a string, for example "8", not the release name.
        return android.os.Build.VERSION.SDK;
    }
    public String GetOpenUDID() {
        TelephonyManager tm;
        tm = (TelephonyManager)myActivity.getSystemService(Context.TELEPHONY_SERVICE);
        Log.e(null, "Called GetOpenUDID tm = " + tm + " id = " + tm.getDeviceId() + " packageName = " +  myActivity.getPackageName());
        // Reads the telephony device identifier, which can be null on devices without a phone
        // radio.
        return tm.getDeviceId();
    }
    public int GetNetworkReachable() {
        int nNetworkType = 0;
        ConnectivityManager connMng = (ConnectivityManager)myActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        Log.e(null, "Called GetNetworkReachable connMng = " + connMng);
        // Returns 2 for Wi-Fi, 1 for mobile, 0 for neither. Wi-Fi is checked first, so it wins
        // when both are connected. A device without a mobile radio has no mobile info.
        if(connMng.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) nNetworkType = 2;
        else if(connMng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connMng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) nNetworkType = 1;
        
        return nNetworkType;
    }
    public static void SaveDate(String date) {
        SharedPreferences p = myActivity.getSharedPreferences("SYSDATE", Activity.MODE_PRIVATE);
        Log.e(null, "Called SaveDate p = " + p + " date = " + date);
        // An empty string removes the key, which makes CanShowNoticeView return 1 again; any other
        // value is stored as given.
        if("".equals(date)) p.edit().remove("Date").commit();
        else p.edit().putString("Date", date.toString()).commit();
    }
    /**
     * Returns 0 only when the stored string equals today formatted as yyyyMMdd; no stored date, or
     * any other value, gives 1.
     */
    public int CanShowNoticeView() {
        int nSelected = 1;
        SharedPreferences p = myActivity.getSharedPreferences("SYSDATE", Activity.MODE_PRIVATE);
        Log.e(null, "Called CanShowNoticeView p = " + p);
        if(p != null && p.contains("Date")){
            Date now = new Date();
            // Formats with the device's default time zone, so "today" follows local time.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            String strDate = p.getString("Date", "");
            Log.e(null, "Called CanShowNoticeView new = " + now + " format = " + format + " strDate = " + strDate);
            if(strDate.equals(format.format(now))) nSelected = 0;
        }
        Log.e(null, "Called CanShowNoticeView = " + nSelected);
        return nSelected;
    }
    public String GetDeviceLanguage() {
        Log.e(null, "Called GetDeviceType Country = " + myActivity.getResources().getConfiguration().locale.getCountry());
        // Returns the locale's country code, such as "US", not its language; it can be empty when
        // the locale has no country.
        return myActivity.getResources().getConfiguration().locale.getCountry();
    }
    public void OpenURL(String url) {
        // If no installed app handles the VIEW action for this URI, startActivity throws
        // ActivityNotFoundException.
        final Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
        myActivity.startActivity(intent);
        Log.e(null, "Called OpenURL = " + url);
    }
    public void SetScreenOrientation() {
        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists from API level 9, Gingerbread; older devices
        // keep their orientation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    public double GetAvailableMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager m_activityManager = (ActivityManager) myActivity.getSystemService(Context.ACTIVITY_SERVICE);
        m_activityManager.getMemoryInfo(info);
        // Converts bytes to megabytes, e.g. 104857600 bytes / 1048576 = 100.0; maxMemory and
        // totalMemory are only logged, while available system memory is returned.
        double MB = 1024.0 * 1024.0;
        double mem_avil = info.availMem / MB;
        double maxMemory = Runtime.getRuntime().maxMemory()/MB;
        double totalMemory = Runtime.getRuntime().totalMemory()/MB;
        Log.e(null, "Called GetAvailableMemory maxMemory = " + maxMemory + " totalMemory = " + totalMemory + " mem_avil = " + mem_avil);
        return mem_avil;
    }
    public String GetBundleID() {
        Log.e(null, "Called GetBundleID = " + myActivity.getPackageName());
        return myActivity.getPackageName();
    }
    public String GetRegistrationId() {
        String strRegistrationID = "";
        SharedPreferences p = myActivity.getSharedPreferences("C2DMINFO", Activity.MODE_PRIVATE);
        // The stored registration ID is returned once and then removed; an empty string when none
        // is stored.
        if(p != null && p.contains("registrationID")){
            strRegistrationID = p.getString("registrationID", "");
            // Removing the key is what makes a second call return an empty string until a new ID
            // is stored.
            p.edit().remove("registrationID").commit();
        }
        Log.e(null, "Called GetRegistrationID = " + strRegistrationID);
        return strRegistrationID;
    }
    public void RegisterC2DM() {
              
        // Sends a registration request to the Google services framework package; the "app" extra
        // is a broadcast PendingIntent identifying this app, and "sender" names the account
        // allowed to push to it.
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(myActivity, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", "push.sender@mail.example");
        registrationIntent.setPackage("com.google.android.gsf");
        myActivity.startService(registrationIntent);
        Log.e(null, "Called RegisterC2DM");
    }
    
    public String GetBundleVersion() {
        String strVersion = "";
        try {
            // versionName comes from the manifest; if the package lookup fails, the empty default
            // is returned.
            strVersion = myActivity.getPackageManager().getPackageInfo(myActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.e(null, "Called GetAppVersion = " + strVersion);
        return strVersion;  
    }
    public void ExitApp() {
        // Finishes only the stored activity; others in the task stay open.
        myActivity.finish();
    }
    /**
     * Listener given to the web view dialog; it logs completion and errors, and ignores cancel and
     * Facebook errors.
     */
    public class AuthorizeListenerWebView implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
            Log.e(null, "Called AuthorizeListenerWebView onComplete = " + values);
        }

        public void onFacebookError(FacebookError e) {

        }

        public void onError(DialogError e) {
            Log.e(null, "Called AuthorizeListenerWebView onError = " + e);
        }

        public void onCancel() {
            
        }
    }
}
