package com.britelix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

/**
 * The app's folders and small file/time helpers. Every folder lives under the app's external
 * files dir (the files dir when there is none) and is created when asked for.
 */
public class MainUtils {

	private static String getDir(Context context, String name) {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static void setStatusBarColor(Activity activity, int color) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().setStatusBarColor(color);
	}

	// The car camera writes its thumb/ and download/ folders under this path.
	public static String getDataPath(Context context) {
		String path = getDir(context, "data");
		new File(path, "thumb").mkdirs();
		new File(path, "download").mkdirs();
		return path;
	}

	// Saved photos and videos; the album reads them from here.
	public static String getMediaDataPath(Context context) {
		return getDir(context, "media");
	}

	public static String getCachePath(Context context) {
		return getDir(context, "cache");
	}

	// Ends with a separator. The GP camera's downloads and its Thumbnail/ folder go here.
	public static String getCacheVideoPath(Context context) {
		String path = getDir(context, "cache" + File.separator + "video");
		new File(path, "Thumbnail").mkdirs();
		return path + File.separator;
	}

	public static String getUpdatePath(Context context) {
		return getDir(context, "update");
	}

	// "mm:ss", or "h:mm:ss" from one hour on.
	public static String makeTimeString(Context context, long secs) {
		if (secs >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
		}
		return String.format(Locale.US, "%02d:%02d", secs / 60, secs % 60);
	}

	public static void notificationGallery(File file, Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	public static boolean copyFile(String src, String dst) {
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buf = new byte[64 * 1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean checkMd5(String path, String md5) {
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[64 * 1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				digest.update(buf, 0, len);
			}
			in.close();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString().equalsIgnoreCase(md5);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// A null format means "yyyy-MM-dd HH:mm:ss". Returns null when the text does not parse.
	public static Date parseServerTime(String time, String format) {
		if (format == null) {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		try {
			return new SimpleDateFormat(format, Locale.US).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}
}
