/*
 * Drives the USB accessory camera's preview under Robolectric with GpCard, GPAccessoryHost and the
 * ShadowGPStreamAgent stream. The tests cover connecting, retrying after a detach, status icons,
 * snapshots and recording. Camera state changes arrive on other threads, so assertions wait with
 * until() instead of checking once. ShadowGPStreamAgent.sync() is called before reading the
 * commands or files that a request produces. Taking the SD card out is acted out by renaming the
 * camera's folder, which the stream then reports as having no card.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

import static com.britelix.ucam_ajz.device.gpusbcam.GpCard.idle;
import static com.britelix.ucam_ajz.device.gpusbcam.GpCard.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britelix.host.GPAccessoryHost;
import com.britelix.host.ShadowGPStreamAgent;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.MainUtils;
import com.tortenia.gpstreamlib.GPStreamAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GPUCamPreviewActivityTest {
	@Rule
	public GpCard card = new GpCard();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the newest toast's text, or null after ShadowToast.reset() when nothing has been
	 * shown since.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static int image(GPUCamPreviewActivity preview, int id) {
		return shadowOf(((ImageView) preview.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private File[] media(String suffix) {
		// Lists the files in the media folder with the given suffix, sorted so results compare the
		// same in each run. An empty suffix lists all files.
		File[] files = new File(MainUtils.getMediaDataPath(app)).listFiles((d, name) -> name.endsWith(suffix));
		Arrays.sort(files);
		return files;
	}

	@Test
	public void connectAsksPermissionStartsCameraAndRetriesAfterDetach() throws Exception {
		File dir = card.make("MOVI0001.avi 2024-05-01 10:00:10 12");
		GPUCamPreviewActivity preview = GpCard.connect(dir);
		// Connecting must have granted USB permission and started the native stream, which reports
		// itself OK.
		assertTrue(app.getSystemService(UsbManager.class).hasPermission(GPAccessoryHost.CAMERA));
		assertTrue(GPStreamAgent.naIsRunning());
		assertTrue(GPStreamAgent.getInstance().isOK());
		// the camera's clock was set when it became ready
		ShadowGPStreamAgent.sync();
		assertTrue(ShadowGPStreamAgent.commands.stream().anyMatch(c -> c.startsWith("cmd:02;par:00;data:")));

		GPAccessoryHost.detach(app);
		// The detach toast is expected first and then the not-connected toast, so both waits are
		// in this order.
		until(() -> app.getString(R.string.device_detached).equals(toast()));
		until(() -> app.getString(R.string.device_no_connected).equals(toast()));
		assertEquals(View.VISIBLE, preview.findViewById(R.id.gpcam_connect_buttom).getVisibility());
		assertFalse(GPStreamAgent.naIsRunning());

		// the retry loop finds the camera again
		GPAccessoryHost.plug(app, dir);
		until(() -> preview.findViewById(R.id.gpcam_connect_buttom).getVisibility() == View.GONE);
		assertTrue(GPStreamAgent.getInstance().isOK());

		// the screen is kept bright only while it is shown
		Instrumentation phone = ReflectionHelpers.getField(preview, "mInstrumentation");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		phone.callActivityOnPause(preview);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		phone.callActivityOnResume(preview);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void withoutCameraEachActionSaysNotConnected() throws Exception {
		GPUCamPreviewActivity preview = Robolectric.buildActivity(GPUCamPreviewActivity.class).setup().get();
		idle(100);
		// Opening with no camera toasts not-connected before any button is tapped.
		assertEquals(app.getString(R.string.device_no_connected), toast());
		for (int id : new int[] {R.id.gpcam_takepicture_ll, R.id.gpcam_takevideo_ll, R.id.gpcam_file_enter_ll, R.id.gpcam_settings_ll}) {
			ShadowToast.reset();
			preview.findViewById(id).performClick();
			assertEquals(app.getString(R.string.device_no_connected), toast());
		}
		assertEquals(0, media("").length);
		// No screen is started, and no media file is written.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void statusIconsFollowTheCamerasSettings() throws Exception {
		File dir = card.make("MOVI0001.avi 2024-05-01 10:00:10 12");
		GPUCamPreviewActivity preview = GpCard.connect(dir);
		// the preview starts the camera's recording; a card of a few bytes is an 8 GB card
		until(() -> preview.findViewById(R.id.gpcam_record_anim).getVisibility() == View.VISIBLE);
		// While recording, the video button uses its active icon, and the lock icon stays hidden
		// until the camera reports a lock.
		assertEquals(R.drawable.ic_device_takevideo1, image(preview, R.id.gpcam_takevideo));
		assertEquals(View.VISIBLE, preview.findViewById(R.id.gpcam_sd_size).getVisibility());
		assertEquals(R.drawable.ic_sd_8, image(preview, R.id.gpcam_sd_size));
		assertEquals(View.GONE, preview.findViewById(R.id.gpcam_lock).getVisibility());

		GPStreamAgent.getInstance().naSendLock();
		until(() -> preview.findViewById(R.id.gpcam_lock).getVisibility() == View.VISIBLE);

		// the SD card taken out: no size, and no recording without a card
		assertTrue(dir.renameTo(new File(dir.getPath() + "-out")));
		until(() -> preview.findViewById(R.id.gpcam_sd_size).getVisibility() == View.GONE);
		until(() -> preview.findViewById(R.id.gpcam_record_anim).getVisibility() == View.GONE);
		// Once the card is gone, the video button returns to its idle icon.
		assertEquals(R.drawable.ic_device_takevideo, image(preview, R.id.gpcam_takevideo));
	}

	@Test
	public void snapshotSavesTheFrameAndTheCameraShootsWhenItHasACard() throws Exception {
		File dir = card.make("MOVI0001.avi 2024-05-01 10:00:10 12");
		GPUCamPreviewActivity preview = GpCard.connect(dir);
		// Both the SD state and at least one frame must have arrived before the shot, so the phone
		// has a frame to save and the camera a card to write.
		until(() -> GPStreamAgent.m_bHasSD && GPStreamAgent.getInstance().GetFrameCount() > 0);
		preview.findViewById(R.id.gpcam_takepicture_ll).performClick();
		ShadowGPStreamAgent.sync();
		File[] shots = media(".jpg");
		assertEquals(1, shots.length);
		byte[] frame = Files.readAllBytes(shots[0].toPath());
		// The saved photo must equal one of the frames the stream produced from the camera's
		// video.
		assertTrue(ShadowGPStreamAgent.frames(new File(dir, "MOVI0001.avi")).stream().anyMatch(f -> Arrays.equals(f, frame)));
		File taken = new File(dir, "PICT0002.jpg");
		assertTrue(taken.exists());
		// The picture the camera wrote starts with the JPEG start-of-image bytes.
		assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(Files.readAllBytes(taken.toPath()), 2));

		// without a card only the phone keeps the picture
		File out = new File(dir.getPath() + "-out");
		assertTrue(dir.renameTo(out));
		until(() -> !GPStreamAgent.m_bHasSD);
		preview.findViewById(R.id.gpcam_takepicture_land).performClick();
		ShadowGPStreamAgent.sync();
		assertEquals(2, media(".jpg").length);
		// The camera command appears only once, from the first shot. The card-less second shot
		// saves only on the phone, and the renamed folder still holds its two files.
		assertEquals(1, Collections.frequency(ShadowGPStreamAgent.commands, "cmd:04;par:00;"));
		assertEquals(2, out.list().length);
	}

	@Test
	public void recordingKeepsAClipPastAHundredFramesElseDeletesIt() throws Exception {
		GPUCamPreviewActivity preview = GpCard.connect(card.make("MOVI0001.avi 2024-05-01 10:00:10 12"));
		TextView timer = preview.findViewById(R.id.gpcam_record);
		ProgressBar saving = preview.findViewById(R.id.gpcam_save_progressBar);
		preview.findViewById(R.id.gpcam_takevideo_ll).performClick();
		until(() -> timer.getVisibility() == View.VISIBLE);
		assertTrue(preview.findViewById(R.id.gpcam_takevideo).isSelected());
		idle(5500);
		// After about 5.5 s, the timer text reads the recording label followed by a time under ten
		// seconds.
		assertTrue(timer.getText().toString().startsWith(app.getString(R.string.ucam_recording) + ": 00:0"));
		preview.findViewById(R.id.gpcam_takevideo_ll).performClick();
		until(() -> app.getString(R.string.ucam_saveto_photo).equals(toast()));
		assertEquals(View.GONE, timer.getVisibility());
		until(() -> !preview.isRecord());
		assertEquals(View.GONE, saving.getVisibility());
		// The save progress maximum is the clip's frame count. The clip written must hold exactly
		// that many frames and more than 100.
		assertTrue(saving.getMax() > 100);
		File[] clips = media(".mp4");
		assertEquals(1, clips.length);
		assertTrue(clips[0].getName().startsWith("fast"));
		// the clip holds the stream's frames
		assertEquals(saving.getMax(), ShadowGPStreamAgent.frames(clips[0]).size());

		// a short clip is dropped; the timer stops a clip at 16 s by itself
		ShadowToast.reset();
		preview.findViewById(R.id.gpcam_takevideo_land).performClick();
		until(() -> timer.getVisibility() == View.VISIBLE);
		// Seventeen one-second steps pass the 16-second limit, so the timer stops the clip without
		// a second tap.
		for (int s = 0; s < 17; s++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertEquals(View.GONE, timer.getVisibility());
		until(() -> !preview.isRecord());
		// The count stays at one and no save toast is shown, so the second clip was not kept.
		assertEquals(1, media(".mp4").length);
		assertEquals(null, toast());
		assertFalse(preview.findViewById(R.id.gpcam_takevideo).isSelected());
	}
}
