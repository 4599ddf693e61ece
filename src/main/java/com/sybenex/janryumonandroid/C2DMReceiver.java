/*
 * Handles C2DM broadcasts. A registration result saves a new registration id in the C2DMINFO
 * preferences. An incoming message is dropped while a task based on AndroidNPIActivity is running.
 * Otherwise, when the screen is off, it starts C2DMMsgActivity and wakes the screen briefly, then
 * it posts a notification that opens AndroidNPIActivity. mReceive gives each notification its own
 * id.
 */
package com.sybenex.janryumonandroid;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import java.util.List;

public class C2DMReceiver extends BroadcastReceiver {
	private final static String TAG = "test";
	/**
	 * Replaced on each screen-off message; the 5000 ms timeout passed to acquire releases it
	 * without an explicit release call.
	 */
	private static PowerManager.WakeLock sCpuWakeLock;
	/**
	 * Notification id, counted up from 1 after each post so that messages don't replace one
	 * another. Being static, it starts again at 1 when the process restarts.
	 */
	private static int mReceive = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	  // The action is either REGISTRATION or RECEIVE.
	  // Extras for REGISTRATION carry error, unregistered or
	  //  registration_id, which will be the reg id string.
	  // Extras for RECEIVE carry the message with a key of 'msg'
		
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			Log.e(null, "Called onReceive REGISTRATION context = " + context + " intent = " + intent + " action = " + action);
			handleRegistration(context, intent);
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			Log.e(null, "Called onReceive RECEIVE context = " + context + " intent = " + intent + " action = " + action);
			handleMessage(context, intent);
		}

		Log.e(null, "Called onReceive context = " + context + " intent = " + intent);
	}
	
	public void handleRegistration(Context context, Intent intent) {
	  String registration = intent.getStringExtra("registration_id");
	  // error is checked first, then unregistered, so a registration_id that arrives with either
	  // one is ignored.
	  if (intent.getStringExtra("error") != null) 
	  {
	    Log.e(null, "Called handleRegistration error");
	  } 
	  else if (intent.getStringExtra("unregistered") != null) 
	  {
	    Log.e(null, "Called handleRegistration unregistered");
	  } 
	  else if (registration != null) 
	  {
		Log.e(null, "Called handleRegistration registered id = " + registration);
		String rID = "";
	  
	    SharedPreferences p = context.getSharedPreferences("C2DMINFO", Context.MODE_PRIVATE);
	    if (p != null)
	    {
	    	if(p.contains("registrationID"))
	    		rID = p.getString("registrationID", "");
	    }
	    	
	    // The id is written only when it differs from the stored one, so a repeated registration
	    // costs no commit.
	    if(!registration.equals(rID))
	    {
	    	p.edit().putString("registrationID", registration).commit();
	    }
  	  }else
  	  {
	  	  Log.e(null, "Called handleRegistration Unknown = ???");
  	  }
	}
	
	public void handleMessage(Context context, Intent intent) {
	  
	// skip when a task of the game is running.

	    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every task. A task whose base activity is AndroidNPIActivity
	    // means the game is open, and the method returns before any dialog or notification.
	    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

	    boolean bMsgActivity = false;
	    
	    for (ActivityManager.RunningTaskInfo runningTaskInfo : taskInfo) 
	    {		
	    	Log.e(null, "Called handleMessage task = " + runningTaskInfo.baseActivity.getPackageName() + " ClassNama = " + runningTaskInfo.baseActivity.getClassName());	    	
	    	if(runningTaskInfo.baseActivity.getClassName().equals("com.sybenex.janryumonandroid.AndroidNPIActivity"))
	    	{
	    		return;
	    	}
		} 		 	
	    
	//check message -> pop up activity or noti message
	  PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	
	  Log.e(null, "Called handleMessage context = " + context + " intent = " + intent + " pm = " + pm + " isScreenOn = " + pm.isScreenOn() + " msgActivity = " + bMsgActivity);
	
	  // With the screen off, the message activity starts in a new task, which a receiver's context
	  // requires. ACQUIRE_CAUSES_WAKEUP turns the screen on bright for up to 5000 ms, and
	  // ON_AFTER_RELEASE keeps it lit a little after release.
	  if(pm.isScreenOn() == false)
	  {
		  Intent it = new Intent(context, C2DMMsgActivity.class);
		  it.putExtra("msg", intent.getStringExtra("msg"));
		  it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  
		  context.startActivity(it);
	
		  sCpuWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
		  sCpuWakeLock.acquire(5000);
	  }
	  
	//msg noti pop up message
	  String msg = intent.getStringExtra("msg");
	
	  String ns = Context.NOTIFICATION_SERVICE;
	  
	  Log.e(null, "Called handleMessage context = " + context + " intent = " + intent + " msg = " + msg);
	  
	  NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

	  // Posted whatever the screen state, with default sound and vibration, an empty title and the
	  // message as text, and cancelled when tapped.
	  Notification noti = new Notification(R.drawable.icon_android_72, "", System.currentTimeMillis());
	  
	  noti.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
	  
	  CharSequence contentText = msg;
	  
	  noti.flags |= Notification.FLAG_AUTO_CANCEL;
	  Intent notificationIntent = new Intent(context, AndroidNPIActivity.class);
	  
	  // Request code 0 and no flags, so every notification shares an equal pending intent that
	  // opens AndroidNPIActivity.
	  PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0); 					  
	  
	  noti.setLatestEventInfo(context, "", contentText, contentIntent);
	  mNotificationManager.notify(mReceive, noti);
	  mReceive++;
	}
	
}
