/*
 * Drives the camera's settings screen against a camera that GpCard connects, and checks both the
 * commands each control sends and the values the screen shows afterwards. settings() must run
 * before any test that needs a connected screen: it returns only once the camera's report and the
 * firmware text have arrived. Sent commands are read from ShadowGPStreamAgent.commands only after
 * sync(). After a pause and resume, each test waits until the screen shows the camera's values
 * again. The GpCard rule resets the agent's shadow state around every test, so commands from one
 * test never reach the next.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

import static com.britelix.ucam_ajz.device.gpusbcam.GpCard.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.britelix.host.ShadowGPStreamAgent;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.MainUtils;
import com.tortenia.gpstreamlib.GPStreamAgent;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GPUCamSettingsActivityTest {
	@Rule
	public GpCard card = new GpCard();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Any view id passed here must be a TextView, or the cast throws.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the settings from the connected preview, once they show the camera's report. */
	private ActivityController<GPUCamSettingsActivity> settings(File dir) throws Exception {
		// Being connected does not yet mean the camera has reported its card, so the test waits
		// for m_bHasSD before the settings button is clicked.
		GPUCamPreviewActivity preview = GpCard.connect(dir);
		until(() -> GPStreamAgent.m_bHasSD);
		preview.findViewById(R.id.gpcam_settings_ll).performClick();
		// Under Robolectric the preview only records the intent it starts, so the settings
		// activity is built from that intent and taken through create, start and resume by
		// setup().
		ActivityController<GPUCamSettingsActivity> c = Robolectric.buildActivity(GPUCamSettingsActivity.class, shadowOf(preview).getNextStartedActivity()).setup();
		// The firmware text is filled in asynchronously, so this text appearing marks the point
		// where the screen holds the camera's values.
		until(() -> "GPUCAM-1.0.2".equals(text(c.get(), R.id.firmwareversion_ctrl)));
		return c;
	}

	/** Opens a row's choice screen and taps a row. */
	private static GPUCamSettingsChoiceActivity choose(Activity settings, int row, int pick) {
		settings.findViewById(row).performClick();
		GPUCamSettingsChoiceActivity choice = Robolectric.buildActivity(GPUCamSettingsChoiceActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView list = choice.findViewById(R.id.message_list);
		// The click goes to the row view that the adapter builds, not through the ListView's item
		// click, so the row view must handle the click itself.
		list.getAdapter().getView(pick, null, list).performClick();
		return choice;
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog is taken, so a dialog opened after the intended one would get the
		// click instead.
		dialog.findViewById(R.id.dialog_bt2).performClick();
	}

	@Test
	public void switchesAndChoicesGoToTheCameraAndComeBackFromIt() throws Exception {
		ActivityController<GPUCamSettingsActivity> c = settings(card.make("MOVI0001.avi 2024-05-01 10:00:10 12"));
		GPUCamSettingsActivity s = c.get();
		// the camera's defaults; opening the settings stopped its recording
		assertTrue(((Switch) s.findViewById(R.id.switch_videosound)).isChecked());
		assertTrue(((Switch) s.findViewById(R.id.switch_timeshow)).isChecked());
		assertEquals(Arrays.asList("3 min", "High", "Off", "2 s", "10 min"), Arrays.asList(text(s, R.id.record_ctrl),
				text(s, R.id.collision_ctrl), text(s, R.id.rotate_ctrl), text(s, R.id.sslyfps_ctrl), text(s, R.id.sslygjsj_ctrl)));
		// Commands are only checked after sync().
		ShadowGPStreamAgent.sync();
		assertTrue(ShadowGPStreamAgent.commands.contains("cmd:06;par:00;"));

		s.findViewById(R.id.switch_videosound).performClick();
		s.findViewById(R.id.switch_timeshow).performClick();
		// Rows count from 0. The record list runs 1 min, 3 min and 5 min for rows 0 to 2, so row 2
		// is stored as level 2, sent as par:03 and shown as "5 min" after the resume.
		choose(s, R.id.record_ctrl_ll, 2);
		// the record time is stored as its row (the camera counts from 1)
		assertEquals(2, new GPUCamPreference(app).getRecordTimeLevel());
		choose(s, R.id.collision_ctrl_ll, 1);
		choose(s, R.id.rotate_ctrl_ll, 1);
		choose(s, R.id.sslyfps_ctrl_ll, 3);
		choose(s, R.id.sslygjsj_ctrl_ll, 0);
		ShadowGPStreamAgent.sync();
		// containsAll ignores order, so this check does not tie any command to a particular
		// control. It only requires that every expected command was sent.
		assertTrue(ShadowGPStreamAgent.commands.containsAll(Arrays.asList("cmd:13;par:00;", "cmd:22;par:00;",
				"cmd:14;par:03;", "cmd:24;par:01;", "cmd:23;par:01;", "cmd:25;par:03;", "cmd:26;par:00;")));

		// The values are read back asynchronously after the resume, so the test waits for the
		// record text before checking the rest.
		c.pause().resume();
		until(() -> "5 min".equals(text(s, R.id.record_ctrl)));
		assertFalse(((Switch) s.findViewById(R.id.switch_videosound)).isChecked());
		assertFalse(((Switch) s.findViewById(R.id.switch_timeshow)).isChecked());
		// The agent's static flags must follow the switches that were turned off.
		assertFalse(GPStreamAgent.m_bMic);
		assertEquals(0, GPStreamAgent.m_istamp);
		assertEquals(Arrays.asList("5 min", "Low", "On", "10 s", "Off"), Arrays.asList(text(s, R.id.record_ctrl),
				text(s, R.id.collision_ctrl), text(s, R.id.rotate_ctrl), text(s, R.id.sslyfps_ctrl), text(s, R.id.sslygjsj_ctrl)));
		// the choice screen shows the stored row again
		ListView list = choose(s, R.id.record_ctrl_ll, 2).findViewById(R.id.message_list);
		assertEquals(2, ((GPUCamSettingsChoiceActivity.ChoiceListAdapter) list.getAdapter()).getHighLightPosition());
	}

	@Test
	public void resetAndFormatGoThroughTheirDialogs() throws Exception {
		File dir = card.make("MOVI0001.avi 2024-05-01 10:00:10 12", "PICT0002.jpg 2024-05-01 10:01:00 1");
		ActivityController<GPUCamSettingsActivity> c = settings(dir);
		GPUCamSettingsActivity s = c.get();
		// Setting row 0 ("1 min") first lets the reset visibly move the value back to the default
		// "3 min".
		choose(s, R.id.record_ctrl_ll, 0);
		c.pause().resume();
		until(() -> "1 min".equals(text(s, R.id.record_ctrl)));

		s.findViewById(R.id.reset_ctrl_ll).performClick();
		confirm();
		until(() -> "3 min".equals(text(s, R.id.record_ctrl)));

		// A file under the data path's thumb folder must be removed by formatting the card.
		File thumb = new File(MainUtils.getDataPath(app), "thumb/t.jpg");
		assertTrue(thumb.createNewFile());
		s.findViewById(R.id.formatsd_ctrl_ll).performClick();
		confirm();
		// Right after the format is confirmed, the latest dialog is a new one that stays open
		// while the format runs.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowGPStreamAgent.sync();
		// Both files are gone from the card folder.
		assertEquals(0, dir.list().length);
		assertFalse(thumb.exists());
		// The camera's thread is given time to finish, then six seconds of main-looper time pass
		// at once. The format dialog must be closed by the end of that span.
		GpCard.idle(100);
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void withoutCameraOrCardTheSettingsRefuse() throws Exception {
		// Built without an intent and with no camera attached, so every control should refuse.
		GPUCamSettingsActivity s = Robolectric.buildActivity(GPUCamSettingsActivity.class).setup().get();
		String notConnected = app.getString(R.string.ucam_device_notconnect);
		for (int id : new int[] {R.id.switch_videosound, R.id.reset_ctrl_ll, R.id.formatsd_ctrl_ll}) {
			// The toast record is cleared before each click, so each check sees only that click's
			// toast.
			ShadowToast.reset();
			s.findViewById(id).performClick();
			assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		choose(s, R.id.record_ctrl_ll, 2);
		assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
		// The refused pick must leave the stored record level at its default of 1 and send
		// nothing.
		assertEquals(1, new GPUCamPreference(app).getRecordTimeLevel());
		assertTrue(ShadowGPStreamAgent.commands.isEmpty());

		// connected, but the card is out
		File dir = card.make("MOVI0001.avi 2024-05-01 10:00:10 12");
		GpCard.connect(dir);
		// Renaming the folder takes the card away from the connected camera. The wait ends when
		// the agent is OK but reports no SD.
		assertTrue(dir.renameTo(new File(dir.getPath() + "-out")));
		until(() -> GPStreamAgent.getInstance().isOK() && !GPStreamAgent.m_bHasSD);
		s.findViewById(R.id.formatsd_ctrl_ll).performClick();
		assertEquals(app.getString(R.string.ucam_file_nosd), ShadowToast.getTextOfLatestToast());
	}
}
