// Stand-in for the outside alarm service library (com.cczdt.alarm.ServiceManager), which is not
// served: it only logs that the service was started.
package com.cczdt.alarm;

import android.content.Context;
import android.util.Log;

public class ServiceManager {
	private final Context mContext;

	public ServiceManager(Context context) {
		mContext = context;
	}

	public void startService() {
		Log.i("ServiceManager", "started for " + mContext.getPackageName());
	}
}
