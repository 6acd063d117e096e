package com.britelix.ucam_ajz.device.carcamera;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.britelix.host.PhoneHost;
import com.britelix.host.ShadowUCamDevice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test cards for the car camera stand-in (ShadowUCamDevice) and the steps that run them. As a rule
 * it resets the stand-in and UCamDevice's callbacks before and after each test.
 */
public class CarCard extends TemporaryFolder {

	@Override
	protected void before() throws Throwable {
		ShadowUCamDevice.reset();
		super.before();
	}

	@Override
	protected void after() {
		ShadowUCamDevice.reset();
		super.after();
	}

	/** A card in a new folder: camera.txt holds the info lines; a video gets two frames, a picture one. */
	public File make(String info, String... files) throws Exception {
		File card = newFolder();
		Files.write(new File(card, "camera.txt").toPath(), info.getBytes());
		for (String name : files) {
			File f = new File(card, name);
			f.getParentFile().mkdirs();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(frame(name + " 0"));
			if (name.endsWith(".avi")) {
				data.write(frame(name + " 1"));
			}
			Files.write(f.toPath(), data.toByteArray());
		}
		return card;
	}

	private static byte[] jpeg;

	/** A small black JPEG carrying the text in a comment segment, so frames differ. */
	public static byte[] frame(String text) throws Exception {
		if (jpeg == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "jpg", out);
			jpeg = out.toByteArray();
		}
		byte[] comment = text.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xfe, 0, (byte) (comment.length + 2)});
		out.write(comment);
		out.write(jpeg, 2, jpeg.length - 2);
		return out.toByteArray();
	}

	/** Starts the app's service, mounts the card and lets the session's start commands go out. */
	public static void mount(File card) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PhoneHost.startServices(app);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
		idle(5000);
	}

	/** Runs the main looper for ms milliseconds in 10 ms steps, letting the camera's thread answer each step. */
	public static void idle(int ms) throws Exception {
		for (int i = 0; i < ms / 10; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			ShadowUCamDevice.sync();
		}
	}
}
