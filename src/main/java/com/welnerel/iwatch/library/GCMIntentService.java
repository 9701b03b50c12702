/*
 * Handles GCM callbacks for registration, unregistration, incoming messages, deleted messages and
 * errors. Registration stores the id in preferences under Const.GCMTOKEN, then broadcasts
 * REGISTRATION_FINISH_ACTION; both error callbacks broadcast the same action. A message's string
 * extras go to generateNotification, which either starts LocationService or posts a notification
 * and also opens NotificationDialogActivity with those extras. Most callbacks also pass a text to
 * CommonUtilities.displayMessage.
 */
package com.welnerel.iwatch.library;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Passes CommonUtilities.SENDER_ID to the base service as its sender id.
	 */
	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	public static String TAG = "GCMIntentService";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The token is saved before the broadcast, so receivers of REGISTRATION_FINISH_ACTION can
		// read it from preferences.
		Pref.setValue(context, Const.GCMTOKEN, registrationId);

		Intent intent = new Intent(CommonUtilities.REGISTRATION_FINISH_ACTION);
		sendBroadcast(intent);
		
		Log.d(TAG, "=======================================");
		Log.d(TAG, "Device registered: regId = " + registrationId);
		Log.d(TAG, "=======================================");

		CommonUtilities
				.displayMessage(context, "From GCM: device successfully registered!");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "=======================================");
		Log.d(TAG, "Device unregistered");
		Log.d(TAG, "=======================================");

		CommonUtilities
				.displayMessage(context, "From GCM: device successfully unregistered!");

		// Both branches only log; no further action follows either way.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			Log.d(TAG, "=======================================");
			Log.d(TAG, "device successfully unregistered!");
			Log.d(TAG, "=======================================");
		} else {
			Log.d(TAG, "Ignoring unregister callback");
		}
	}

	public static String action = "";

	static int cur_count;
	static int update_count;

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Any exception, including the NullPointerException thrown when the intent has no extras,
		// is caught and printed, so that message yields neither a display nor a notification.
		try {
			Log.d("TAG", "==============BUNDAL================================");
			Log.d("TAG", "Bundle:::" + intent.getExtras());
			Log.d("TAG", "==============================================");
			 System.out.println("=======BUNDLE VALUE::::::::"+intent.getExtras());
			// A missing key gives null, which is passed through to the notification and dialog
			// extras.
			String message = intent.getExtras().getString("msg");
			String type = intent.getExtras().getString("type");
			String data = intent.getExtras().getString("data");
			String val = intent.getExtras().getString("val");
			String btns = intent.getExtras().getString("btn");
			String cid = intent.getExtras().getString("cid");
			
			CommonUtilities.displayMessage(context, message);

			// notifies user
			generateNotification(context, message,type,data,val,btns,cid);
			} catch(Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		String message = "From GCM: server deleted " + total + " pending messages!";
		CommonUtilities.displayMessage(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Intent intent = new Intent(CommonUtilities.REGISTRATION_FINISH_ACTION);
		sendBroadcast(intent);
		CommonUtilities.displayMessage(context, "From GCM: error (" + errorId + ")");
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Intent intent = new Intent(CommonUtilities.REGISTRATION_FINISH_ACTION);
		sendBroadcast(intent);
		CommonUtilities.displayMessage(context, "From GCM: error (" + errorId + ")");
		// Leaves the retry decision to the library's default.
		return super.onRecoverableError(context, errorId);
	}

	@SuppressLint("NewApi")
	private static void generateNotification(Context context, String message,String type,String data,String val,String btns,String cid) {
		// The shared field is cleared, then set again below from the system service.
		Const.notificationManager = null;
		
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		String title = context.getResources().getString(R.string.app_name);
        Notification notification;
         
        Const.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE); 
        
        // The match ignores case, and this branch posts no notification or dialog.
        if("startTracking".equalsIgnoreCase(type)){
            context.startService(new Intent(context, LocationService.class));
        }else{
        	
            Intent notificationIntent = new Intent(context, NotificationDialogActivity.class);
             
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            // setFlags replaces the flag added on the previous line, leaving only
            // FLAG_ACTIVITY_CLEAR_TOP.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("message", message);
            notificationIntent.putExtra("type", type);
            notificationIntent.putExtra("data", data);
            notificationIntent.putExtra("val", val);
            notificationIntent.putExtra("btn", btns);
            notificationIntent.putExtra("cid", cid);
            
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier pending intent,
            // so tapping opens the dialog with the newest message's extras.
            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Below API 16 the notification is built without a title.
				notification = new Notification(icon, message, when);
				notification.contentIntent = intent;
			}else{
				// From API 16 on, the title is "New notification from " plus the app name.
				Notification.Builder builder = new Notification.Builder(context);
				notification = builder.setContentIntent(intent)
	                    .setContentTitle("New notification from " + title)
	                    .setContentText(message)
	                    .setSmallIcon(R.drawable.icon)
	                    .build();
			}
			
	        // The default sound is used unless the alert branch below chooses a raw resource.
	        notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			
			// The assignment leaves auto-cancel as the only flag. Defaults set to 0 turn off
			// default sound, vibration and lights, so only the sound field plays.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = 0;
			// The type test is case-sensitive and the val test is not. Example: type "alert" with
			// val "ITALK_FIRE_1-2" picks the fire sound, while any other non-empty val, such as
			// "flood", picks the weather sound.
			if(type != null && type.equals("alert") && val != null && !val.equals("")){
				if(val.equalsIgnoreCase("italk_police_1-2")){
					notification.sound = Uri.parse("android.resource://" + context.getPackageName()
				            + "/" + R.raw.italk_police_1_2); 
					
				}else if(val.equalsIgnoreCase("italk_fire_1-2")){
					notification.sound = Uri.parse("android.resource://" + context.getPackageName()
				            + "/" + R.raw.italk_fire_1_2); 
					
				}else if(val.equalsIgnoreCase("italk_school_1-2")){
					notification.sound = Uri.parse("android.resource://" + context.getPackageName()
				            + "/" + R.raw.italk_school_1_2); 
					
				}else{
					notification.sound = Uri.parse("android.resource://" + context.getPackageName()
				            + "/" + R.raw.italk_weather_1_2); 
					
				}
			}
			
			// Send Local Notification
	        Const.notificationManager.notify(0, notification);
	        
	        // Launch Dialog Notification
	        Intent ObjAlertBox = new Intent(context, NotificationDialogActivity.class);
			// The notification above always uses id 0, so it replaces any earlier one. The dialog
			// starts at once from the service context, which needs FLAG_ACTIVITY_NEW_TASK, and it
			// is kept out of recents.
			ObjAlertBox.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ObjAlertBox.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			ObjAlertBox.putExtra("message", message);
			ObjAlertBox.putExtra("type", type);
			ObjAlertBox.putExtra("data", data);
			ObjAlertBox.putExtra("val", val);
			ObjAlertBox.putExtra("btn", btns);
			ObjAlertBox.putExtra("cid", cid);
			
			context.startActivity(ObjAlertBox);
        }
	}
}
