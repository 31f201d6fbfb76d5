/*
 * Handles GCM push events through GCMBaseIntentService: registration and unregistration pass the
 * ID to CGMDataMan, and each message becomes a notification that opens another package's activity,
 * but only when CGMDataMan.GetNotificationState is true. The last built notification is kept in
 * the static _notification, so pauseNotification can hide it and restartNotification can post it
 * again under the same ID. clearNotification drops the stored notification, so restartNotification
 * does nothing after it.
 */
package jp.co.calrotec.angeldrop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Every notification uses ID 1, so a new message replaces the previous one instead of
	 * stacking.
	 */
	public static final int ID_NOTIFICATION = 1;
	static Notification _notification = null; // 最後に出した通知(再表示用)
    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;
    
	public GCMIntentService() {
		// Sender IDs handed to the GCM base class for registration.
		super(new String[] { "YOUR_GCM_SENDER_ID" });
	}
	

    @Override
    public void onRegistered(Context context, String registrationId) {
        // The ID is stored first and then sent to the server; onUnregistered does these in reverse
        // order and blanks the stored ID.
        CGMDataMan.setRegId(registrationId);
    	CGMDataMan.regServer(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	CGMDataMan.unRegServer(registrationId);
    	CGMDataMan.setRegId("");
    }
    
    @Override
    public void onError(Context context, String errorId) {
    	
    }
    
    /**
     * 通知を一時的に非表示にする
     */
    public static void pauseNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(ID_NOTIFICATION);
    }

    /**
     * 一時的に非表示にしていた通知を再表示する
     */
    public static void restartNotification(Context context) {
        // Does nothing if no notification has been posted or it has been cleared.
        if (_notification == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        manager.notify(ID_NOTIFICATION, _notification);
    }

    /**
     * 通知をクリアする
     */
    public static void clearNotification(Context context) {
        _notification = null;
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(ID_NOTIFICATION);
    }
    
    
    @Override
    protected void onMessage(Context orgContext, Intent orgIntent) {
        boolean isNotificationOn = CGMDataMan.GetNotificationState(orgContext);
        if ( isNotificationOn == true ) {
            String message = orgIntent.getStringExtra("message");
       	
            Intent unityActivityIntent = new Intent();
            unityActivityIntent.setClassName( "jp.co.calrotec.magicalcoin", "jp.co.calrotec.magicalcoin.UnityPlayerProxyActivity" );
            // With FLAG_UPDATE_CURRENT, an existing PendingIntent with request code 1001 is reused
            // and its extras are replaced.
            PendingIntent pendingIntent = PendingIntent.getActivity( this, REQUEST_CODE_UNITY_ACTIVITY, unityActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setContentIntent( pendingIntent );
            notificationBuilder.setTicker("マジカルコイン");
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentTitle("マジカルコイン");
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setAutoCancel(true);
            
            // app_iconを取得
            Resources r = getResources();
            // getIdentifier returns 0 when no drawable is named app_icon.
            int iconid = r.getIdentifier("app_icon", "drawable", getPackageName());
            notificationBuilder.setSmallIcon(iconid);            
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            
	        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        // Stored before posting so that restartNotification re-posts this exact notification.
	        _notification = notificationBuilder.build();
	        manager.notify(ID_NOTIFICATION, _notification  );
            CGMDataMan.setHasNotification( true );
        }
    }
    
}
