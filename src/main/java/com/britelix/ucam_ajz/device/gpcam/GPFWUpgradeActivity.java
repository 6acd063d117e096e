package com.britelix.ucam_ajz.device.gpcam;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.britelix.ucam_ajz.R;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The GP Wi-Fi camera's firmware update. Only its helpers are used (by DeviceService's firmware
 * check): update_gcam.json in the cache folder names the newest firmware, whose bin is kept as
 * gpcamver/<version> there.
 */
public class GPFWUpgradeActivity extends Activity {

	private static final String TAG = "GPFWUpgrade";

	public static class GpCamBinInfo {
		public String deviceid;
		public String newversion;
		public String md5;
		public String url;
	}

	/**
	 * The firmware named by the json file {"deviceid","newversion","md5","url"}, null when the
	 * file is missing or not that json.
	 */
	public static GpCamBinInfo getBinInfo(String jsonPath){
		File file = new File(jsonPath);
		if(!file.isFile()){
			return null;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] data = new byte[(int) file.length()];
			in.readFully(data);
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			GpCamBinInfo info = new GpCamBinInfo();
			info.deviceid = json.getString("deviceid");
			info.newversion = json.getString("newversion");
			info.md5 = json.getString("md5");
			info.url = json.getString("url");
			return info;
		} catch (IOException | JSONException e) {
			Log.e(TAG, "bad " + jsonPath, e);
			return null;
		}
	}

	/**
	 * True when newVersion is newer: dotted numbers compared part by part ("1.10" > "1.9"),
	 * other versions compared as text.
	 */
	public static boolean checkNewVersion(String curVersion, String newVersion){
		String[] cur = curVersion.split("\\.");
		String[] nv = newVersion.split("\\.");
		try {
			for (int i = 0; i < Math.max(cur.length, nv.length); i++) {
				int c = i < cur.length ? Integer.parseInt(cur[i].trim()) : 0;
				int n = i < nv.length ? Integer.parseInt(nv[i].trim()) : 0;
				if(n != c){
					return n > c;
				}
			}
			return false;
		} catch (NumberFormatException e) {
			return newVersion.compareTo(curVersion) > 0;
		}
	}

	/**
	 * Deletes the downloaded firmware files and update_gcam.json.
	 */
	public static void deleteGpUpateFile(Context context){
		String cache = MainUtils.getCachePath(context);
		File[] files = new File(cache + "/gpcamver").listFiles();
		if(files != null){
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		new File(cache + "/update_gcam.json").delete();
	}

	/**
	 * Fetches update_gcam.json from the update server into the cache folder; true on success.
	 * bShow is not used: its one caller, the background check, passes false.
	 */
	public static boolean getupdateJsonText(Context context, boolean bShow){
		String url = context.getString(R.string.update_url) + "update_gcam.json";
		return HttpUtils.downFile(context, url, MainUtils.getCachePath(context) + "/update_gcam.json");
	}
}
