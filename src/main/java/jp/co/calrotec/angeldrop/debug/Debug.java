/*
 * Forwards debug, error and warning messages to Android's Log only while the static flag is on;
 * error and warning text gets an in-app billing prefix.
 */
package jp.co.calrotec.angeldrop.debug;

import android.util.Log;

public class Debug {
	
	/**
	 * Private and set nowhere in this class, so as written every method here logs nothing.
	 */
	static private boolean mDebugLog = false;
	
	static public void log(String tag,String msg){
		if(mDebugLog) Log.d(tag,msg);
	}
	static public void error(String tag,String msg){
		if(mDebugLog) Log.e(tag,"In-app billing error: " + msg);
	}
	static public void warning(String tag,String msg){
		if(mDebugLog) Log.w(tag,"In-app billing warning: " + msg);
	}

}
