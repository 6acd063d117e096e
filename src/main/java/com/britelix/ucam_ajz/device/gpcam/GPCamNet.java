/*
 * Runs three parts for the GP Wi-Fi camera, each with its own start and stop call. A connectivity
 * receiver records whether the active network is a connected Wi-Fi. A location listener on the GPS
 * and network providers keeps the newest fix in a volatile field. A UDP server thread on port 8600
 * answers any datagram with that fix as text. The listener writes the location and the server
 * thread reads it, so getGpsValue copies it to a local before use.
 */
package com.britelix.ucam_ajz.device.gpcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Locale;

/**
 * The phone's side of the GP Wi-Fi camera: follows the Wi-Fi state, keeps the phone's last
 * location and answers each datagram on GPS_PORT with it.
 */
public class GPCamNet {

	private static final String TAG = "GPCamNet";
	private static final int GPS_PORT = 8600;

	private Context mContext;
	/**
	 * This flag stops a second registration, and it stops unregistering a receiver that was never
	 * registered, which would throw.
	 */
	private boolean mbWifiReceiver = false;
	private boolean mbWifiConnected = false;
	private DatagramSocket mSocket;
	private volatile Location mLocation;

	public GPCamNet(Context context){
		mContext = context;
	}

	private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Any other active network, or none at all, counts as not connected.
			mbWifiConnected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
			Log.d(TAG, "wifi connected " + mbWifiConnected);
		}
	};

	/**
	 * Called on every service start: registers once.
	 */
	public void registerWiFiReceiver(){
		if(mbWifiReceiver){
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mWifiReceiver, filter);
		mbWifiReceiver = true;
	}

	public void unregisterWiFiReceiver(){
		if(mbWifiReceiver){
			mContext.unregisterReceiver(mWifiReceiver);
			mbWifiReceiver = false;
		}
	}

	/**
	 * Answers every datagram received on GPS_PORT with getGpsValue(). Closing the socket ends the
	 * thread.
	 */
	public void startDatagramServer(){
		// A second call while the server runs does nothing. After stopDatagramServer the field is
		// null again, so a new socket can be opened.
		if(mSocket != null){
			return;
		}
		DatagramSocket server = null;
		try {
			// The socket is created unbound so that address reuse can be set before bind, letting
			// a new socket take the port soon after the old one closed.
			server = new DatagramSocket(null);
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(GPS_PORT));
		} catch (SocketException e) {
			Log.e(TAG, "cannot open port " + GPS_PORT, e);
			if(server != null){
				server.close();
			}
			return;
		}
		mSocket = server;
		// The thread keeps its own reference, so stopDatagramServer can clear mSocket while the
		// loop still sees the closed socket and ends.
		final DatagramSocket socket = server;
		new Thread(){
			public void run() {
				byte[] buf = new byte[1024];
				while(!socket.isClosed()){
					try {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						// receive blocks until a datagram arrives. Closing the socket makes it
						// throw, and the isClosed check then ends the loop without logging.
						socket.receive(packet);
						// With no location yet, an empty datagram is sent back to the sender.
						byte[] data = getGpsValue().getBytes();
						socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
					} catch (IOException e) {
						if(!socket.isClosed()){
							Log.e(TAG, "datagram error", e);
						}
					}
				}
			}
		}.start();
	}

	public void stopDatagramServer(){
		if(mSocket != null){
			mSocket.close();
			mSocket = null;
		}
	}

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public void addGpsLocation(){
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : lm.getAllProviders()) {
				if(LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)){
					// Updates come at most every 1000 ms, with no minimum distance. Whichever of
					// the two providers reports last sets mLocation.
					lm.requestLocationUpdates(provider, 1000, 0, mLocationListener);
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission", e);
		}
	}

	public void removeGpsLocation(){
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(mLocationListener);
	}

	/**
	 * "$GPS,latitude,longitude,speed m/s,bearing,time ms" of the last location, "" without one.
	 */
	public String getGpsValue(){
		Location location = mLocation;
		if(location == null){
			return "";
		}
		// Locale.US keeps a dot as the decimal mark whatever the phone's language. For example,
		// latitude 31.2304, longitude 121.4737, speed 0 and bearing 0 give
		// "$GPS,31.230400,121.473700,0.0,0.0," followed by the fix time in milliseconds.
		return String.format(Locale.US, "$GPS,%.6f,%.6f,%.1f,%.1f,%d", location.getLatitude(),
				location.getLongitude(), location.getSpeed(), location.getBearing(), location.getTime());
	}
}
