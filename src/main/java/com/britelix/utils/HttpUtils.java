/*
 * Holds one blocking HTTP GET helper that streams the body to a file in 64 KB chunks, with
 * 10-second connect and read timeouts. It must run off the main thread, where Android refuses
 * network calls.
 */
package com.britelix.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

public class HttpUtils {

	// Downloads url to path, creating its folder. A failed download leaves no file.
	public static boolean downFile(Context context, String url, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A reply other than 200 returns false before the file is opened, so no file is
			// created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[64 * 1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
