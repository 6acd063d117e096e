/*
 * Stand-in for the ffmpeg library behind com.britelix.video.ffmpegWrapper (the player) and
 * com.britelix.video.VideoRecorder (the recorder). A plain renderer: the player keeps the last
 * frame pushed while a stream is open and posts the status messages ffmpegPlayerView reads
 * (1 when the opened stream's first frame arrives, 2 when it is stopped); the snapshot is that
 * JPEG frame. The recorder writes the frames and sound it gets into the named file one after
 * another and reports its saving (0 with the total of frames, 1, 2 when done).
 */
package com.britelix.host;

import android.os.Handler;

import com.britelix.video.VideoRecorder;
import com.britelix.video.ffmpegWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = ffmpegWrapper.class, isInAndroidSdk = false)
public class ShadowFfmpegWrapper {
	private static volatile byte[] frame;
	private static volatile boolean open, playing;

	@Resetter
	public static void reset() {
		frame = null;
		open = playing = false;
	}

	@Implementation
	protected void naCustomProtocol(String sdk, String userInfo, String url) {
		open = true;
		playing = false;
	}

	@Implementation
	protected void naStop() {
		if (open) {
			open = playing = false;
			frame = null;
			post(2);
		}
	}

	@Implementation
	protected void naPushCustomPacket(byte[] data, int size, int type, long timestamp) {
		if (!open) {
			return;
		}
		byte[] f = new byte[size];
		System.arraycopy(data, 0, f, 0, size);
		frame = f;
		if (!playing) {
			playing = true;
			post(1);
		}
	}

	@Implementation
	protected void naSaveSnapshot(String file) {
		byte[] f = frame;
		if (f != null) {
			ShadowGPStreamAgent.write(new File(file), f);
		}
	}

	/** The frame, its width and height (from the JPEG's frame header) and kind 0 (JPEG). */
	@Implementation
	protected int naGetVideoData(byte[] videoData, int[] head) {
		byte[] f = frame;
		if (f == null || f.length > videoData.length) {
			return 0;
		}
		System.arraycopy(f, 0, videoData, 0, f.length);
		head[0] = head[1] = head[2] = 0;
		for (int i = 2; i + 8 < f.length; i++) {
			if (f[i] == (byte) 0xff && (f[i + 1] & 0xfc) == 0xc0) {
				head[1] = (f[i + 5] & 0xff) << 8 | f[i + 6] & 0xff;
				head[0] = (f[i + 7] & 0xff) << 8 | f[i + 8] & 0xff;
				break;
			}
		}
		return f.length;
	}

	private static void post(int what) {
		Handler handler = ReflectionHelpers.getStaticField(ffmpegWrapper.class, "mViewHandler");
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	@Implements(value = VideoRecorder.class, isInAndroidSdk = false)
	public static class ShadowVideoRecorder {
		@RealObject
		private VideoRecorder recorder;
		private OutputStream out;
		private String file;
		private int frames;

		@Implementation
		protected synchronized boolean naSaveMp4Begin(String file, int videoBitRate, int width, int height, int audioBitRate, int audioSampleRate, int audioChannel) {
			try {
				out = new FileOutputStream(file);
			} catch (Exception e) {
				return false;
			}
			this.file = file;
			frames = 0;
			return true;
		}

		@Implementation
		protected synchronized void naSaveMp4Frame(byte[] data, int size, int type, int width, int height) {
			try {
				if (out != null && size > 0) {
					out.write(data, 0, size);
					frames += type == 3000001 ? 0 : 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Implementation
		protected synchronized void naSaveMp4Finish(boolean bCancel) {
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			out = null;
			if (bCancel) {
				new File(file).delete();
				return;
			}
			report(0, frames);
			report(1, frames);
			report(2, frames);
		}

		private void report(int type, int value) {
			ReflectionHelpers.callInstanceMethod(recorder, "onProcessNative", ClassParameter.from(int.class, type), ClassParameter.from(int.class, value));
		}
	}
}
