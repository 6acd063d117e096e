/*
 * Drives DeviceService's car camera session with broadcasts: mounting a card starts it and sends
 * commands in a set order, a failed start retries, detaching the attached USB device ends it and
 * clears thumbnails, screen-on restarts it, and clock changes resend the time unless the version
 * starts with BTY. CarCard's idle steps the looper 10 ms at a time, and its rule resets the
 * recorded commands around each test.
 */
package com.britelix.ucam_ajz.device;

import static com.britelix.ucam_ajz.device.carcamera.CarCard.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.host.PhoneHost;
import com.britelix.host.ShadowUCamDevice;
import com.britelix.ucam_ajz.device.carcamera.CarCard;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeviceService runs the car camera's session. */
@RunWith(RobolectricTestRunner.class)
public class UCamSessionTest {
	@Rule
	public CarCard tmp = new CarCard();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Unlike CarCard.mount this does not idle, so each test steps through the start timing itself.
	 */
	private void mount(File card) throws Exception {
		PhoneHost.startServices(app);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
	}

	private Intent usb(String action, String name) {
		UsbDevice device = new UsbDevice.Builder(name, 1, 2, 0, 0, 0, "m", "p", "1", new UsbConfiguration[0], "s", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
			public String getSerial(String packageName) {
				return "s";
			}
		});
		return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device);
	}

	@Test
	public void mountStartsSessionAndSendsTheSettingsInOrder() throws Exception {
		UCamPreference preference = new UCamPreference(app);
		preference.setRecordTimeLevel(2);
		preference.setRecordAudioStatus(0);
		preference.setSensorLevle(1);
		mount(tmp.make("version=UC1", "front/MOVI0001.avi"));
		// The start lands between 490 and 510 ms after mount.
		idle(490);
		assertFalse(UCamDevice.get().isStartedUcam());
		idle(20);
		assertTrue(UCamDevice.get().isStartedUcam());
		idle(120);
		// the clock goes out with the phone's time
		String clock = ShadowUCamDevice.commands.get(2);
		assertTrue(clock, Math.abs(Long.parseLong(clock.substring(5)) - System.currentTimeMillis() / 1000) < 5);
		assertEquals(Arrays.asList("0 0", "29 0", clock), ShadowUCamDevice.commands);
		idle(1000);
		// A second later five more commands follow in exactly this order, and the session is
		// recording.
		assertEquals(Arrays.asList("0 0", "29 0", clock, "12 3", "13 0", "26 1", "1 0", "50 0"), ShadowUCamDevice.commands);
		assertTrue(UCamDevice.get().isRecord());
		idle(3400);
		// Within the next 3.4 s, commands nine to eleven are all "53 0".
		assertEquals(Arrays.asList("53 0", "53 0", "53 0"), ShadowUCamDevice.commands.subList(8, 11));
	}

	@Test
	public void failedStartRetriesIn30Seconds() throws Exception {
		File card = tmp.make("version=UC1", "front/MOVI0001.avi");
		File away = new File(card.getPath() + "-away");
		mount(card);
		idle(100);
		// the card is gone when the start runs
		card.renameTo(away);
		idle(500);
		assertFalse(UCamDevice.get().isStartedUcam());
		away.renameTo(card);
		// Restored, yet not started by 29.6 s after mount, then started by 30.6 s: the retry waits
		// about 30 s from the failure.
		idle(29000);
		assertFalse(UCamDevice.get().isStartedUcam());
		idle(1000);
		assertTrue(UCamDevice.get().isStartedUcam());
	}

	@Test
	public void detachOfTheSameDeviceEndsTheSessionWhichClearsThumbnailsAndRestarts() throws Exception {
		PhoneHost.startServices(app);
		app.sendBroadcast(usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, "/dev/bus/usb/001/002"));
		mount(tmp.make("version=UC1", "front/MOVI0001.avi"));
		idle(5000);
		File thumb = new File(MainUtils.getDataPath(app), "thumb/thumb0_1.jpgs");
		Files.write(thumb.toPath(), CarCard.frame("t"));
		ImageMemoryCache.get().addBitmapToMemory(thumb.getPath(), Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565));

		// Device 003 is not the attached 002, so this detach leaves the session running.
		app.sendBroadcast(usb(UsbManager.ACTION_USB_DEVICE_DETACHED, "/dev/bus/usb/001/003"));
		idle(100);
		assertTrue(UCamDevice.get().isStartedUcam());
		app.sendBroadcast(usb(UsbManager.ACTION_USB_DEVICE_DETACHED, "/dev/bus/usb/001/002"));
		idle(100);
		assertFalse(UCamDevice.get().isStartedUcam());
		// Ending the session deletes the thumbnail file and evicts its bitmap from the memory
		// cache.
		assertFalse(thumb.exists());
		assertEquals(null, ImageMemoryCache.get().getBitmapFromMemory(thumb.getPath()));
		// The restart comes 5 s after detach: not yet at 4900 ms, done by 5100 ms.
		idle(4800);
		assertFalse(UCamDevice.get().isStartedUcam());
		idle(200);
		assertTrue(UCamDevice.get().isStartedUcam());

		// screen-on starts a stopped session at once
		UCamDevice.get().stopUcam();
		idle(100);
		// Screen-on starts the session within 20 ms, without the 5 s wait.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(20);
		assertTrue(UCamDevice.get().isStartedUcam());
	}

	@Test
	public void clockChangeResendsTheClockUnlessVersionStartsWithBTY() throws Exception {
		File card = tmp.make("version=BTY-2.0", "front/MOVI0001.avi");
		mount(card);
		idle(5000);
		ShadowUCamDevice.commands.clear();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		idle(200);
		assertTrue(ShadowUCamDevice.commands.isEmpty());

		Files.write(new File(card, "camera.txt").toPath(), "version=UC-2.0".getBytes());
		// The next start rereads camera.txt, so the version becomes UC-2.0.
		UCamDevice.get().stopUcam();
		idle(10000);
		assertEquals("UC-2.0", UCamDevice.get().getVersion());
		ShadowUCamDevice.commands.clear();
		app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		idle(200);
		assertEquals(1, ShadowUCamDevice.commands.size());
		String clock = ShadowUCamDevice.commands.get(0);
		// For other versions a timezone change sends one "19 0 " command carrying the current
		// seconds.
		assertTrue(clock, clock.startsWith("19 0 "));
		assertTrue(Math.abs(Long.parseLong(clock.substring(5)) - System.currentTimeMillis() / 1000) < 5);
	}
}
