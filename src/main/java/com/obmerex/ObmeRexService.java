package com.obmerex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

public class ObmeRexService extends Service {

	// ==================================
	// Constants
	// ==================================

	private final String c_AccessPointName = "Public-TAU";

	public static final String PREFS_NAME = "ObmeRexPrefs";

	public static final String ACTION_SERVICE = "com.obmerex.MAIN";

	// ==================================
	// Fields
	// ==================================

	private String m_Username;

	private String m_Password;

	private WifiManager m_WifiManager;

	private int m_AuthAttempts;

	private BroadcastReceiver m_WifiScanResultsReceiver;
	
	private static final int NOTIFICATION_ID = 1;

	
	// ==================================
	// Life cycle
	// ==================================
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Preferences are read only here, so saved changes apply only after the service is created
		// again.
		loadPreferences();
		
		m_WifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		initializeWiFiListener();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(m_WifiScanResultsReceiver);
		super.onDestroy();
	}

	// ==================================
	// Service methods
	// ==================================
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service only runs when started.
		return null;
	}

	// ==================================
	// Methods
	// ==================================

	private void authenticate() {
		
		// The login runs on its own thread, started by the receiver. With the
		// default 10 attempts, the timeouts alone can add up to 110 seconds, since each attempt i
		// allows i seconds to connect plus i seconds to read.
		AuthManager.LoginStatus status = AuthManager.login(m_Username, m_Password, m_AuthAttempts);
		
		// None has no case, so it only reaches the log and posts no notification.
		switch (status)
		{
		case Success:
			notifyStatus("Authenticated!");
			break;
		case Unreachable:
			notifyStatus("Connection Error!");
			break;
		case BadUsernameOrPassword:
			notifyStatus("Bad Username or Password.");
			break;
		case UnknownServerResponse:
			notifyStatus("Unknown Error.");
			break;
		}
		
		Log.i("ObmeRex", "Auth status: " + status);


	}

	private void loadPreferences()
	{
		// Restore preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// With the empty defaults, an unconfigured service still posts empty credentials to the
		// portal.
		m_Username = settings.getString("username", "");
		m_Password = settings.getString("password", "");
		m_AuthAttempts = settings.getInt("authAttempts", 10);

		Log.i("ObmeRex", "Loaded preferences");
	}

	private void notifyStatus(String status) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		// Build the notification showing the given status
		CharSequence tickerText = status;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.icon, tickerText, when);
		CharSequence contentTitle = "ObmeRex";
		CharSequence contentText = status;
		Intent notificationIntent = new Intent(this, ObmeRexActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

		
		// A fixed ID makes each status replace the previous notification instead of adding
		// another.
		mNotificationManager.notify(NOTIFICATION_ID, notification);

	}

	private void initializeWiFiListener() {

		Log.i("ObmeRex", "Initializing WifiListener");
		// Initialize
		m_WifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		// Register Broadcast Receiver
		IntentFilter intentFilter = new IntentFilter();
		// Scan results are registered, but onReceive acts only on network state changes.
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		m_WifiScanResultsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				
				// We received an updated state, check if we connected and if we
				// did and its Public-TAU, authenticate...
				if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					
					WifiInfo wifiInfo = m_WifiManager.getConnectionInfo();
					String ssid = wifiInfo.getSSID();

					// getSSID() gives the name in double quotes; only that exact name together with a
					// connected state triggers a login.
					// Broadcasts for connecting or disconnecting on the same network are ignored.
					NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					// we connected to Public-TAU, authenticate...
					if (ssid != null && ssid.equals("\"" + c_AccessPointName + "\"") && info != null
							&& info.isConnected()) {
						
						Log.i("ObmeRex", "Connected to " + c_AccessPointName);
						notifyStatus("Authenticating...");
						new Thread() {
							@Override
							public void run() {
								authenticate();
							}
						}.start();
					}
				}

			}
		};
		
		registerReceiver(m_WifiScanResultsReceiver, intentFilter);

	}
	
}
