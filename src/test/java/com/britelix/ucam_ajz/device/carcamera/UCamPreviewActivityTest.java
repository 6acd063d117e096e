/*
 * Drives the live preview screen under Robolectric with a card that CarCard mounts, or with none.
 * It checks status icons, button behaviour, saved photos and the commands recorded in
 * ShadowUCamDevice.commands. The card's first argument gives settings lines, and a front/ folder
 * stands for an inserted SD card. Tests that need a connection mount before open(); the
 * no-connection test mounts afterwards, so the open screen must pick up the change. Every click is
 * followed by idling, so posted work has run before the assertions.
 */
package com.britelix.ucam_ajz.device.carcamera;

import static com.britelix.ucam_ajz.device.carcamera.CarCard.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.host.ShadowUCamDevice;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The car camera's preview. */
@RunWith(RobolectricTestRunner.class)
public class UCamPreviewActivityTest {
	@Rule
	public CarCard card = new CarCard();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The controller is kept so the orientation test can push a configuration change into the
	 * running activity.
	 */
	private ActivityController<UCamPreviewActivity> controller;
	private UCamPreviewActivity preview;

	private void open() throws Exception {
		controller = Robolectric.buildActivity(UCamPreviewActivity.class).setup();
		preview = controller.get();
		// Idling after setup lets the first status poll and the UI updates it posts run before
		// assertions.
		idle(100);
	}

	private int visibility(int id) {
		return preview.findViewById(id).getVisibility();
	}

	/**
	 * Clicks are followed by idling, because the results of the button actions are posted and not
	 * applied within performClick.
	 */
	private void click(int id) throws Exception {
		preview.findViewById(id).performClick();
		idle(100);
	}

	@Test
	public void previewShowsTheCamerasStatus() throws Exception {
		CarCard.mount(card.make("sd=32\nbattery=12.4", "front/MOVI0001.avi", "front/LOCK0002.avi"));
		open();
		// The poll count is taken after open(), so only polls made during the next 2000 ms are
		// counted.
		int polls = Collections.frequency(ShadowUCamDevice.commands, "51 0");
		idle(2000);
		assertEquals(View.GONE, visibility(R.id.gpcam_connect_buttom));
		assertEquals(View.VISIBLE, visibility(R.id.gpcam_record_anim));
		assertEquals(View.VISIBLE, visibility(R.id.gpcam_lock));
		ImageView sd = (ImageView) preview.findViewById(R.id.gpcam_sd_size);
		assertEquals(View.VISIBLE, sd.getVisibility());
		// The sd=32 setting is shown with the 32 GB icon, and the battery setting is shown in
		// volts.
		assertEquals(R.drawable.ic_sd_32, shadowOf(sd.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, visibility(R.id.gpcam_dy_ll));
		assertEquals("12.4V", ((TextView) preview.findViewById(R.id.gpcam_dy)).getText().toString());
		// Exactly two more "51 0" polls are expected within 2000 ms of idling.
		assertEquals(polls + 2, Collections.frequency(ShadowUCamDevice.commands, "51 0"));
	}

	@Test
	public void withoutConnectionOrSdTheButtonsOnlyToast() throws Exception {
		open();
		assertEquals(View.VISIBLE, visibility(R.id.gpcam_connect_buttom));
		for (int id : new int[] {R.id.gpcam_takepicture_ll, R.id.gpcam_takevideo_ll, R.id.gpcam_file_enter_ll, R.id.gpcam_switch_ll}) {
			ShadowToast.reset();
			click(id);
			assertEquals(preview.getString(R.string.ucam_device_notconnect), ShadowToast.getTextOfLatestToast());
		}
		// a camera without SD card (no front/ folder) and without battery reading
		CarCard.mount(card.make("sd=32"));
		// The mount is seen without reopening, so the open screen follows connection changes by
		// itself.
		assertEquals(View.GONE, visibility(R.id.gpcam_connect_buttom));
		assertEquals(View.GONE, visibility(R.id.gpcam_sd_size));
		assertEquals(View.GONE, visibility(R.id.gpcam_record_anim));
		assertEquals(View.GONE, visibility(R.id.gpcam_dy_ll));
		// The switch button is left out here, so only these three are held to the no-SD toast.
		for (int id : new int[] {R.id.gpcam_takepicture_ll, R.id.gpcam_takevideo_ll, R.id.gpcam_file_enter_ll}) {
			ShadowToast.reset();
			click(id);
			assertEquals(preview.getString(R.string.ucam_file_nosd), ShadowToast.getTextOfLatestToast());
		}
		// Neither button may start recording, save a file or start the file list while no SD card
		// is present.
		assertFalse(UCamDevice.get().isRecord());
		assertEquals(0, new File(MainUtils.getMediaDataPath(app)).list().length);
		assertEquals(null, shadowOf(preview).getNextStartedActivity());
	}

	@Test
	public void takePhotoSavesTheCamerasJpeg() throws Exception {
		File sd = card.make("sd=32", "front/MOVI0001.avi", "front/MOVI0002.avi");
		// MOVI0002 is dated a minute back, so MOVI0001 is the newest video.
		new File(sd, "front/MOVI0002.avi").setLastModified(System.currentTimeMillis() - 60000);
		CarCard.mount(sd);
		open();
		click(R.id.gpcam_takepicture_ll);
		File[] saved = new File(MainUtils.getMediaDataPath(app)).listFiles();
		assertEquals(1, saved.length);
		// the live picture: the last frame of the newest video
		assertArrayEquals(CarCard.frame("front/MOVI0001.avi 1"), Files.readAllBytes(saved[0].toPath()));
		assertTrue(ShadowUCamDevice.commands.contains("3 0"));
		assertEquals(preview.getString(R.string.ucam_saveto_photo), ShadowToast.getTextOfLatestToast());
		// The saved photo is announced to the media scanner with the file's own Uri.
		Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
	}

	@Test
	public void recordButtonTogglesRecording() throws Exception {
		CarCard.mount(card.make("sd=32", "front/MOVI0001.avi"));
		open();
		// With a card and a video present, the camera is already recording when the preview opens,
		// so the first click stops it.
		assertTrue(UCamDevice.get().isRecord());
		click(R.id.gpcam_takevideo_ll);
		assertEquals(preview.getString(R.string.ucam_device_stoprecord), ShadowToast.getTextOfLatestToast());
		assertFalse(UCamDevice.get().isRecord());
		assertEquals(View.GONE, visibility(R.id.gpcam_record_anim));
		click(R.id.gpcam_takevideo_ll);
		assertEquals(preview.getString(R.string.ucam_device_startrecord), ShadowToast.getTextOfLatestToast());
		assertTrue(UCamDevice.get().isRecord());
		assertEquals(View.VISIBLE, visibility(R.id.gpcam_record_anim));
	}

	@Test
	public void switchCameraOrientationButtonsAndAdasHint() throws Exception {
		CarCard.mount(card.make("sd=32", "front/MOVI0001.avi", "rear/MOVI0001.avi"));
		open();
		click(R.id.gpcam_switch_ll);
		// The first switch sends "34 1" and moves to the rear camera. The second switch returns to
		// the front camera.
		assertEquals("34 1", ShadowUCamDevice.commands.get(ShadowUCamDevice.commands.size() - 1));
		assertFalse(UCamDevice.get().isFrontCamera());
		click(R.id.gpcam_switch_ll);
		assertTrue(UCamDevice.get().isFrontCamera());

		click(R.id.gpcam_view_land);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, preview.getRequestedOrientation());
		Configuration land = new Configuration(preview.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Requesting an orientation does not change the layout by itself in the test. The
		// configuration change is what makes the landscape control bar show and the title bar
		// hide.
		controller.configurationChange(land);
		assertEquals(View.VISIBLE, visibility(R.id.gpcam_ctrl_bar_land));
		assertEquals(View.GONE, visibility(R.id.gpcam_title_bar));
		click(R.id.gpcam_view_porait);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, preview.getRequestedOrientation());

		click(R.id.adas_just_ok);
		assertEquals(View.GONE, visibility(R.id.adas_just));
	}
}
