/*
 * Exercises the camera's file screen end to end: it lists the card on a timeline, makes thumbnails
 * and durations, plays video, and downloads, locks and deletes files. Each test builds a card with
 * the GpCard rule, connects it and goes through enter(), which opens the screen from the preview
 * and waits for its loading dialog to close. open() also waits until every row has a thumbnail.
 * The fields dir, screen and list hold the current test's card folder, activity and file list, so
 * item(), menu() and timeline() work only after they are set. Camera traffic is checked after
 * ShadowGPStreamAgent.sync(). Waits go through GpCard.until and idle, which advance the main
 * looper in step with wall-clock time.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

import static com.britelix.ucam_ajz.device.gpusbcam.GpCard.idle;
import static com.britelix.ucam_ajz.device.gpusbcam.GpCard.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.britelix.host.ShadowGPStreamAgent;
import com.britelix.ucam_ajz.R;
import com.britelix.ucam_ajz.TabPhotoActivity;
import com.britelix.utils.MainUtils;
import com.britelix.utils.UCamIniUtils;
import com.tortenia.gpstreamlib.GPStreamAgent;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GpUCamFileAndPlayActivityTest {
	@Rule
	public GpCard card = new GpCard();
	private final Application app = RuntimeEnvironment.getApplication();
	private File dir;
	private GpUCamFileAndPlayActivity screen;
	private ListView list;

	/** Connects, opens the file screen from the preview and waits for the list and its thumbnails. */
	private void open(String... files) throws Exception {
		dir = card.make(files);
		enter(GpCard.connect(dir), files.length);
		until(() -> {
			for (int i = 0; i < files.length; i++) {
				// A row still missing its thumbnail sends the wait round again. A card holding a
				// file that never gets a thumbnail must therefore use enter() instead, as the
				// timelapse test does.
				if (item(i).getThumPath() == null) {
					return false;
				}
			}
			return true;
		});
	}

	private void enter(GPUCamPreviewActivity preview, int count) throws Exception {
		until(() -> GPStreamAgent.m_bHasSD);
		preview.findViewById(R.id.gpcam_file_enter_ll).performClick();
		// The screen is built from the intent the preview started and is taken through create,
		// start and resume.
		screen = Robolectric.buildActivity(GpUCamFileAndPlayActivity.class, shadowOf(preview).getNextStartedActivity()).setup().get();
		list = screen.findViewById(R.id.file_listview);
		// The loading dialog shows the Getting_menu message while the list is fetched. The row
		// count is checked only after the dialog closes.
		assertEquals(app.getString(R.string.Getting_menu), text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_msg)));
		until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(count, list.getAdapter().getCount());
	}

	private GPUCamFileListItem item(int position) {
		// Adapter items are GPUCamFileListItem objects. While the list is being replaced an item
		// may be null, which the pause test checks for.
		return (GPUCamFileListItem) list.getAdapter().getItem(position);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Long-press menu of a row, as the list builds it, then the item with that title. */
	private void menu(int position, int title) {
		// createContextMenu hands the list's mContextMenuInfo to the screen's context-menu
		// handler. With no real long press, that field is set by reflection, using the position as
		// the row id too.
		ReflectionHelpers.setField(list, "mContextMenuInfo", new AdapterView.AdapterContextMenuInfo(list, position, position));
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Every item with a matching title is performed. If none matches, nothing happens and
			// no error is raised.
			if (item.getTitle().equals(app.getString(title))) {
				menu.performIdentifierAction(item.getItemId(), 0);
			}
		}
	}

	/** The timeline's rows: date, time and the group's size when shown. */
	private List<String> timeline() {
		ViewGroup layout = screen.findViewById(R.id.timeline_layout);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View row = layout.getChildAt(i);
			View num = row.findViewById(R.id.tv_action_num);
			// The date and time texts are joined with no separator added. The group count is
			// appended after a space only when its view is visible.
			rows.add(text(row.findViewById(R.id.tv_action_date)) + text(row.findViewById(R.id.tv_action_time))
					+ (num.getVisibility() == View.VISIBLE ? " " + text(num) : ""));
		}
		return rows;
	}

	private static void confirm() {
		// dialog_bt2 is the accepting button of the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_bt2).performClick();
	}

	@Test
	public void listsTheCardOnItsTimelineWithThumbnailsAndDurations() throws Exception {
		open("MOVI0001.avi 2024-05-01 10:00:00 12", "MOVI0002.avi 2024-05-01 10:05:00 12",
				"LOCK0003.avi 2024-05-01 11:00:00 25", "PICT0004.jpg 2024-05-01 11:02:00 1");
		// groups 8 minutes apart; the last item closes the open group under its own time
		assertEquals(Arrays.asList("2024-05-01 10:00:00 2", "2024-05-01 11:00:01 2", "2024-05-01 11:02:00"), timeline());

		// the lock flag rides in the seconds' low bit
		assertTrue(item(2).isProtected());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("LOCK0003.avi", text(row.findViewById(R.id.gpcam_item_name)));
		assertEquals("2024-05-01 11:00", text(row.findViewById(R.id.gpcam_item_datetime)));
		// The lock icon is the drawable resource set on row 2's icon.
		assertEquals(R.drawable.ic_thum_item_videolock, shadowOf(((ImageView) row.findViewById(R.id.gpcam_item_icon)).getDrawable()).getCreatedFromResId());

		// thumbnails: the first frame, dated as the file; durations kept in time.ini by file index
		File thumb = new File(item(2).getThumPath());
		// The thumbnail's name is built from the file name under the cache video path's Thumbnail
		// folder.
		assertEquals(new File(MainUtils.getCacheVideoPath(app), "Thumbnail/Thumbnail_LOCK0003.avi"), thumb);
		// The thumbnail's bytes must equal frame 0 of the card file.
		assertArrayEquals(ShadowGPStreamAgent.frames(new File(dir, "LOCK0003.avi")).get(0), Files.readAllBytes(thumb.toPath()));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item(2).mTime).getTime(), thumb.lastModified());
		// Durations in these tests fit ten frames a second with the remainder dropped: 12 frames
		// give 1 s, 25 give 2 s, 40 give 4 s, and a photo gives 0.
		assertEquals(2, item(2).mDuration);
		UCamIniUtils ini = new UCamIniUtils(MainUtils.getCacheVideoPath(app) + "time.ini");
		// Keys are the number in each file name: MOVI0001 → "1", LOCK0003 → "3", PICT0004 → "4".
		assertEquals("1", ini.get("duration", "1", null));
		assertEquals("2", ini.get("duration", "3", null));
		assertEquals("0", ini.get("duration", "4", null));
	}

	@Test
	public void timelapseGroupsSpanHalfHoursAFlagChangeSplitsThemAndBadThumbnailsAreDropped() throws Exception {
		dir = card.make("SSLY0001.avi 2024-05-01 10:00:00 12", "SSLY0002.avi 2024-05-01 10:20:00 12",
				"MOVI0003.avi 2024-05-01 10:21:00 12", "MOVI0004.avi 2024-05-01 10:25:00 0");
		enter(GpCard.connect(dir), 4);
		// SSLY0001 and SSLY0002 are 20 minutes apart yet share a group. MOVI0003, only a minute
		// later, starts a new group. MOVI0004, the last item, stands under its own time.
		assertEquals(Arrays.asList("2024-05-01 10:00:02 2", "2024-05-01 10:21:00 2", "2024-05-01 10:25:00"), timeline());
		assertTrue(item(0).isSsly());
		// a file without frames gets no thumbnail, nor does a reply whose path overruns its bytes
		until(() -> item(2).getThumPath() != null);
		// Outstanding thumbnail work is left to settle before the hand-made reply is fed straight
		// into CommandCallBack on the test thread.
		idle(1000);
		screen.CommandCallBack(0, 6, new byte[] {0}, null, 0, new byte[] {1, 3, 0, 9, 0, 0, 0, 50, 0, '/', 'x'}, 0);
		idle(100);
		// Neither the frameless file nor the bad reply may give row 3 a thumbnail.
		assertNull(item(3).getThumPath());
	}

	@Test
	public void aPauseAsTheListCompletesEndsTheWorkerAndTheScreenResumes() throws Exception {
		open("MOVI0001.avi 2024-05-01 10:00:00 12");
		// The adapter's worker thread is captured by reflection before the list is requested
		// again.
		Thread worker = ReflectionHelpers.getField(list.getAdapter(), "mAdapterThread");
		// the list comes in again; the completion its names post runs only after the pause
		GPUCamFileListItem old = item(0);
		GPStreamAgent.getInstance().naSendGetFullFileList();
		ShadowGPStreamAgent.sync();
		while (item(0) == null || item(0) == old) {
			// Running one task at a time stops the loop as soon as row 0 is a new, non-null item.
			// Any later task, including the completion, stays queued until after the pause.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The screen was taken from its controller with get(), so the pause and resume go through
		// the activity's own Instrumentation field.
		Instrumentation phone = ReflectionHelpers.getField(screen, "mInstrumentation");
		phone.callActivityOnPause(screen);
		// join returns after a second whether or not the thread ended, so isAlive is the real
		// check.
		worker.join(1000);
		assertFalse(worker.isAlive());
		idle(100);
		phone.callActivityOnResume(screen);
		// After the resume the new row 0 must still get its thumbnail.
		until(() -> item(0).getThumPath() != null);
	}

	@Test
	public void anEmptyCardShowsTheEmptyView() throws Exception {
		dir = card.make("MOVI0001.avi 2024-05-01 10:00:00 12");
		GPUCamPreviewActivity preview = GpCard.connect(dir);
		// The file is deleted after connecting but before entering, so the list fetched on entry
		// is empty.
		assertTrue(new File(dir, "MOVI0001.avi").delete());
		enter(preview, 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.file_nofile).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void aVideoPlaysWithSeekPauseAndStopsAtItsEnd() throws Exception {
		open("MOVI0001.avi 2024-05-01 10:00:00 40");
		SeekBar seek = screen.findViewById(R.id.file_video_seekBar);
		TextView title = screen.findViewById(R.id.app_title);
		list.performItemClick(list.getChildAt(0), 0, 0);
		until(() -> "MOVI0001.avi".equals(title.getText().toString()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.replay_progress_ctrl).getVisibility());
		// 40 frames give 4 s, so the seek bar's maximum is 4 and the total time reads "00:04".
		assertEquals(4, seek.getMax());
		assertEquals("00:04", text(screen.findViewById(R.id.file_video_totaltime)));
		until(() -> seek.getProgress() == 1);

		// Pausing disables the seek bar.
		screen.findViewById(R.id.file_video_palypause).performClick();
		assertFalse(seek.isEnabled());
		// Four seconds is longer than the video's remaining 3 s, so a paused player that kept
		// running would have closed by now.
		idle(4000);
		// paused: the time holds and nothing stops
		assertEquals(1, seek.getProgress());
		// playview_bg stays GONE while the player is open, and turns VISIBLE once it closes.
		assertEquals(View.GONE, screen.findViewById(R.id.playview_bg).getVisibility());
		screen.findViewById(R.id.file_video_palypause).performClick();
		assertTrue(seek.isEnabled());

		seek.setProgress(3);
		// setProgress does not count as a user seek, so the listener's onStopTrackingTouch is
		// called by hand to seek to second 3.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		until(() -> seek.getProgress() == 3);
		// three seconds after the last frame the player closes
		until(() -> screen.findViewById(R.id.playview_bg).getVisibility() == View.VISIBLE);
		// Once closed, the title returns to the file screen's own title.
		assertEquals(app.getString(R.string.ucam_file_title), title.getText().toString());
	}

	@Test
	public void aSecondVisitTakesTheCachedThumbnailAndTheDurationKeptInTimeIni() throws Exception {
		dir = card.make("MOVI0001.avi 2024-05-01 10:00:00 12");
		File thumb = new File(MainUtils.getCacheVideoPath(app), "Thumbnail/Thumbnail_MOVI0001.avi");
		// The cached thumbnail gets distinct content, so the test can tell whether it was remade.
		Files.write(thumb.toPath(), GpCard.frame("kept"));
		// The thumbnail's timestamp matches the card file's, which is the case in which the cached
		// thumbnail is used.
		thumb.setLastModified(new File(dir, "MOVI0001.avi").lastModified());
		// A duration of 7 for file index 1 must win over the 1 s that 12 frames would give.
		Files.write(new File(MainUtils.getCacheVideoPath(app), "time.ini").toPath(), "[duration]\n1=7\n".getBytes());
		enter(GpCard.connect(dir), 1);
		assertEquals(thumb.getPath(), item(0).getThumPath());
		list.performItemClick(list.getChildAt(0), 0, 0);
		until(() -> "00:07".equals(text(screen.findViewById(R.id.file_video_totaltime))));
		// The cached thumbnail is left as it was, not rewritten.
		assertArrayEquals(GpCard.frame("kept"), Files.readAllBytes(thumb.toPath()));
	}

	@Test
	public void aPhotoIsDownloadedAndShown() throws Exception {
		open("PICT0001.jpg 2024-05-01 10:00:00 1");
		ImageView image = screen.findViewById(R.id.file_video_image);
		list.performItemClick(list.getChildAt(0), 0, 0);
		until(() -> image.getDrawable() != null);
		assertEquals(View.GONE, screen.findViewById(R.id.file_loading).getVisibility());
		// Viewing a photo downloads it to the cache video path only, so the album folder stays
		// empty.
		assertTrue(new File(MainUtils.getCacheVideoPath(app), "PICT0001.jpg").exists());
		assertEquals(0, new File(MainUtils.getMediaDataPath(app)).list().length);
	}

	@Test
	public void downloadShowsProgressCanBeCancelledAndLandsInTheAlbum() throws Exception {
		open("MOVI0001.avi 2024-05-01 10:00:00 12", "PICT0002.jpg 2024-05-01 10:01:00 1");
		File media = new File(MainUtils.getMediaDataPath(app));
		// Choosing download from the menu asks for confirmation first.
		menu(0, R.string.file_down);
		confirm();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar bar = progress.findViewById(R.id.dialog_progress);
		// The test waits for some progress, so the cancel hits a download that is under way.
		until(() -> bar.getProgress() > 0);
		// dialog_bt1 cancels the download.
		progress.findViewById(R.id.dialog_bt1).performClick();
		idle(1500);
		assertEquals(0, media.list().length);
		// A cancelled download leaves nothing in the album or in the cache.
		assertFalse(new File(MainUtils.getCacheVideoPath(app), "MOVI0001.avi").exists());

		menu(1, R.string.file_down);
		confirm();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		until(() -> !second.isShowing());
		// The photo's bytes in the album equal those on the card.
		assertArrayEquals(Files.readAllBytes(new File(dir, "PICT0002.jpg").toPath()), Files.readAllBytes(new File(media, "PICT0002.jpg").toPath()));
		boolean announced = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// The download must be announced by a broadcast with this action.
			announced |= "com.britelix.carcamera.ucam_ajz.UPDATE_PHOTO".equals(i.getAction());
		}
		assertTrue(announced);

		// the menu button opens the album, which lists the downloaded photo
		screen.findViewById(R.id.app_menu).performClick();
		TabPhotoActivity album = Robolectric.buildActivity(TabPhotoActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		// The album's first content child is a ListView whose items are file name strings.
		ListView photos = (ListView) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, photos.getAdapter().getCount());
		assertEquals("PICT0002.jpg", photos.getAdapter().getItem(0));
	}

	@Test
	public void lockTogglesAndALockedFileCannotBeDeleted() throws Exception {
		open("MOVI0001.avi 2024-05-01 10:00:00 12", "MOVI0002.avi 2024-05-01 10:30:00 12");
		menu(0, R.string.file_lock);
		ShadowGPStreamAgent.sync();
		// Locking renames the file on the card, and the row's display name follows the new name.
		assertTrue(new File(dir, "LOCK0001.avi").exists());
		assertEquals("LOCK0001.avi", item(0).getDisplayName());

		menu(0, R.string.file_delete);
		// A locked file is refused at once with a toast and no confirm dialog, and it stays on the
		// card.
		assertEquals(app.getString(R.string.gpcam_play_nodel), ShadowToast.getTextOfLatestToast());
		ShadowGPStreamAgent.sync();
		assertTrue(new File(dir, "LOCK0001.avi").exists());

		menu(0, R.string.file_lock);
		ShadowGPStreamAgent.sync();
		// Locking again toggles the lock off and restores the original name.
		assertTrue(new File(dir, "MOVI0001.avi").exists());

		// The thumbnail path is taken before deleting, since the row goes away.
		File thumb = new File(item(1).getThumPath());
		menu(1, R.string.file_delete);
		confirm();
		ShadowGPStreamAgent.sync();
		assertFalse(new File(dir, "MOVI0002.avi").exists());
		assertFalse(thumb.exists());
		// Deleting a file removes it from the card, removes its thumbnail and removes its row.
		assertEquals(1, list.getAdapter().getCount());
	}
}
