package com.britelix.ucam_ajz.device.gpusbcam;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.britelix.host.GPAccessoryHost;
import com.britelix.host.ShadowFfmpegWrapper;
import com.britelix.host.ShadowGPStreamAgent;
import com.britelix.ucam_ajz.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * GP camera test cards and the steps that run them. As a rule it resets the camera and player
 * stand-ins before and after each test (Robolectric calls no resetter of a listed shadow).
 */
public class GpCard extends TemporaryFolder {

	@Override
	protected void before() throws Throwable {
		ShadowGPStreamAgent.reset();
		ShadowFfmpegWrapper.reset();
		super.before();
	}

	@Override
	protected void after() {
		ShadowGPStreamAgent.reset();
		ShadowFfmpegWrapper.reset();
		super.after();
	}

	/** A card in a new folder from "NAME yyyy-MM-dd HH:mm:ss FRAMES" lines. */
	public File make(String... files) throws Exception {
		File card = newFolder();
		for (String line : files) {
			String[] f = line.split(" ");
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int i = 0; i < Integer.parseInt(f[3]); i++) {
				data.write(frame(f[0] + i));
			}
			File file = new File(card, f[0]);
			Files.write(file.toPath(), data.toByteArray());
			file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f[1] + " " + f[2]).getTime());
		}
		return card;
	}

	/** A 16x9 JPEG carrying the text in a comment segment. */
	public static byte[] frame(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "jpg", out);
		byte[] jpeg = out.toByteArray();
		out.reset();
		out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xfe, 0, (byte) (text.length() + 2)});
		out.write(text.getBytes());
		out.write(jpeg, 2, jpeg.length - 2);
		return out.toByteArray();
	}

	/** Plugs the camera in with the card and waits until its preview shows it connected. */
	public static GPUCamPreviewActivity connect(File card) throws Exception {
		final Activity preview = GPAccessoryHost.attach(RuntimeEnvironment.getApplication(), card);
		until(() -> preview.findViewById(R.id.gpcam_connect_buttom).getVisibility() == View.GONE);
		return (GPUCamPreviewActivity) preview;
	}

	/** Runs the main looper at the pace of the camera's thread until the condition holds (at most 20 s). */
	public static void until(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
		}
	}

	public static void idle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		for (long t = System.currentTimeMillis(); t < end; ) {
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(now - t, TimeUnit.MILLISECONDS);
			t = now;
		}
	}
}
