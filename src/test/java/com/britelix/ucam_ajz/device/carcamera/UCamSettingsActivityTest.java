/*
 * Drives the settings screen and its choice screen under Robolectric, with and without a mounted
 * camera. Each check looks at the command string sent to ShadowUCamDevice, the value kept in
 * UCamPreference and the text shown on the settings row. A choice runs as a second activity built
 * from the intent the settings row started. The settings activity is paused around it and resumed
 * after, so the row text is read after the return. Without a connection or an SD card, actions
 * only toast and leave the stored values as they were.
 */
package com.britelix.ucam_ajz.device.carcamera;

import static com.britelix.ucam_ajz.device.carcamera.CarCard.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.host.ShadowUCamDevice;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The car camera's settings. */
@RunWith(RobolectricTestRunner.class)
public class UCamSettingsActivityTest {
	@Rule
	public CarCard card = new CarCard();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A separate UCamPreference on the same application reads what the activity stored.
	 */
	private final UCamPreference preference = new UCamPreference(app);
	private final List<String> commands = ShadowUCamDevice.commands;
	private ActivityController<UCamSettingsActivity> controller;
	private UCamSettingsActivity settings;

	private void open() throws Exception {
		controller = Robolectric.buildActivity(UCamSettingsActivity.class).setup();
		settings = controller.get();
		idle(100);
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private String last() {
		return commands.get(commands.size() - 1);
	}

	/** Opens the choice screen from a settings row, taps a row and comes back. */
	private void choose(int row, int pick) throws Exception {
		settings.findViewById(row).performClick();
		// The started intent is captured before the pause, then used to build the choice screen,
		// because Robolectric does not launch it by itself.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		// The settings screen is paused before the choice screen and resumed after it, as in a
		// real switch between them.
		controller.pause();
		ActivityController<UCamSettingsChoiceActivity> choice = Robolectric.buildActivity(UCamSettingsChoiceActivity.class, intent).setup();
		idle(100);
		((ListView) choice.get().findViewById(R.id.message_list)).getChildAt(pick).performClick();
		choice.pause().stop().destroy();
		controller.resume();
		idle(100);
	}

	@Test
	public void choicesAreSentStoredAndShownOnReturn() throws Exception {
		CarCard.mount(card.make("version=UCAM-1.0.3\nsd=32", "front/MOVI0001.avi"));
		open();
		// Opening settings stops the camera's recording.
		assertFalse(UCamDevice.get().isRecord());
		assertEquals("UCAM-1.0.3", text(R.id.firmwareversion_ctrl));
		settings.findViewById(R.id.switch_videosound).performClick();
		// One tap on the sound switch sends "13 0" and stores 0.
		assertEquals("13 0", last());
		assertEquals(0, preference.getRecordAudioStatus());

		choose(R.id.record_ctrl_ll, 0);
		// Row 0 of the record-time choice sends 1 and stores 0, and the settings row then reads "1
		// min".
		assertTrue(commands.contains("12 1"));
		assertEquals(0, preference.getRecordTimeLevel());
		assertEquals("1 min", text(R.id.record_ctrl));
		choose(R.id.rotate_ctrl_ll, 1);
		assertTrue(commands.contains("37 1"));
		assertEquals("On", text(R.id.rotate_ctrl));
		choose(R.id.collision_ctrl_ll, 0);
		assertTrue(commands.contains("26 0"));
		assertEquals(0, preference.getSensorLevle());
		assertEquals("Off", text(R.id.collision_ctrl));
	}

	@Test
	public void formatSdClearsTheCardAndThumbnailsUnderALoadingDialog() throws Exception {
		File sd = card.make("sd=32", "front/MOVI0001.avi", "rear/PICT0001.jpg");
		CarCard.mount(sd);
		open();
		File thumb = new File(MainUtils.getDataPath(app), "thumb/thumb0_1.jpgs");
		Files.write(thumb.toPath(), CarCard.frame("t"));
		ImageMemoryCache.get().addBitmapToMemory(thumb.getPath(), Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565));

		settings.findViewById(R.id.formatsd_ctrl_ll).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.dialog_bt2).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotSame(confirm, loading);
		assertTrue(loading.isShowing());
		assertEquals(settings.getString(R.string.prompt_loading), ((TextView) loading.findViewById(R.id.dialog_msg)).getText().toString());
		assertTrue(commands.contains("17 0"));
		// Formatting empties both camera folders while the loading dialog is still up.
		assertEquals(0, new File(sd, "front").list().length + new File(sd, "rear").list().length);
		assertFalse(thumb.exists());
		assertNull(ImageMemoryCache.get().getBitmapFromMemory(thumb.getPath()));
		// The loading dialog stays up through the format and closes only after up to 6000 ms of
		// idling.
		idle(6000);
		assertFalse(loading.isShowing());
	}

	@Test
	public void notConnectedNoSdAndTheLastRecordTimeRow() throws Exception {
		open();
		settings.findViewById(R.id.switch_videosound).performClick();
		assertEquals(settings.getString(R.string.ucam_device_notconnect), ShadowToast.getTextOfLatestToast());
		// The stored values keep their value of 1 when the camera is not connected, so a refused
		// action leaves them unchanged.
		assertEquals(1, preference.getRecordAudioStatus());
		ShadowToast.reset();
		choose(R.id.record_ctrl_ll, 0);
		assertEquals(settings.getString(R.string.ucam_device_notconnect), ShadowToast.getTextOfLatestToast());
		assertEquals(1, preference.getRecordTimeLevel());
		ShadowToast.reset();
		settings.findViewById(R.id.formatsd_ctrl_ll).performClick();
		assertEquals(settings.getString(R.string.ucam_device_notconnect), ShadowToast.getTextOfLatestToast());
		// Not-connected formatting shows no confirm dialog at all.
		assertNull(ShadowDialog.getLatestDialog());

		// a camera without SD card
		CarCard.mount(card.make("sd=32"));
		// The camera is mounted while settings is already open, and format then reports no SD card
		// instead.
		settings.findViewById(R.id.formatsd_ctrl_ll).performClick();
		assertEquals(settings.getString(R.string.ucam_file_nosd), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// the last row is stored as the row and sent as row + 1
		choose(R.id.record_ctrl_ll, 2);
		assertEquals("12 3", last());
		assertEquals(2, preference.getRecordTimeLevel());
		assertEquals("5 min", text(R.id.record_ctrl));
	}
}
