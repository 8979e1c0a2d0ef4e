/*
 * Drives the app as a user and the system would, under Robolectric. save fills the settings screen
 * and taps Start, and startService creates the service from the intent that tap queued. connect
 * makes the WifiManager report a given SSID and broadcasts a Wi-Fi connected event, and outcome
 * polls notification 1 until it leaves the Authenticating... state. The helpers must run in that
 * order, since startService takes the intent that save queued and connect needs a created service
 * to react. run chains them with credentials and SSID from system properties, and the other test
 * classes reuse the helpers.
 */
package com.obmerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

// Runs the app as its users do (README's Run), Robolectric doing the host's part; mvn test skips it.
@RunWith(RobolectricTestRunner.class)
public class ObmeRexRun {

	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		// Without -Dusername and -Dpassword both saved values are empty strings.
		System.out.println("Toast: " + save(System.getProperty("username", ""), System.getProperty("password", "")));
		startService();
		// Without -Dssid the network is Public-TAU.
		Notification notification = connect(System.getProperty("ssid", "Public-TAU"));
		System.out.println("Notification: " + (notification == null ? "none" : notification.tickerText));
		if (notification != null) {
			System.out.println("Notification: " + outcome().tickerText);
		}
	}

	// Launches the settings screen as the launcher does, types the credentials and taps Save;
	// gives the toast shown.
	static String save(String username, String password) {
		ObmeRexActivity activity = Robolectric.setupActivity(ObmeRexActivity.class);
		((EditText) activity.findViewById(R.id.editTextUser)).setText(username);
		((EditText) activity.findViewById(R.id.editTextPass)).setText(password);
		activity.findViewById(R.id.buttonStart).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	// Creates the service from the intent that the activity started, as Android does.
	static void startService() {
		// Takes the intent queued by the last save; if nothing was queued this is null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(ObmeRexService.class, intent).create();
	}

	// Connects Wi-Fi to the given network as the radio does; gives what the service posted at once.
	static Notification connect(String ssid) {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID(ssid);
		// The SSID is set on the WifiManager before the broadcast, so it is already in place when
		// any receiver runs.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery on the main looper; idling it runs the receivers now,
		// so the notification read next reflects them.
		shadowOf(Looper.getMainLooper()).idle();
		return notification();
	}

	static Notification notification() {
		// Notification id 1 is where the tests expect the service's status; null means nothing was
		// posted under that id.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	// Waits out the service's login thread; gives the notification then.
	static Notification outcome() throws InterruptedException {
		// Polls every 10 ms while the ticker still reads Authenticating...; the first other ticker
		// ends the loop, and notification() is read again for the result.
		while ("Authenticating...".equals(notification().tickerText)) {
			Thread.sleep(10);
		}
		return notification();
	}
}
