/*
 * Stand-in for the app's update server (R.string.update_url): a static file server on 127.0.0.1
 * serving one folder, with update.json {"vercode":N,"filename":"x.apk","force":b}, that .apk,
 * update_gcam.json {"deviceid","newversion","md5","url"} and the firmware bin. It listens on the
 * port of the app's update address (a resource, 8080), so one runs at a time; another run on
 * the same machine waits for the port.
 */
package com.britelix.host;

import android.content.Context;

import com.britelix.ucam_ajz.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

public class UpdateServer {

	private static HttpServer server;

	public static void start(Context context, final File folder) throws IOException, InterruptedException {
		stop();
		int port = new URL(context.getString(R.string.update_url)).getPort();
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (BindException e) {
				if (i == 100) {
					throw e;
				}
				// Another run on this machine serves now: wait for the port.
				Thread.sleep(300);
			}
		}
		server.createContext("/", (HttpExchange exchange) -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public static void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}
}
