/*
 * Holds the app's version and update helpers. getPhoneAppInfo reads the server's update.json and
 * makes sure the named .apk is in the update folder. getVersionCodeFromApk and getVersionCode give
 * the two version codes that a caller compares to decide whether that file is newer than the
 * installed app.
 */
package com.britelix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.britelix.ucam_ajz.R;

public class AppUtils {

	/**
	 * Filled from update.json: vercode is the server's version code, filename is the .apk name
	 * under both update_url and the update folder, and bforce is the "force" flag.
	 */
	public static class UpdateInfo {
		public int vercode;
		public String filename;
		public boolean bforce;
	}

	/**
	 * Reads update.json ({"vercode":N,"filename":"x.apk","force":b}) from the update server and
	 * downloads the named .apk into the update folder when it is not there yet. Null when the
	 * server has none or anything fails.
	 */
	public static UpdateInfo getPhoneAppInfo(Context context) {
		String url = context.getString(R.string.update_url);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url + "update.json").openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200, such as 404 when the server has no update.json, gives
			// null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			UpdateInfo info = new UpdateInfo();
			info.vercode = json.getInt("vercode");
			info.filename = json.getString("filename");
			info.bforce = json.getBoolean("force");
			File apk = new File(MainUtils.getUpdatePath(context), info.filename);
			// An .apk already present under that name is neither downloaded again nor checked. A
			// failed download returns null.
			if (!apk.exists() && !HttpUtils.downFile(context, url + info.filename, apk.getAbsolutePath())) {
				return null;
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// The versionCode of the .apk at apkPath, or 0 when it is not the package pkg.
	public static int getVersionCodeFromApk(Context context, String apkPath, String pkg) {
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		if (info != null && pkg.equals(info.packageName)) {
			return info.versionCode;
		}
		return 0;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
