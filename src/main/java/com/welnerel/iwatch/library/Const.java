/*
 * Holds app-wide values: the preferences file name, request codes for camera, video and gallery
 * results, the preference key for the GCM token, a server URL, a log tag, and a
 * NotificationManager slot that GCMIntentService fills.
 */
package com.welnerel.iwatch.library;

import android.app.NotificationManager;

public class Const {
	public static final String PREF_FILE = "IWATCH_PREF";
	
	public static final int REQUEST_CAMERA = 50;
	public static final int REQUEST_CAMERA_VIDEO = 501;
	
	public static String GCMTOKEN = "GCMTOKEN";
	public static String URL_API = "https://push-server.example/itag/gcm_server_register";
	
	public static final int GALLERY_KITKAT_INTENT_CALLED = 99;
	public static final int GALLERY_INTENT_CALLED = 100;
	
	public static NotificationManager notificationManager = null;
	
	public static String LOG_INFO = "Info";
}
