/*
 * Exercises DeviceService's jobs: its foreground notification, the app update check against
 * UpdateServer serving the server folder, the firmware check that fills the cache's gpcamver
 * folder, and phone location sent to a connected camera. Tests start the service through
 * PhoneHost; run triggers one check and waits for the main looper and the service threads.
 * tearDown stops the server and resets CamWrapper's static fields, so no state carries into the
 * next test.
 */
package com.britelix.ucam_ajz.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.britelix.host.BackgroundHost;
import com.britelix.host.PhoneHost;
import com.britelix.host.UpdateServer;
import com.britelix.ucam_ajz.AppUpdateActivity;
import com.britelix.ucam_ajz.R;
import com.britelix.ucam_ajz.device.gpcam.GPFWUpgradeActivity;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tortenia.com.GPCamLib.CamWrapper;

/** DeviceService's background jobs against the update server stand-in and the Wi-Fi camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File server;
	private String cache;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = tmp.newFolder("server");
		cache = MainUtils.getCachePath(app);
	}

	@After
	public void tearDown() {
		UpdateServer.stop();
		// CamWrapper's fields are static, so a status or mode left set would let the next test's
		// GPS timer send.
		CamWrapper.m_nStatus = 0;
		CamWrapper.m_nModeStatus = 0;
		CamWrapper.m_SentGps.clear();
	}

	private DeviceService startService() throws Exception {
		PhoneHost.startServices(app);
		return (DeviceService) PhoneHost.services.get(DeviceService.class.getName());
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A manifest-only .apk built by aapt, as the README's update folder recipe does. */
	private File apk(File dir, String name, String pkg, int versionCode) throws Exception {
		File manifest = new File(tmp.newFolder(), "AndroidManifest.xml");
		write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
				+ "\" android:versionCode=\"" + versionCode + "\" />");
		File apk = new File(dir, name);
		// A nonzero aapt exit fails the test at once; aapt and the framework-res file at that
		// fixed path must exist where the tests run.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		return apk;
	}

	private void updateJson(int vercode, String filename, boolean force) throws Exception {
		// Built by concatenation without escaping, so filename must not contain a quote; force
		// goes in as a bare JSON boolean.
		write(new File(server, "update.json"), "{\"vercode\":" + vercode + ",\"filename\":\"" + filename + "\",\"force\":" + force + "}");
	}

	private void gcamJson(File file, String deviceid, String version, String md5, String url) throws Exception {
		write(file, "{\"deviceid\":\"" + deviceid + "\",\"newversion\":\"" + version + "\",\"md5\":\"" + md5 + "\",\"url\":\"" + url + "\"}");
	}

	private static String md5(byte[] data) throws Exception {
		// Signum 1 reads the digest as unsigned and %032x restores leading zeros, so a digest
		// starting with byte 0x0a prints as "0a..." and still has 32 digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	private static void run(DeviceService service, boolean app) throws Exception {
		if (app) {
			service.checkUpdateApp();
		} else {
			service.checkUpdateGPCam();
		}
		// Runs posted main-thread work, then waits for the service's threads, so assertions after
		// run see the finished check.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		BackgroundHost.joinServiceThreads();
	}

	private String[] list(String dir) {
		// File.list has no set order, hence the sort; on a missing folder it returns null and the
		// sort throws.
		String[] names = new File(dir).list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void foregroundNotificationInChannelNamedAfterApp() throws Exception {
		DeviceService service = startService();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
		NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel(notification.getChannelId());
		assertEquals(app.getString(R.string.app_name), channel.getName());
		assertEquals(NotificationManager.IMPORTANCE_MIN, channel.getImportance());
		assertTrue(app.getApplicationInfo().icon != 0);
	}

	@Test
	public void forcedNewerUpdateFiveSecondsAfterStartOpensUpdateScreenThatInstalls() throws Exception {
		updateJson(2, "ucam2.apk", true);
		apk(server, "ucam2.apk", app.getPackageName(), 2);
		UpdateServer.start(app, server);
		startService();
		// Nothing is downloaded at 4900 ms; 100 ms more crosses the 5 s mark, when the forced
		// update is fetched.
		ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
		assertEquals(0, new File(MainUtils.getUpdatePath(app)).list().length);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		BackgroundHost.joinServiceThreads();

		assertArrayEquals(new String[] {"ucam2.apk"}, list(MainUtils.getUpdatePath(app)));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AppUpdateActivity.class.getName(), intent.getComponent().getClassName());
		// A forced newer update opens AppUpdateActivity with no toast; the unforced case below
		// shows a toast only.
		assertNull(ShadowToast.getTextOfLatestToast());
		Activity screen = Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();
		((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
	}

	@Test
	public void updateCheckKeepsNewestApkAndPromptsOnlyForNewer() throws Exception {
		UpdateServer.start(app, server);
		DeviceService service = startService();
		File updates = new File(MainUtils.getUpdatePath(app));
		// The newest .apk by version code wins over the server's; the others, another package's too, go.
		updateJson(2, "ucam2.apk", false);
		apk(server, "ucam2.apk", app.getPackageName(), 2);
		apk(updates, "old.apk", app.getPackageName(), 1);
		apk(updates, "big.apk", app.getPackageName(), 3);
		apk(updates, "other.apk", "com.example.other", 5);
		write(new File(updates, "notes.txt"), "kept");
		run(service, true);
		assertArrayEquals(new String[] {"big.apk", "notes.txt"}, list(updates.getPath()));
		assertEquals(app.getString(R.string.app_has_update), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Not newer than the installed version 1: nothing, forced or not.
		ShadowToast.reset();
		new File(updates, "big.apk").delete();
		updateJson(1, "ucam1.apk", true);
		apk(server, "ucam1.apk", app.getPackageName(), 1);
		run(service, true);
		// With big.apk gone, the server's version 1 file is downloaded but, not being newer than
		// the installed build, brings no toast or screen.
		assertArrayEquals(new String[] {"notes.txt", "ucam1.apk"}, list(updates.getPath()));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// The named .apk is missing on the server: no update, no partial file.
		updateJson(5, "missing.apk", true);
		run(service, true);
		// Same list as before: the failed check leaves the earlier ucam1.apk in place.
		assertArrayEquals(new String[] {"notes.txt", "ucam1.apk"}, list(updates.getPath()));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firmwareCheckDownloadsNewerBinForStoredDevice() throws Exception {
		byte[] bin = "GP firmware 1.2".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(server, "fw.bin").toPath(), bin);
		// The url names loopback port 8080, so the download only works while UpdateServer listens
		// there.
		gcamJson(new File(server, "update_gcam.json"), "GP1", "1.2", md5(bin), "http://127.0.0.1:8080/fw.bin");
		UpdateServer.start(app, server);
		// The stored camera is GP1 at 1.0, so GP1's 1.2 counts as newer.
		BackgroundHost.setGpCam(app, "GP1", "1.0");
		run(startService(), false);
		// The bin is named after its version inside gpcamver, and the fetched json is kept in the
		// cache beside that folder.
		assertArrayEquals(bin, Files.readAllBytes(new File(cache, "gpcamver/1.2").toPath()));
		assertTrue(new File(cache, "update_gcam.json").isFile());
	}

	@Test
	public void firmwareCheckRemovesBadOrStaleFilesAndDownloadsOnlyNewer() throws Exception {
		byte[] bin = "firmware 1.3".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(server, "fw.bin").toPath(), bin);
		String url = "http://127.0.0.1:8080/fw.bin";
		UpdateServer.start(app, server);
		BackgroundHost.setGpCam(app, "GP1", "1.0");
		DeviceService service = startService();
		File cacheJson = new File(cache, "update_gcam.json");

		// The downloaded bin fails the md5: bin and json removed.
		gcamJson(new File(server, "update_gcam.json"), "GP1", "1.3", md5(new byte[1]), url);
		// The json's md5 is of a single zero byte, not of fw.bin, so the download is rejected.
		run(service, false);
		// gpcamver stays as an empty folder; list would throw if it were gone.
		assertEquals(0, list(cache + "/gpcamver").length);
		assertFalse(cacheJson.exists());

		// A cached 1.2 whose bin is bad is removed, the server's 1.3 fetched.
		gcamJson(new File(server, "update_gcam.json"), "GP1", "1.3", md5(bin), url);
		// The cached json names 1.2 with fw.bin's md5 while the cached file holds "broken", so its
		// check fails.
		gcamJson(cacheJson, "GP1", "1.2", md5(bin), url);
		write(new File(cache, "gpcamver/1.2"), "broken");
		run(service, false);
		assertArrayEquals(new String[] {"1.3"}, list(cache + "/gpcamver"));

		// A cached newer bin that checks out is kept without asking the server.
		gcamJson(new File(server, "update_gcam.json"), "GP1", "1.4", md5(bin), url);
		run(service, false);
		assertArrayEquals(new String[] {"1.3"}, list(cache + "/gpcamver"));
		// The cached json still names 1.3, so the server's 1.4 json did not replace it.
		assertTrue(new String(Files.readAllBytes(cacheJson.toPath()), StandardCharsets.UTF_8).contains("\"1.3\""));

		// Another device's firmware, or one not newer than the stored version, is not downloaded.
		new File(cache, "gpcamver/1.3").delete();
		gcamJson(new File(server, "update_gcam.json"), "GP2", "1.4", md5(bin), url);
		// GP2 differs from the stored GP1, so 1.4 is not fetched though newer.
		run(service, false);
		// Version parts compare as numbers: 1.10 is newer than 1.9, so the server's 1.9 is
		// skipped.
		BackgroundHost.setGpCam(app, "GP1", "1.10");
		gcamJson(new File(server, "update_gcam.json"), "GP1", "1.9", md5(bin), url);
		run(service, false);
		assertEquals(0, list(cache + "/gpcamver").length);
		assertTrue(cacheJson.isFile());

		// The rules the check rests on.
		assertTrue(GPFWUpgradeActivity.checkNewVersion("1.9", "1.10"));
		// A trailing .0 does not count as newer, and a V prefix on both sides still compares.
		assertFalse(GPFWUpgradeActivity.checkNewVersion("1.2", "1.2.0"));
		assertTrue(GPFWUpgradeActivity.checkNewVersion("V1.2", "V1.3"));
		// Null both for a missing file and for json holding only deviceid.
		assertNull(GPFWUpgradeActivity.getBinInfo(cache + "/none.json"));
		write(cacheJson, "{\"deviceid\":\"GP1\"}");
		assertNull(GPFWUpgradeActivity.getBinInfo(cacheJson.getPath()));
	}

	@Test
	public void phoneLocationSentToConnectedCameraEveryTwoSeconds() throws Exception {
		// Status 2 with mode 0, as left by tearDown, is what these tests treat as a camera
		// accepting GPS.
		CamWrapper.m_nStatus = 2;
		startService();
		BackgroundHost.setLocation(app, 48.8566, 2.3522);
		// One sentence after 2 s, with latitude and longitude printed to six decimals, 48.8566 as
		// 48.856600.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, CamWrapper.m_SentGps.size());
		assertTrue(CamWrapper.m_SentGps.get(0).startsWith("$GPS,48.856600,2.352200,"));
		// A second one 2 s later: the send repeats every 2 s.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(2, CamWrapper.m_SentGps.size());
	}

	@Test
	public void gpsOnlyInMode0AndNetStopsWithService() throws Exception {
		DeviceService service = startService();
		BackgroundHost.setLocation(app, 10.5, 20.25);
		// Two seconds with the default status send nothing; then status 2 with mode 1 sends
		// nothing either.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		CamWrapper.m_nStatus = 2;
		CamWrapper.m_nModeStatus = 1;
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(0, CamWrapper.m_SentGps.size());

		Intent wifi = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(1, shadowOf(app).getReceiversForIntent(wifi).size());
		// The datagram server answers with the location set above, in the same six-decimal form.
		assertTrue(askGps().startsWith("$GPS,10.500000,20.250000,"));

		// onDestroy is called directly; mode 0 with status 2 would allow sending, so an empty list
		// after 4 s shows the timer stopped.
		service.onDestroy();
		CamWrapper.m_nModeStatus = 0;
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(0, CamWrapper.m_SentGps.size());
		assertEquals(0, shadowOf(app).getReceiversForIntent(wifi).size());
		// The connectivity receiver, the location updates and the datagram server all end with the
		// service.
		assertEquals(0, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
		assertFalse(askGps().startsWith("$GPS,10.500000,20.250000,"));
	}

	/** What the datagram server on 8600 answers, "" when nothing does. */
	private static String askGps() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			// After 1 s receive throws SocketTimeoutException, returned as "", which lacks the GPS
			// prefix.
			socket.setSoTimeout(1000);
			socket.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), 8600));
			DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
			// Only getLength bytes are decoded, as the 1024-byte buffer is larger than the reply.
			socket.receive(answer);
			return new String(answer.getData(), 0, answer.getLength());
		} catch (SocketTimeoutException e) {
			return "";
		}
	}
}
