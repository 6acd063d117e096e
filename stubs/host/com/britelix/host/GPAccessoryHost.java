/*
 * Stand-in for the phone's side of the GP USB camera: plugs the accessory ("Tortenia",
 * "LookInside1.") in with its card folder behind it (ShadowGPStreamAgent) and opens the screen
 * the attach opens, answers the app's permission request as the system does after the user's
 * yes (grants it, then sends the app's PendingIntent with the accessory and the grant), and
 * unplugs it. A shadow of UsbManager on top of Robolectric's ShadowUsbManager.
 * The phone's microphone gives silence at a real one's pace (44.1 kHz, 16 bit, mono).
 */
package com.britelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class GPAccessoryHost extends ShadowUsbManager {
	public static final UsbAccessory CAMERA = new UsbAccessory("Tortenia", "LookInside1.", "GP USB camera", "1.0", null, "GP0001");

	/** Plugs the camera in with the card folder and opens the screen the attach opens. */
	public static Activity attach(Application app, File card) throws Exception {
		plug(app, card);
		Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setPackage(app.getPackageName())
				.putExtra(UsbManager.EXTRA_ACCESSORY, CAMERA);
		ActivityInfo screen = app.getPackageManager().resolveActivity(attach, 0).activityInfo;
		return Robolectric.buildActivity(Class.forName(screen.name).asSubclass(Activity.class), attach.setClassName(app, screen.name)).setup().get();
	}

	/** Plugs the camera in with the card folder. */
	public static void plug(Application app, File card) {
		ShadowGPStreamAgent.card = card;
		shadowOf(app.getSystemService(UsbManager.class)).setAttachedUsbAccessory(CAMERA);
		ShadowGPStreamAgent.link(true);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / 88200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** Unplugs the camera. */
	public static void detach(Application app) {
		shadowOf(app.getSystemService(UsbManager.class)).setAttachedUsbAccessory(null);
		ShadowGPStreamAgent.link(false);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, CAMERA));
	}

	@Implementation
	protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
		grantPermission(accessory);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
}
