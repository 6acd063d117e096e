/*
 * Stand-in for the phone's side of DeviceService's background jobs: -Dupdates=DIR serves DIR as the
 * update server, -Dwificamfw=DEVICEID,VERSION is what the phone knows of the GP Wi-Fi camera
 * (GPCamPreference's store; the app itself never writes it), -Dwificam=1 connects the Wi-Fi camera
 * stand-in (CamWrapper, status 2, mode 0) over the phone's Wi-Fi, -Dlocation=LAT,LON is the
 * phone's location. report() lets the jobs run and prints what they did.
 */
package com.britelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britelix.ucam_ajz.AppUpdateActivity;
import com.britelix.ucam_ajz.device.DeviceService;
import com.britelix.ucam_ajz.device.gpcam.GPCamPreference;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tortenia.com.GPCamLib.CamWrapper;

public class BackgroundHost {

	/** Called once the services run. */
	public static void start(Application app) throws Exception {
		String updates = System.getProperty("updates", "");
		if (!updates.isEmpty()) {
			UpdateServer.start(app, new File(updates));
		}
		String fw = System.getProperty("wificamfw", "");
		if (!fw.isEmpty()) {
			setGpCam(app, fw.split(",")[0], fw.split(",")[1]);
		}
		if ("1".equals(System.getProperty("wificam"))) {
			CamWrapper.m_nStatus = 2;
			CamWrapper.m_nModeStatus = 0;
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		String location = System.getProperty("location", "");
		if (!location.isEmpty()) {
			setLocation(app, Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
		}
	}

	public static void setGpCam(Context context, String deviceId, String version) {
		context.getSharedPreferences(context.getPackageName() + "_spfgpcam", Context.MODE_PRIVATE).edit()
				.putString(GPCamPreference.SPF_GPCAM_DEVICE_ID, deviceId).putString(GPCamPreference.SPF_GPCAM_VERSION, version).commit();
	}

	public static void setLocation(Context context, double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Waits for the service's worker threads (update checks), then runs what they posted. */
	public static void joinServiceThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(DeviceService.class.getName() + "$")) {
				thread.join(30000);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Lets the jobs run past the 5 s update check, then prints what they did. */
	public static void report(Application app) throws Exception {
		boolean updates = !System.getProperty("updates", "").isEmpty();
		if (!updates && !"1".equals(System.getProperty("wificam"))) {
			return;
		}
		PhoneHost.idle(3);
		if (updates) {
			((DeviceService) PhoneHost.services.get(DeviceService.class.getName())).checkUpdateGPCam();
			PhoneHost.idle(1);
			joinServiceThreads();
			System.out.println("update folder: " + Arrays.toString(new File(MainUtils.getUpdatePath(app)).list()));
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null
					&& (intent.getComponent() == null || !AppUpdateActivity.class.getName().equals(intent.getComponent().getClassName()))) {
			}
			if (intent != null) {
				Activity screen = Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();
				ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
				System.out.println("screen AppUpdateActivity: " + ((TextView) layout.getChildAt(0)).getText());
				layout.getChildAt(1).performClick();
				System.out.println("button clicked: installer sessions " + app.getPackageManager().getPackageInstaller().getAllSessions().size()
						+ ", committed (the installer answered the screen): " + (shadowOf(app).getNextStartedActivity() != null));
			}
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			System.out.println("gpcam firmware: " + Arrays.toString(new File(MainUtils.getCachePath(app), "gpcamver").list()));
			UpdateServer.stop();
		}
		if ("1".equals(System.getProperty("wificam"))) {
			System.out.println("wifi camera received " + CamWrapper.m_SentGps.size() + " GPS sends, last: " + (CamWrapper.m_SentGps.isEmpty() ? "" : CamWrapper.m_SentGps.get(CamWrapper.m_SentGps.size() - 1)));
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.setSoTimeout(2000);
				socket.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), 8600));
				DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
				socket.receive(answer);
				System.out.println("datagram server on 8600 answers: " + new String(answer.getData(), 0, answer.getLength()));
			}
		}
	}
}
