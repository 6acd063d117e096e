/*
 * Stand-in for the car camera: the native library ucamserver3_jni behind UCamDevice and the camera
 * behind it. It serves the card folder startdevice(url, coppath) is given and calls UCamDevice's
 * on...Native callbacks from its own thread ("ucamserver3"), as the library does.
 * The card (README, "Car camera"): camera.txt (version=, id=, sd= size in GB, battery= volts),
 * front/ (the SD card: without it the camera has no SD) and rear/ (makes it a double camera),
 * holding videos PREFnnnn.avi (JPEG frames one after another, one a second) and pictures
 * PREFnnnn.jpg: a four-letter prefix (MOVI, LOCK when locked, PICT...), the 4-digit id.
 * The file date is the file's modification time. The live picture is the last frame of the
 * current camera's newest video. A video's audio is silence as long as the video.
 * init(key) validates no key: it returns false.
 */
package com.britelix.host;

import com.britelix.carcamera.ucamservice.UCamDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = UCamDevice.class, isInAndroidSdk = false)
public class ShadowUCamDevice {
	/** File mode (0 front video, 1 front picture, 2 rear video, 3 rear picture) by the top two bits of a value. */
	private static final int[] MODES = {0, 2, 1, 3};
	private static final int BATCH = 124;

	/** The commands the camera received while started: "cmd value" or "cmd value args". */
	public static final List<String> commands = new CopyOnWriteArrayList<String>();
	private static final Map<Integer, Integer> settings = new HashMap<Integer, Integer>();
	private static ScheduledExecutorService camera;
	private static ScheduledFuture<?> playing;
	private static Properties info = new Properties();
	private static File card, copy;
	private static volatile boolean started, record, downloading;
	private static boolean front = true;
	private static long clock;
	private static int playSecs, playLength;
	private static int[] listed = new int[4];

	/** Robolectric runs no @Resetter of a shadow named in robolectric.properties: tests call it (CarCard). */
	@Resetter
	public static void reset() {
		if (camera != null) {
			camera.shutdownNow();
		}
		camera = null;
		playing = null;
		started = record = downloading = false;
		front = true;
		clock = 0;
		listed = new int[4];
		commands.clear();
		settings.clear();
		((List<?>) ReflectionHelpers.getStaticField(UCamDevice.class, "mStatusCallbackList")).clear();
		ReflectionHelpers.setStaticField(UCamDevice.class, "mFileCallback", null);
		ReflectionHelpers.setStaticField(UCamDevice.class, "mMediaCallback", null);
		ReflectionHelpers.setStaticField(UCamDevice.class, "mUCamDevice", null);
		ReflectionHelpers.setStaticField(UCamDevice.class, "mbPlay", false);
	}

	/** Waits until the camera's thread has run what it was given so far (for tests). */
	public static void sync() throws Exception {
		if (camera != null) {
			camera.submit(() -> null).get();
		}
	}

	@Implementation
	protected boolean init(String key) {
		return false;
	}

	@Implementation
	protected void uninit() {
		stopdevice();
	}

	@Implementation
	protected boolean startdevice(String url, String coppath) {
		if (started) {
			return true;
		}
		if (!new File(url).isDirectory()) {
			return false;
		}
		card = new File(url);
		copy = new File(coppath);
		info = new Properties();
		try (InputStream in = new FileInputStream(new File(card, "camera.txt"))) {
			info.load(in);
		} catch (Exception e) {
			// no camera.txt: no version, id, size or battery
		}
		if (camera == null) {
			camera = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "ucamserver3");
				t.setDaemon(true);
				return t;
			});
		}
		started = true;
		front = true;
		call("onStartNative");
		return true;
	}

	@Implementation
	protected void stopdevice() {
		if (started) {
			started = record = downloading = false;
			stopPlay();
			call("onStopNative");
		}
	}

	@Implementation
	protected boolean isstarteddevice() {
		return started;
	}

	@Implementation
	protected String getversion() {
		return info.getProperty("version", "");
	}

	@Implementation
	protected String getdeviceid() {
		return info.getProperty("id", "");
	}

	@Implementation
	protected boolean ishassd() {
		return started && folder(0).isDirectory();
	}

	@Implementation
	protected int getsdstatus() {
		return ishassd() ? UCamDevice.SD_STATE_NORMAL : UCamDevice.SD_STATE_NULL;
	}

	/** In MB. */
	@Implementation
	protected int getsdsize() {
		return ishassd() ? Integer.parseInt(info.getProperty("sd", "0")) * 1024 : 0;
	}

	@Implementation
	protected boolean isdoublecamera() {
		return started && folder(2).isDirectory();
	}

	@Implementation
	protected boolean isfrontcamera() {
		return front;
	}

	@Implementation
	protected boolean isrecord() {
		return record;
	}

	@Implementation
	protected boolean ismic() {
		return Integer.valueOf(1).equals(settings.get(13));
	}

	@Implementation
	protected boolean isgsensor() {
		return true;
	}

	@Implementation
	protected boolean issupportthumb() {
		return true;
	}

	@Implementation
	protected boolean isbatssly() {
		return started && info.getProperty("battery") != null;
	}

	/** The newest video of the current camera is locked. */
	@Implementation
	protected boolean islockfile() {
		List<File> files = files(front ? 0 : 2);
		return !files.isEmpty() && files.get(0).getName().startsWith("LOCK");
	}

	/** The live picture: the last frame of the current camera's newest video. */
	@Implementation
	protected int getjpegdata(byte[] datas, int[] args, boolean recode) {
		byte[] jpg = live();
		if (jpg == null || jpg.length > datas.length) {
			return 0;
		}
		System.arraycopy(jpg, 0, datas, 0, jpg.length);
		return jpg.length;
	}

	@Implementation
	protected void sendcommand(int cmd, int value, String args) {
		if (!started) {
			return;
		}
		commands.add(cmd + " " + value + (args == null ? "" : " " + args));
		int mode = MODES[value >> 14 & 3];
		int id = value & 0x3fff;
		switch (cmd) {
		case 0: case 50: case 53: case 56:
			call("onStatusChangeNative", getsdstatus());
			break;
		case 1: case 2:
			// 2 also cancels a download
			downloading = false;
			record = cmd == 1 && ishassd();
			call("onStatusChangeNative", getsdstatus());
			break;
		case 3:
			photo();
			break;
		case 12: case 13: case 26: case 37:
			settings.put(cmd, value);
			call("onUserStatusChangeNative", cmd, value, "");
			break;
		case 17:
			for (int m = 0; m < 4; m++) {
				for (File f : files(m)) {
					f.delete();
				}
			}
			call("onStatusChangeNative", getsdstatus());
			break;
		case 19:
			if (args != null) {
				clock = Long.parseLong(args) * 1000 - System.currentTimeMillis();
			}
			break;
		case 29:
			call("onVersionNative");
			break;
		case 34:
			front = value == 0 || !isdoublecamera();
			call("onStatusChangeNative", getsdstatus());
			break;
		case 51:
			if (isbatssly()) {
				call("onCurBatInfoNative", Math.round((Float.parseFloat(info.getProperty("battery")) - 10) * 10));
			}
			break;
		case 5:
			list(mode);
			break;
		case 57:
			thumb(mode, id);
			break;
		case 6:
			play(mode, id);
			break;
		case 23:
			call("onAudioTotalTimeNative", playLength);
			break;
		case 48:
			playSecs = value;
			call("onAudioSeekTimeNative", value);
			break;
		case 8:
			stopPlay();
			break;
		case 35:
			download(find(mode, id));
			break;
		case 21: case 22:
			File f = find(mode, id);
			if (f != null) {
				String name = f.getName();
				f.renameTo(new File(f.getParentFile(), cmd == 21 ? name.replace("MOVI", "LOCK") : name.replace("LOCK", "MOVI")));
			}
			break;
		case 20:
			f = find(mode, id);
			if (f != null) {
				f.delete();
			}
			break;
		}
	}

	/** Up to 124 lines a request, newest first; the request after the last batch is answered "done". */
	private static void list(int mode) {
		List<File> files = files(mode);
		int from = listed[mode];
		int to = Math.min(from + BATCH, files.size());
		listed[mode] = to - from == BATCH ? to : 0;
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder lines = new StringBuilder();
		for (File f : files.subList(Math.min(from, to), to)) {
			String name = f.getName();
			lines.append(name, 0, 4).append(date.format(new Date(f.lastModified()))).append(' ').append(name.substring(4)).append('\n');
		}
		call("onFileListNative", lines.length() > 0 ? lines.toString() : "done", mode);
	}

	/** thumb<mode>_<id>.jpgs in coppath/thumb: the file's first frame. */
	private static void thumb(int mode, int id) {
		File f = find(mode, id);
		if (f != null) {
			File thumb = new File(copy, "thumb/thumb" + mode + "_" + id + ".jpgs");
			List<byte[]> frames = ShadowGPStreamAgent.frames(f);
			if (!frames.isEmpty()) {
				ShadowGPStreamAgent.write(thumb, frames.get(0));
			}
		}
	}

	private static void play(int mode, int id) {
		stopPlay();
		File f = find(mode, id);
		if (f == null || mode == 1 || mode == 3) {
			return;
		}
		playSecs = 0;
		playLength = ShadowGPStreamAgent.frames(f).size();
		// 32000 Hz mono 16 bit: a tenth of a second is 6400 bytes
		final int[] tenths = {0};
		playing = camera.scheduleAtFixedRate(() -> {
			if (playSecs >= playLength) {
				stopPlay();
				return;
			}
			call("onAudioDataNative", new byte[6400], 6400);
			if (++tenths[0] % 10 == 0) {
				playSecs++;
			}
		}, 100, 100, TimeUnit.MILLISECONDS);
	}

	private static void stopPlay() {
		if (playing != null) {
			playing.cancel(false);
			playing = null;
		}
	}

	/** Copies the file into coppath/download in 32 KB steps, reporting (received, total). */
	private static void download(final File f) {
		if (f == null) {
			return;
		}
		downloading = true;
		camera.execute(() -> {
			File dst = new File(copy, "download/" + f.getName());
			dst.getParentFile().mkdirs();
			int total = (int) f.length(), received = 0;
			try (InputStream in = new FileInputStream(f); OutputStream out = new FileOutputStream(dst)) {
				byte[] buf = new byte[32 * 1024];
				int n;
				while (downloading && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					received += n;
					if (received < total) {
						callNow("onDownFileSizeNative", received, total);
						Thread.sleep(20);
					}
				}
			} catch (Exception e) {
				downloading = false;
			}
			if (downloading) {
				callNow("onDownFileSizeNative", received, total);
			} else {
				dst.delete();
			}
			downloading = false;
		});
	}

	/** The camera saves the live picture on its card as the next picture of the current camera. */
	private static void photo() {
		byte[] jpg = live();
		if (jpg == null) {
			return;
		}
		int id = 0;
		for (File f : files(front ? 1 : 3)) {
			id = Math.max(id, id(f));
		}
		File f = new File(folder(front ? 1 : 3), String.format("PICT%04d.jpg", id + 1));
		ShadowGPStreamAgent.write(f, jpg);
		f.setLastModified(System.currentTimeMillis() + clock);
	}

	private static byte[] live() {
		List<File> videos = files(front ? 0 : 2);
		if (!started || videos.isEmpty()) {
			return null;
		}
		File newest = videos.get(0);
		for (File f : videos) {
			if (f.lastModified() > newest.lastModified()) {
				newest = f;
			}
		}
		List<byte[]> frames = ShadowGPStreamAgent.frames(newest);
		return frames.isEmpty() ? null : frames.get(frames.size() - 1);
	}

	private static File folder(int mode) {
		return new File(card, mode < 2 ? "front" : "rear");
	}

	/** The mode's files on the card, highest id first. */
	private static List<File> files(int mode) {
		List<File> files = new ArrayList<File>();
		File[] all = card == null ? null : folder(mode).listFiles();
		if (all != null) {
			for (File f : all) {
				if (f.getName().matches("\\w{4}\\d{4}" + (mode % 2 == 0 ? "\\.avi" : "\\.jpg"))) {
					files.add(f);
				}
			}
		}
		files.sort((a, b) -> id(b) - id(a));
		return files;
	}

	private static int id(File f) {
		return Integer.parseInt(f.getName().substring(4, 8));
	}

	private static File find(int mode, int id) {
		for (File f : files(mode)) {
			if (id(f) == id) {
				return f;
			}
		}
		return null;
	}

	/** Calls UCamDevice's callback on the camera's thread. */
	private static void call(final String method, final Object... args) {
		camera.execute(() -> callNow(method, args));
	}

	private static void callNow(String method, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			params[i] = ClassParameter.from(args[i] instanceof Integer ? int.class : args[i].getClass(), args[i]);
		}
		ReflectionHelpers.callStaticMethod(UCamDevice.class, method, params);
	}
}
