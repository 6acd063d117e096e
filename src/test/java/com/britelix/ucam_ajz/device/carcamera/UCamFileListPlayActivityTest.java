/*
 * Drives the file list screen under Robolectric against a card that CarCard builds from file names
 * and mounts. Each test checks three things: what the screen shows, which command strings reach
 * the shared ShadowUCamDevice.commands list, and what lands in the app's data and media folders.
 * Every test mounts the card before it builds the activity. It then settles, so the list reply and
 * the thumbnails have arrived before rows, tabs or files are read. The helpers reach rows through
 * the ListView's laid-out children and the context menu through the window, so they are used only
 * after settling.
 */
package com.britelix.ucam_ajz.device.carcamera;

import static com.britelix.ucam_ajz.device.carcamera.CarCard.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.host.ShadowUCamDevice;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The car camera's file list, play, download, lock and delete. */
@RunWith(RobolectricTestRunner.class)
public class UCamFileListPlayActivityTest {
	@Rule
	public CarCard card = new CarCard();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same list object as the shadow's, so a test sees every command string the device layer
	 * sends, in the order sent.
	 */
	private final List<String> commands = ShadowUCamDevice.commands;
	private UCamFileListPlayActivity files;
	private ListView list;

	/** Mounts the card, opens the file list and lets the list and thumbnails arrive. */
	private File open(File sd) throws Exception {
		// The card is mounted before the activity is built, so the file list is requested from a
		// card that is already present.
		CarCard.mount(sd);
		files = Robolectric.buildActivity(UCamFileListPlayActivity.class).setup().get();
		list = (ListView) files.findViewById(R.id.file_listview);
		// Settling here lets open() return with rows and thumbnails ready, so callers can read
		// name(row) at once.
		settle();
		return sd;
	}

	/** Idles while the adapter's thumbnail thread works. */
	private void settle() throws Exception {
		// Looper idling and real sleeps alternate so results that a background thread posts get a
		// chance to run on the main looper. The 100 rounds take at least 500 ms of wall time.
		for (int i = 0; i < 100; i++) {
			idle(10);
			Thread.sleep(5);
		}
	}

	private String name(int row) {
		// Reads a laid-out child view, so row is a position among the visible children, not an
		// adapter index.
		return ((TextView) list.getChildAt(row).findViewById(R.id.usbcam_item_name)).getText().toString();
	}

	private String last() {
		// Throws if no command has been sent, so it is called only after an action that sends one.
		return commands.get(commands.size() - 1);
	}

	/** Long-presses a row and picks the context menu item with that title. */
	private void menu(int row, int title) throws Exception {
		list.showContextMenuForChild(list.getChildAt(row));
		// The long-press menu is held by the activity's window, and the test reads it through
		// reflection to pick an item.
		Menu menu = ReflectionHelpers.getField(files.getWindow(), "mContextMenu");
		for (int i = 0; i < menu.size(); i++) {
			// Every item whose title matches is performed, because the loop does not stop at the
			// first match.
			if (menu.getItem(i).getTitle().equals(files.getString(title))) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
	}

	private String text(int id) {
		return ((TextView) files.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheCardsFilesInTabsWithThumbnails() throws Exception {
		// The card's first argument holds its settings lines; the rest are files in the front and
		// rear folders, so all four tabs have content.
		CarCard.mount(card.make("sd=32", "front/MOVI0001.avi", "front/LOCK0002.avi", "front/PICT0001.jpg", "rear/MOVI0001.avi"));
		files = Robolectric.buildActivity(UCamFileListPlayActivity.class).setup().get();
		list = (ListView) files.findViewById(R.id.file_listview);
		// The loading dialog is captured before settling, so the test can show that the same
		// dialog is dismissed once the list arrives.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals(files.getString(R.string.prompt_loading), ((TextView) loading.findViewById(R.id.dialog_msg)).getText().toString());
		settle();
		assertTrue(shadowOf(loading).hasBeenDismissed());
		for (int id : new int[] {R.id.file_video1, R.id.file_pic1, R.id.file_video2, R.id.file_pic2}) {
			assertEquals(View.VISIBLE, files.findViewById(id).getVisibility());
		}
		// Only the two front videos are in this tab, and the picture is not. LOCK0002 comes before
		// MOVI0001, so rows are ordered by descending file number.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("LOCK0002.avi", name(0));
		assertEquals("MOVI0001.avi", name(1));
		String date = ((TextView) list.getChildAt(0).findViewById(R.id.usbcam_item_datetime)).getText().toString();
		// The date text keeps a trailing space after the time.
		assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d "));
		ImageView lock = (ImageView) list.getChildAt(0).findViewById(R.id.usbcam_item_icon);
		assertEquals(R.drawable.ic_thum_item_videolock, shadowOf(lock.getDrawable()).getCreatedFromResId());

		// The thumbnail for the file numbered 2 is stored as thumb0_2.jpgs. Its bytes must equal
		// the first fake frame of that video, and it must also be in the memory cache.
		File thumb = new File(MainUtils.getDataPath(app), "thumb/thumb0_2.jpgs");
		assertTrue(commands.contains("57 2"));
		assertArrayEquals(CarCard.frame("front/LOCK0002.avi 0"), Files.readAllBytes(thumb.toPath()));
		assertNotNull(ImageMemoryCache.get().getBitmapFromMemory(thumb.getPath()));
		assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.usbcam_item_thumb)).getDrawable() instanceof BitmapDrawable);

		// the row the highlight leaves is no longer selected
		UCamFileListAdapter adapter = (UCamFileListAdapter) list.getAdapter();
		View row = adapter.getView(0, null, list);
		assertTrue(row.isSelected());
		adapter.setHighLightPosition(1);
		// Reusing row 0 as convertView after the highlight moves to 1 must clear its selected
		// state. A recycled view must not keep the old highlight.
		assertFalse(adapter.getView(0, row, list).isSelected());
		// a reply line with no file number is skipped
		ReflectionHelpers.callStaticMethod(UCamDevice.class, "onFileListNative",
				ClassParameter.from(String.class, "card error\nMOVI2024-05-01 10:00:00 0009.avi\n"), ClassParameter.from(int.class, 0));
		idle(10);
		// The two-line reply adds exactly one row, for the line that carries a file number, so the
		// count goes from 2 to 3.
		assertEquals(3, list.getAdapter().getCount());

		files.findViewById(R.id.file_pic2).performClick();
		settle();
		// The rear picture tab is empty, so the no-file view replaces the list.
		assertEquals(View.VISIBLE, files.findViewById(R.id.file_nofile).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		files.findViewById(R.id.file_pic1).performClick();
		settle();
		assertTrue(commands.contains("5 32768"));
		assertEquals("PICT0001.jpg", name(0));
	}

	@Test
	public void rearTabsOnlyForADoubleCameraAndLongListsComeInBatches() throws Exception {
		// 130 front videos make a list long enough to arrive in more than one batch.
		String[] names = new String[130];
		for (int i = 0; i < names.length; i++) {
			names[i] = String.format("front/MOVI%04d.avi", i + 1);
		}
		open(card.make("sd=32", names));
		assertEquals(View.GONE, files.findViewById(R.id.file_video2).getVisibility());
		assertEquals(View.GONE, files.findViewById(R.id.file_pic2).getVisibility());
		// Two "5 0" requests fetch all 130 files, and the order is again newest number first.
		assertEquals(2, Collections.frequency(commands, "5 0"));
		assertEquals(130, list.getAdapter().getCount());
		assertEquals("MOVI0130.avi", ((UCamFileListItem) list.getAdapter().getItem(0)).getFileName());
		assertEquals("MOVI0001.avi", ((UCamFileListItem) list.getAdapter().getItem(129)).getFileName());
	}

	@Test
	public void aVideoPlaysWithItsAudioSeeksAndClosesAtTheEnd() throws Exception {
		final AtomicInteger audio = new AtomicInteger();
		// The listener adds up the bytes written to any AudioTrack, so audio counts as played once
		// any data is written.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> audio.addAndGet(data.length));
		File sd = card.make("sd=32", "front/PICT0001.jpg");
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		// Six fake frames are written as one video. The player reads this file as six seconds
		// long, as the 00:06 total shows.
		for (int i = 0; i < 6; i++) {
			video.write(CarCard.frame("frame " + i));
		}
		Files.write(new File(sd, "front/MOVI0001.avi").toPath(), video.toByteArray());
		open(sd);
		shadowOf(list).performItemClick(0);
		assertEquals("6 1", last());
		assertTrue(UCamDevice.get().isPlay());
		assertEquals(View.VISIBLE, files.findViewById(R.id.replay_progress_ctrl).getVisibility());
		assertEquals(View.GONE, files.findViewById(R.id.playview_bg).getVisibility());
		idle(1000);
		assertEquals("23 0", last());
		idle(20);
		assertEquals("00:06", text(R.id.replay_totaltime));
		// Audio is written on another thread, so the test waits up to 100 × 20 ms of real time for
		// the first bytes.
		for (int i = 0; i < 100 && audio.get() == 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(audio.get() > 0);

		SeekBar bar = (SeekBar) files.findViewById(R.id.replay_seekBar);
		// Moving the bar sends nothing by itself; only onStopTrackingTouch sends the seek, with
		// the bar's progress 2 as its argument.
		bar.setProgress(2);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("48 2", last());
		idle(1000);
		assertEquals("00:03", text(R.id.replay_curtime));
		// After the seek, the remaining frames run out within these 4.1 s. The player then sends
		// "8 0", stops playing and resets the total time to 00:00.
		idle(4100);
		assertEquals("8 0", last());
		assertFalse(UCamDevice.get().isPlay());
		assertEquals("00:00", text(R.id.replay_totaltime));

		// a picture shows without the play controls
		files.findViewById(R.id.file_pic1).performClick();
		settle();
		shadowOf(list).performItemClick(0);
		// A picture row sends a different argument with the same first number as a video row.
		assertEquals("6 32769", last());
		assertEquals(View.GONE, files.findViewById(R.id.replay_progress_ctrl).getVisibility());
	}

	@Test
	public void aTabSwitchClosesPlaybackFirstAndLeavingEndsTheWorkersAndTheAudio() throws Exception {
		CarCard.mount(card.make("sd=32", "front/MOVI0001.avi", "front/PICT0001.jpg"));
		ActivityController<UCamFileListPlayActivity> c = Robolectric.buildActivity(UCamFileListPlayActivity.class).setup();
		files = c.get();
		list = (ListView) files.findViewById(R.id.file_listview);
		settle();
		shadowOf(list).performItemClick(0);
		// The audio thread is taken before the tab switch, so the test can later show that
		// destroying the activity ends it.
		Thread audio = ReflectionHelpers.getField(files, "mAudioThread");
		files.findViewById(R.id.file_pic1).performClick();
		// Switching tabs while a video plays sends the close command first and only then the
		// request for the picture list.
		assertEquals(Arrays.asList("8 0", "5 32768"), commands.subList(commands.size() - 2, commands.size()));

		List<Thread> workers = new ArrayList<Thread>();
		for (String tab : new String[] {"mListFrontVideosAdapter", "mListFrontImagesAdapter", "mListRearVideosAdapter", "mListRearImagesAdapter"}) {
			// Each of the four tab adapters owns its own thumbnail thread. All four are collected
			// to show that pausing ends every one.
			workers.add(ReflectionHelpers.getField(ReflectionHelpers.getField(files, tab), "mAdapterThread"));
		}
		// Pause alone must end the adapter threads. The audio thread is checked only after stop
		// and destroy.
		c.pause();
		for (Thread worker : workers) {
			worker.join(1000);
			assertFalse(worker.isAlive());
		}
		c.stop().destroy();
		audio.join(1000);
		assertFalse(audio.isAlive());
	}

	@Test
	public void downloadCopiesTheFileIntoTheMediaFolderAndCancelStopsIt() throws Exception {
		File sd = card.make("sd=32", "front/MOVI0001.avi");
		// 32 steps of 32 KB
		Files.write(new File(sd, "front/MOVI0002.avi").toPath(), new byte[1 << 20]);
		open(sd);
		// Row 1 is MOVI0001 because rows run newest number first.
		menu(1, R.string.file_down);
		idle(100);
		assertTrue(commands.contains("35 1 MOVI0001.avi"));
		File saved = new File(MainUtils.getMediaDataPath(app), "MOVI0001.avi");
		assertArrayEquals(Files.readAllBytes(new File(sd, "front/MOVI0001.avi").toPath()), Files.readAllBytes(saved.toPath()));
		assertEquals(files.getString(R.string.file_down_successful), ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// After a download the app broadcasts this action so other screens refresh their media.
		assertEquals("com.britelix.carcamera.ucam_ajz.UPDATE_PHOTO", sent.get(sent.size() - 1).getAction());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		menu(0, R.string.file_down);
		Dialog down = ShadowDialog.getLatestDialog();
		ProgressBar progress = (ProgressBar) down.findViewById(R.id.dialog_progress);
		// The test waits, up to 400 rounds of looper idle plus 5 ms, until the progress bar first
		// moves. Only then does it cancel, so the cancel lands during the copy.
		for (int i = 0; i < 400 && progress.getProgress() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		down.findViewById(R.id.dialog_bt1).performClick();
		assertEquals("2 0", last());
		assertFalse(down.isShowing());
		idle(100);
		// A cancelled download leaves no file in the media folder and no partial file in the
		// download folder.
		assertFalse(new File(MainUtils.getMediaDataPath(app), "MOVI0002.avi").exists());
		assertFalse(new File(MainUtils.getDataPath(app), "download/MOVI0002.avi").exists());
	}

	@Test
	public void lockUnlockAndDeleteChangeTheCardAndTheList() throws Exception {
		File sd = open(card.make("sd=32", "front/MOVI0001.avi", "front/MOVI0002.avi", "front/LOCK0003.avi"));
		// The thumbnail for file number 2 must be cached after loading, so the test can see delete
		// evict it.
		String thumb = new File(MainUtils.getDataPath(app), "thumb/thumb0_2.jpgs").getPath();
		assertNotNull(ImageMemoryCache.get().getBitmapFromMemory(thumb));
		// Rows run LOCK0003, MOVI0002, MOVI0001, so row 2 is MOVI0001. Locking renames it on the
		// card to LOCK0001, and the row shows the new name.
		menu(2, R.string.file_lock);
		idle(100);
		assertEquals("21 1", last());
		assertTrue(new File(sd, "front/LOCK0001.avi").exists());
		assertEquals("LOCK0001.avi", name(2));
		// The same menu title on a locked row sends the unlock command and renames the file back
		// to MOVI0001.
		menu(2, R.string.file_lock);
		idle(100);
		assertEquals("22 1", last());
		assertTrue(new File(sd, "front/MOVI0001.avi").exists());

		menu(1, R.string.file_delete);
		idle(100);
		// Deleting MOVI0002 sends its number, removes the file, drops the row and evicts its
		// cached thumbnail.
		assertEquals("20 2", last());
		assertFalse(new File(sd, "front/MOVI0002.avi").exists());
		assertEquals(2, list.getAdapter().getCount());
		assertNull(ImageMemoryCache.get().getBitmapFromMemory(thumb));
		// a locked file is not deleted
		menu(0, R.string.file_delete);
		idle(100);
		// The last command is still the earlier "20 2", so no delete command was sent for the
		// locked row.
		assertEquals("20 2", last());
		assertTrue(new File(sd, "front/LOCK0003.avi").exists());
		assertEquals(2, list.getAdapter().getCount());
	}
}
