/*
 * Stand-in for the GP USB camera: the native library GPStream behind GPStreamAgent (and
 * AOADevice.naResetUSB) and the camera behind the accessory. It answers through GPStreamAgent's
 * callbacks from the library's own thread ("GPStream"), as the library does.
 * The camera's SD card is a folder (GPAccessoryHost.plug): no folder, no SD. Its files are videos
 * MOVInnnn.avi (LOCKnnnn.avi when locked, SSLYnnnn.avi timelapse), JPEG frames one after another,
 * ten (FPS) a second, and photos PICTnnnn.jpg; a file's date is its modification time. The card's
 * size is the smallest one of 8, 16, 32... GB holding its files. The live picture cycles through
 * the frames of the card's files as they were when the stream first started.
 * Settings, recording and lock follow the commands; they start at the camera's defaults.
 * Commands are dropped while the accessory is out. Robolectric calls no @Resetter of a listed
 * shadow: tests call reset().
 */
package com.britelix.host;

import com.britelix.video.ffmpegWrapper;
import com.tortenia.gpstreamlib.AOADevice;
import com.tortenia.gpstreamlib.GPStreamAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = GPStreamAgent.class, isInAndroidSdk = false)
public class ShadowGPStreamAgent {
	public static final int FPS = 10;
	private static final String VERSION = "GPUCAM-1.0.2";
	private static final Pattern SETTING = Pattern.compile("cmd:(\\d+);par:(\\d+);(?:data:(\\d*);)?");

	/** The setting commands the camera received, as sent ("cmd:NN;par:NN;..."). */
	public static final List<String> commands = new CopyOnWriteArrayList<String>();
	static File card;
	static volatile boolean attached;
	private static ScheduledExecutorService agent;
	private static ScheduledFuture<?> stream;
	private static List<File> files = new CopyOnWriteArrayList<File>();
	private static List<byte[]> live = new ArrayList<byte[]>(), playing = new ArrayList<byte[]>();
	private static volatile boolean abort;
	private static boolean record, lock, mic, paused;
	private static int mode, stamp, recTime, gsensor, rotate, timelapse, autoOff, liveFrame, playIndex, playFrame;
	private static long clock, liveStart;
	private static byte[] picture;
	private static String downloadPath = "";

	static {
		defaults();
	}

	@Resetter
	public static void reset() {
		if (agent != null) {
			agent.shutdownNow();
		}
		agent = null;
		stream = null;
		card = null;
		attached = false;
		commands.clear();
		files.clear();
		live.clear();
		picture = null;
		clock = mode = 0;
		defaults();
		// the library's Java side starts afresh with its process
		for (Field f : GPStreamAgent.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
					&& !f.getName().equals("m_StatusHandler") && !f.getName().equals("m_Instance")) {
				Class<?> t = f.getType();
				ReflectionHelpers.setStaticField(f, t == boolean.class ? false : t == int.class ? 0 : t == String.class ? "" : null);
			}
		}
		ReflectionHelpers.setStaticField(ffmpegWrapper.class, "mViewHandler", null);
	}

	private static void defaults() {
		record = lock = paused = false;
		mic = true;
		stamp = 1;
		recTime = 2;
		gsensor = 3;
		rotate = 0;
		timelapse = 1;
		autoOff = 2;
		playIndex = -1;
	}

	/** Waits until the library's thread has run what it was given so far (for tests). */
	public static void sync() throws Exception {
		if (agent != null) {
			agent.submit(() -> null).get();
		}
	}

	/** The accessory is plugged in or out: a running library waits for it, or has it again. */
	static void link(boolean up) {
		attached = up;
		if (agent != null) {
			agent.execute(() -> {
				stopStream();
				agent().StatusChange(up ? GPStreamAgent.STATUS_READY : GPStreamAgent.STATUS_WAITING);
			});
		}
	}

	@Implementation
	protected static boolean naStart() {
		if (agent != null) {
			return false;
		}
		agent = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "GPStream");
			t.setDaemon(true);
			return t;
		});
		agent.execute(() -> {
			agent().StatusChange(GPStreamAgent.STATUS_WAITING);
			// the handshake with the camera takes a moment, as on a device: the app's own call
			// right after the start finds the library still waiting
			sleep(200);
			agent().DeviceInfo("{\"Manufacturer\":\"Tortenia\",\"Model\":\"LookInside1.\",\"Streams\":[{\"Type\":\"MJPEG\"}]}".getBytes());
			agent().StatusChange(attached ? GPStreamAgent.STATUS_READY : GPStreamAgent.STATUS_WAITING);
		});
		return true;
	}

	@Implementation
	protected static boolean naStop() {
		if (agent == null) {
			return false;
		}
		agent.execute(() -> agent().StatusChange(GPStreamAgent.STATUS_STOPPED));
		agent.shutdown();
		agent = null;
		stream = null;
		return true;
	}

	/** The library's session ends without a word (the accessory was reset). */
	private static void end() {
		agent.shutdownNow();
		agent = null;
		stream = null;
	}

	@Implementation
	protected static boolean naIsRunning() {
		return agent != null;
	}

	@Implementation
	protected static int naSendSetMode(final int m) {
		return run(() -> mode = m);
	}

	@Implementation
	protected static short naSendGetSettings(final int id) {
		return (short) run(() -> agent().SettingChange(id, settings()));
	}

	private static String settings() {
		boolean sd = sd();
		int sta = (sd ? 1 : 0) | (record && sd ? 2 : 0) | (lock ? 4 : 0) | (mic ? 32 : 0) | 0x1000 | 0x2000;
		long used = 0;
		for (File f : list()) {
			used += f.length();
		}
		int size = 8;
		while ((long) size << 30 < used) {
			size *= 2;
		}
		return "Sta=" + sta + ";res=1;stamp=" + stamp + ";mic=" + (mic ? 1 : 0) + ";rec_time=" + recTime + ";gsensor=" + gsensor
				+ ";card=" + (sd ? size : 0) + ";rotate=" + rotate + ";version=" + VERSION + ";timelaps=" + timelapse + ";auto_off=" + autoOff;
	}

	@Implementation
	protected static short naSendSetSettings(int id, final String data) {
		final Matcher m = SETTING.matcher(data);
		if (!m.matches()) {
			return -1;
		}
		return (short) run(() -> {
			commands.add(data);
			int par = Integer.parseInt(m.group(2));
			String d = m.group(3);
			switch (Integer.parseInt(m.group(1))) {
			case 2: // clock: year-2000, month, day, hour, minute, second
				Calendar c = Calendar.getInstance();
				c.set(2000 + two(d, 0), two(d, 1) - 1, two(d, 2), two(d, 3), two(d, 4), two(d, 5));
				clock = c.getTimeInMillis() - System.currentTimeMillis();
				break;
			case 3: lock = true; break;
			case 4: shot(); break;
			case 5: record = true; break;
			case 6: record = lock = false; break;
			case 11:
				for (File f : list()) {
					f.delete();
				}
				break;
			case 12: defaults(); break;
			case 13: mic = par == 1; break;
			case 14: recTime = par; break;
			case 22: stamp = par; break;
			case 23: rotate = par; break;
			case 24: gsensor = par; break;
			case 25: timelapse = par; break;
			case 26: autoOff = par; break;
			}
		});
	}

	private static int two(String d, int i) {
		return Integer.parseInt(d.substring(i * 2, i * 2 + 2));
	}

	/** The camera saves its live picture on the card as the next PICTnnnn.jpg. */
	private static void shot() {
		if (!sd() || picture == null) {
			return;
		}
		int n = 0;
		for (File f : list()) {
			n = Math.max(n, number(f, 0));
		}
		File f = new File(card, String.format("PICT%04d.jpg", n + 1));
		write(f, picture);
		f.setLastModified(System.currentTimeMillis() + clock);
	}

	@Implementation
	protected static short naSendStreamingDataCommand(int streamId, int status) {
		if (status != GPStreamAgent.E_StreamStatus.E_StreamStatus_Start.getValue()) {
			return (short) run(ShadowGPStreamAgent::stopStream);
		}
		return (short) run(() -> {
			if (stream == null) {
				stream = agent.scheduleWithFixedDelay(() -> guard(ShadowGPStreamAgent::frame), 0, 1000 / FPS, TimeUnit.MILLISECONDS);
			}
		});
	}

	private static void stopStream() {
		if (stream != null) {
			stream.cancel(false);
			stream = null;
		}
	}

	/** One frame: the file played back (its time in seconds), else the live picture in modes 1-4. */
	private static void frame() {
		if (playIndex >= 0) {
			if (!paused && playFrame < playing.size()) {
				byte[] f = playing.get(playFrame);
				agent().StreamData(0, f, f.length, playFrame++ / FPS);
			}
			return;
		}
		if (mode == GPStreamAgent.E_DeviceMode_Filelist) {
			return;
		}
		if (live.isEmpty()) {
			for (File f : list()) {
				live.addAll(frames(f));
			}
			liveStart = System.currentTimeMillis();
		}
		if (!live.isEmpty()) {
			picture = live.get(liveFrame++ % live.size());
			agent().StreamData(0, picture, picture.length, System.currentTimeMillis() - liveStart);
		}
	}

	@Implementation
	protected static boolean naAbortCommand(short cmdID) {
		abort = true;
		return true;
	}

	@Implementation
	protected void naSetDownloadPath(String path) {
		downloadPath = path;
	}

	/** The count (type 7, parameter 0), then the names in batches of ten (parameter 1). */
	@Implementation
	protected int naSendGetFullFileList() {
		return run(() -> {
			abort = false;
			files = new CopyOnWriteArrayList<File>(list());
			int n = files.size();
			reply(7, 0, new byte[] {(byte) n, (byte) (n >> 8)}, 0);
			for (int i = 0; i < n && !abort; i += 10) {
				reply(7, 1, new byte[] {(byte) i, (byte) (i >> 8), (byte) Math.min(10, n - i)}, 0);
			}
		});
	}

	@Implementation
	protected int naGetFileIndex(int i) {
		File f = file(i);
		return f == null ? -1 : number(f, i);
	}

	@Implementation
	protected String naGetFileName(int i) {
		File f = file(i);
		return f == null ? null : f.getName();
	}

	@Implementation
	protected int naGetFileSize(int i) {
		File f = file(i);
		return f == null ? 0 : (int) f.length();
	}

	/** Year-2000, month, day, hour, minute, and the second whose low bits are the flags: 1 locked, 2 timelapse. */
	@Implementation
	protected boolean naGetFileTime(int i, byte[] time) {
		File f = file(i);
		if (f == null) {
			return false;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(f.lastModified());
		int flags = (f.getName().startsWith("LOCK") ? 1 : 0) | (f.getName().startsWith("SSLY") ? 2 : 0);
		byte[] t = {(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DATE),
				(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) (c.get(Calendar.SECOND) & ~3 | flags)};
		System.arraycopy(t, 0, time, 0, 6);
		return true;
	}

	/**
	 * Type 6. Parameter 0: the first frame as Thumbnail/Thumbnail_name in the download path, answered
	 * 01, index, duration in seconds, path length, path. Parameter 1: the file copied there in ten
	 * steps, each answered 00 and the percentage, then 01, index, path length, path.
	 */
	@Implementation
	protected int naSendDownloadFile(final int index, final int what) {
		return run(() -> {
			abort = false;
			File f = file(index);
			List<byte[]> frames = f == null ? new ArrayList<byte[]>() : frames(f);
			if (frames.isEmpty()) {
				reply(6, what, new byte[0], 1);
				return;
			}
			if (what == 0) {
				File thumb = new File(downloadPath, "Thumbnail/Thumbnail_" + f.getName());
				write(thumb, frames.get(0));
				byte[] p = thumb.getPath().getBytes();
				int secs = f.getName().endsWith(".jpg") ? 0 : frames.size() / FPS;
				reply(6, 0, ByteBuffer.allocate(9 + p.length).order(ByteOrder.LITTLE_ENDIAN)
						.put((byte) 1).putShort((short) index).putInt(secs).putShort((short) p.length).put(p).array(), 0);
				return;
			}
			File dst = new File(downloadPath, f.getName());
			byte[] data = read(f);
			write(dst, new byte[0]);
			for (int step = 1; step <= 10; step++) {
				sleep(100);
				if (abort) {
					return;
				}
				append(dst, Arrays.copyOfRange(data, data.length * (step - 1) / 10, data.length * step / 10));
				reply(6, 1, new byte[] {0, (byte) (step * 10)}, 0);
			}
			byte[] p = dst.getPath().getBytes();
			reply(6, 1, ByteBuffer.allocate(5 + p.length).order(ByteOrder.LITTLE_ENDIAN)
					.put((byte) 1).putShort((short) index).putShort((short) p.length).put(p).array(), 0);
		});
	}

	/** Start (or resume), pause, stop, seek to pos seconds, delete, exit, lock (pos 0) or unlock; each answered type 9. */
	@Implementation
	protected int naSendPlayback(final int cmd, final int index, final long pos) {
		return run(() -> {
			File f = file(index);
			switch (cmd) {
			case GPStreamAgent.E_Playback_Start:
				// a paused file resumes, any other starts from its beginning
				if (f != null && (playIndex != index || !paused)) {
					playing = frames(f);
					playFrame = 0;
				}
				playIndex = f == null ? -1 : index;
				paused = false;
				break;
			case GPStreamAgent.E_Playback_Pause: paused = true; break;
			case GPStreamAgent.E_Playback_Seek: playFrame = (int) pos * FPS; break;
			case GPStreamAgent.E_Playback_Stop:
			case GPStreamAgent.E_Playback_Exit: playIndex = -1; break;
			case GPStreamAgent.E_Playback_Delete:
				if (f != null && f.delete()) {
					files.remove(index);
				}
				break;
			case GPStreamAgent.E_Playback_Lock:
				if (f != null) {
					String name = pos == 0 ? f.getName().replace("MOVI", "LOCK") : f.getName().replace("LOCK", "MOVI");
					File to = new File(f.getParentFile(), name);
					if (f.renameTo(to)) {
						files.set(index, to);
					}
				}
				break;
			}
			reply(9, cmd, new byte[] {0}, 0);
		});
	}

	private static GPStreamAgent agent() {
		return GPStreamAgent.getInstance();
	}

	/** Gives a command to the library's thread: dropped (-1) while it is not started or has no accessory. */
	private static int run(Runnable command) {
		if (agent == null || !attached) {
			return -1;
		}
		agent.execute(() -> guard(command));
		return 0;
	}

	/** An error in a command or a frame is printed, as the library would log it. */
	private static void guard(Runnable command) {
		try {
			command.run();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static void reply(int type, int param, byte[] data, int error) {
		agent().CommandCallBack(0, type, new byte[] {(byte) param}, new byte[] {(byte) mode}, 0, data, error);
	}

	private static boolean sd() {
		return card != null && card.isDirectory();
	}

	/** The card's files, oldest first. */
	private static List<File> list() {
		List<File> list = new ArrayList<File>();
		File[] all = sd() ? card.listFiles() : null;
		if (all != null) {
			for (File f : all) {
				if (f.isFile() && !f.getName().startsWith(".")) {
					list.add(f);
				}
			}
		}
		list.sort((a, b) -> a.lastModified() != b.lastModified() ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
		return list;
	}

	private static File file(int i) {
		return i >= 0 && i < files.size() ? files.get(i) : null;
	}

	/** The number in the file's name (MOVI0012.avi: 12), else dflt. */
	private static int number(File f, int dflt) {
		String digits = f.getName().replaceAll("\\..*|\\D", "");
		return digits.isEmpty() ? dflt : Integer.parseInt(digits);
	}

	/**
	 * The JPEG frames (FF D8 ... FF D9) of a file, for both camera stand-ins. Markers nest, so a
	 * frame's own embedded thumbnail stays inside it; bytes between frames are skipped.
	 */
	public static List<byte[]> frames(File f) {
		List<byte[]> frames = new ArrayList<byte[]>();
		byte[] b = read(f);
		for (int i = 0, start = 0, depth = 0; i + 1 < b.length; i++) {
			if (b[i] == (byte) 0xff && b[i + 1] == (byte) 0xd8) {
				if (depth++ == 0) {
					start = i;
				}
			} else if (b[i] == (byte) 0xff && b[i + 1] == (byte) 0xd9 && depth > 0 && --depth == 0) {
				frames.add(Arrays.copyOfRange(b, start, i + 2));
			}
		}
		return frames;
	}

	private static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	static void write(File f, byte[] data) {
		try {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void append(File f, byte[] data) {
		try {
			Files.write(f.toPath(), data, java.nio.file.StandardOpenOption.APPEND);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** AOADevice.naResetUSB: the reset ends the library's session with the camera. */
	@Implements(value = AOADevice.class, isInAndroidSdk = false)
	public static class ShadowAOADevice {
		@Implementation
		protected static boolean naResetUSB(int fd) {
			if (agent != null) {
				end();
			}
			return true;
		}
	}
}
