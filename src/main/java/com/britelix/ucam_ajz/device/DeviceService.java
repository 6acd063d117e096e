/*
 * Runs as a long-lived background service that opens a USB camera session through UCamDevice,
 * sends the camera its settings and the clock once it reports that it has begun, and passes the
 * phone's GPS position to a network camera through CamWrapper. Two handlers do the work: mHandler
 * runs app and GPCam firmware update checks on worker threads and the repeating GPS relay, while
 * mUsbHandler turns message codes into UCamDevice commands. Broadcast receivers for USB, media
 * mount, screen-on and clock changes, and the onBegin/onEnd status callbacks, only schedule those
 * messages, usually with delays that space out the commands sent to the device. onCreate must run
 * before onStartCommand, because onStartCommand uses the mGpCamNet that onCreate builds.
 */
package com.britelix.ucam_ajz.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_ajz.AppUpdateActivity;
import com.britelix.ucam_ajz.R;
import com.britelix.ucam_ajz.device.gpcam.GPCamNet;
import com.britelix.ucam_ajz.device.gpcam.GPCamPreference;
import com.britelix.ucam_ajz.device.gpcam.GPFWUpgradeActivity;
import com.britelix.utils.AppUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;

import tortenia.com.GPCamLib.CamWrapper;

import java.io.File;
import java.util.Date;

public class DeviceService extends Service implements UCamDevice.UCamDevcieStatusCallback {
	
	/**
	 * Message codes for mHandler. They share numeric values with the mUsbHandler codes below (3 is
	 * a GPS relay on mHandler but a version query on mUsbHandler), so a code only has meaning
	 * together with the handler it is sent to.
	 */
	private static final int HANDLE_UPDATE_APP = 1;
	private static final int HANDLE_UPDATE_GPCAM = 2;
	private static final int HANDEL_UPDATE_GPS = 3;
	
	/**
	 * Message codes for mUsbHandler; most handled codes send one UCamDevice command, and a few
	 * send several or clear files instead.
	 */
	private static final int HANDEL_USB_START = 1;
	private static final int HANDEL_USB_GETDEVICE = 2;
	private static final int HANDEL_USB_GETVERSION = 3;
	private static final int HANDEL_USB_SETIMAGESTATUS = 4;
	private static final int HANDEL_USB_SETGSENSOR = 5;
	private static final int HANDEL_USB_SETENABLEAUDIO = 6;
	private static final int HANDEL_USB_SETPARKJIANKONG = 7;
	private static final int HANDEL_USB_SETGPSENABLE = 8;
	private static final int HANDEL_USB_SENDRECOEDTIME = 9;
	private static final int HANDEL_USB_SENDTIMEINFO = 10;
	private static final int HANDEL_USB_STARTRECODE =11;
	private static final int HANDEL_USB_SETSSLY = 12;
	private static final int HANDEL_USB_UPDATESTATUS = 13;
	private static final int HANDEL_USB_UPDATEDEVICEBEGIN = 14;
	private static final int HANDEL_USB_UPDATEDEVICEEND = 15;
	private static final int HANDEL_USB_UPDATEVERSION = 16;
	private static final int HANDEL_USB_GETBATTERYINFO = 17;
	private static final int HANDEL_USB_GETDEVICESTATUS2 = 18;
	private static final int HANDEL_USB_GETSDSIZE = 19;
	
	/**
	 * Built without an explicit Looper, so it binds to the looper of the thread that creates the
	 * service; Runnables posted to it from the worker threads below therefore run on that thread,
	 * where the Toast and startActivity calls are made.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLE_UPDATE_APP:
				// Runs on a new thread because it lists the update folder and reads version codes
				// from APK files.
				new Thread(){
					public void run() {
						// A null result ends the check; otherwise info's version code and file
						// name are the starting candidates.
						AppUtils.UpdateInfo info = AppUtils.getPhoneAppInfo(DeviceService.this);
						if(info != null){
							int code = info.vercode;
							String filename = info.filename;
							File []files = new File(MainUtils.getUpdatePath(DeviceService.this)).listFiles();
							if(files != null){
								// First pass keeps the highest version code among the .apk files.
								// Example: info.vercode 40, a.apk at 42, b.apk at 41 gives code 42
								// and filename a.apk.
								for (int i = 0; i < files.length; i++) {
									if(!files[i].isFile()){
										continue;
									}
									String file2 = files[i].getName();
									if(file2.endsWith(".apk")){
										int code2 = AppUtils.getVersionCodeFromApk(DeviceService.this, files[i].getAbsolutePath(), getPackageName());
										if(code2 > code){
											code = code2;
											filename = file2;
										}
									}
								}
								// Second pass deletes every .apk except the chosen one; if no
								// local file beat info's code, every .apk not named info.filename
								// is deleted.
								for (int i = 0; i < files.length; i++) {
									if(!files[i].isFile()){
										continue;
									}
									String file2 = files[i].getName();
									if(file2.endsWith(".apk")){
										if(!file2.equals(filename)){
											files[i].delete();
										}
									}
								}
							}
							// Acts only when the chosen code is above the installed version code;
							// a forced update opens AppUpdateActivity, any other update shows a
							// toast.
							if(code > AppUtils.getVersionCode(DeviceService.this)){
								if(info.bforce){
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Intent intent = new Intent();
											intent.setClass(DeviceService.this, AppUpdateActivity.class);
											// Needed because the activity is started from a
											// Service context rather than from an activity.
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										}
									});
								}else{
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(DeviceService.this, R.string.app_has_update, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
					};
				}.start();
				break;
			case HANDLE_UPDATE_GPCAM:
				// Firmware download runs on a new thread because it reads the cached JSON, may
				// fetch it again and may download the file.
				new Thread(){
					@Override
					public void run() {
						String updatejsonname = MainUtils.getCachePath(DeviceService.this) + "/update_gcam.json";
						String deviceid = GPCamPreference.get().getGpCamDeviceId();
						String updateversion = GPCamPreference.get().getGpCamVersion();
						GPFWUpgradeActivity.GpCamBinInfo bininfo = GPFWUpgradeActivity.getBinInfo(updatejsonname);
						// With the cached JSON, a matching device id plus a newer version means a
						// bin file may already be here; if its MD5 matches there is nothing to do,
						// otherwise the stale update files are deleted.
						if(bininfo != null &&!TextUtils.isEmpty(deviceid) 
								&& !TextUtils.isEmpty(updateversion) && deviceid.equals(bininfo.deviceid) &&
								GPFWUpgradeActivity.checkNewVersion(updateversion, bininfo.newversion)){
							if(MainUtils.checkMd5(MainUtils.getCachePath(DeviceService.this) + "/gpcamver/" +bininfo.newversion, bininfo.md5)){
								return;
							}else{
								GPFWUpgradeActivity.deleteGpUpateFile(DeviceService.this);
							}
						}
						// Fetches the update JSON again; a false result ends the check.
						if(!GPFWUpgradeActivity.getupdateJsonText(DeviceService.this,false)){
							return;
						}
						bininfo = GPFWUpgradeActivity.getBinInfo(updatejsonname);
						// Repeats the same match on the new JSON, downloads only if the bin file
						// is missing, then deletes the update files on an MD5 mismatch so that a
						// later call starts over.
						if(bininfo != null &&!TextUtils.isEmpty(deviceid) 
								&& !TextUtils.isEmpty(updateversion) && deviceid.equals(bininfo.deviceid) &&
								GPFWUpgradeActivity.checkNewVersion(updateversion, bininfo.newversion)){
							String binPath = MainUtils.getCachePath(DeviceService.this) + "/gpcamver/" +bininfo.newversion;
							File file = new File(binPath);
							if(!file.exists()){
								HttpUtils.downFile(DeviceService.this, bininfo.url, binPath);
							}
							if(!MainUtils.checkMd5(binPath, bininfo.md5)){
								GPFWUpgradeActivity.deleteGpUpateFile(DeviceService.this);
							}
						}
					}
				}.start();
				break;
			case HANDEL_UPDATE_GPS:
				// Forward the phone's GPS position to the connected camera, repeating every two seconds
				if(CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2 && CamWrapper.m_nModeStatus == 0){
					byte[] gpsData = mGpCamNet.getGpsValue().getBytes();
					CamWrapper.getComWrapperInstance().GPCamSendGps(gpsData, gpsData.length);
				}
				// Removing before resending leaves one pending GPS message even when
				// onStartCommand or onBegin have also queued one.
				mHandler.removeMessages(HANDEL_UPDATE_GPS);
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPS, 2000);
				break;
			
			}
			
		}
	};
	
	/**
	 * Hands the service instance to clients that bind to it.
	 */
	public class DeviceCoreBinder extends Binder {
		public DeviceService getService(){
			return DeviceService.this;
		}
	}
	
	
	public static final String DEVICE_UPDATE = "com.britelix.carcamera.ucam_ajz.UPDATE_DEVICE";
	public static final String ACTION_AOA_PERMISSION="com.britelix.ucam_ajz.device.gpusbcam.action.AOA_PERMISSION";
	/**
	 * Returned from every onBind call.
	 */
	private DeviceCoreBinder mBinder = new DeviceCoreBinder();
	
	private GPCamNet mGpCamNet;
	private UCamPreference mPreference;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Registering here lets onBegin and onEnd below drive the device command sequence.
		UCamDevice.get().addStatusCallback(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, filter);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_MEDIA_EJECT);
		filter2.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter2.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry file: URIs, and a filter without a matching data scheme would not
		// receive them.
		filter2.addDataScheme("file");
		registerReceiver(mMediaReceiver, filter2);
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mOtherReceiver, filter3);

		IntentFilter filter4 = new IntentFilter();
		filter4.addAction(Intent.ACTION_DATE_CHANGED);
		filter4.addAction(Intent.ACTION_TIME_CHANGED);
		filter4.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, filter4);
		// From Android O on, the service goes to the foreground with a minimum-importance
		// notification on channel "40" and notification id 2.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			String channelId = "40";
			String channelName = AppUtils.getAppName(this);
			int importance = NotificationManager.IMPORTANCE_MIN;
			createNotificationChannel(notificationManager, channelId, channelName, importance);
			android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this, channelId);
			builder.setAutoCancel(true);
			Notification notification = builder.build();
			startForeground(2, notification);
		}
		// mGpCamNet and mPreference are built after the receivers are registered; the USB start is
		// queued without delay so a session attempt begins at creation.
		mGpCamNet = new GPCamNet(this);
		mPreference = new UCamPreference(this);
		mUsbHandler.sendEmptyMessage(HANDEL_USB_START);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops mGpCamNet's WiFi receiver, datagram server and GPS listener, unregisters all four
		// receivers and clears pending messages before detaching from UCamDevice and destroying
		// it.
		mGpCamNet.unregisterWiFiReceiver();
		mGpCamNet.stopDatagramServer();
		mGpCamNet.removeGpsLocation();
		unregisterReceiver(mUsbReceiver);
		unregisterReceiver(mMediaReceiver);
		unregisterReceiver(mOtherReceiver);
		unregisterReceiver(mTimeReceiver);
		mUsbHandler.removeMessages(HANDEL_USB_START);
		mUsbHandler.removeMessages(HANDEL_UPDATE_GPS);
		mUsbHandler.removeMessages(HANDEL_USB_SETIMAGESTATUS);
		mUsbHandler.removeMessages(HANDEL_USB_SETGSENSOR);
		mUsbHandler.removeMessages(HANDEL_USB_SETENABLEAUDIO);
		mUsbHandler.removeMessages(HANDEL_USB_SETPARKJIANKONG);
		mUsbHandler.removeMessages(HANDEL_USB_SETGPSENABLE);
		mUsbHandler.removeMessages(HANDEL_USB_SENDRECOEDTIME);
		mUsbHandler.removeMessages(HANDEL_USB_SENDTIMEINFO);
		mUsbHandler.removeMessages(HANDEL_USB_STARTRECODE);
		mUsbHandler.removeMessages(HANDEL_USB_SETSSLY);
		mUsbHandler.removeMessages(HANDEL_USB_UPDATESTATUS);
		mUsbHandler.removeMessages(HANDEL_USB_UPDATEDEVICEBEGIN);
		mUsbHandler.removeMessages(HANDEL_USB_UPDATEDEVICEEND);
		mUsbHandler.removeMessages(HANDEL_USB_GETBATTERYINFO);
		mUsbHandler.removeMessages(HANDEL_USB_GETDEVICESTATUS2);
		mHandler.removeMessages(HANDEL_UPDATE_GPS);
		UCamDevice.get().removeStatusCallback(this);
		UCamDevice.get().destoryUCamDevice();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand can run many times; removing first keeps one app check pending, 5 s after
		// the latest start.
		mHandler.removeMessages(HANDLE_UPDATE_APP);
		mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_APP, 5*1000);
		mGpCamNet.registerWiFiReceiver();
		mGpCamNet.startDatagramServer();
		// Repeated starts can queue several GPS messages, but the first one handled removes the
		// others.
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPS, 2*1000);
		mGpCamNet.addGpsLocation();
		return super.onStartCommand(intent, START_STICKY, startId);			
	}
	
	/**
	 * Requests an app update check about 10 ms from now, replacing any check still pending.
	 */
	public void checkUpdateApp(){
		mHandler.removeMessages(HANDLE_UPDATE_APP);
		mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_APP, 10);
	}
	
	/**
	 * Requests a GPCam firmware check about 20 ms from now, replacing any check still pending.
	 */
	public void checkUpdateGPCam(){
		mHandler.removeMessages(HANDLE_UPDATE_GPCAM);
		mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_GPCAM, 20);
	}
	
	/**
	 * Name of a USB device attached while no UCam session was running; only a detach with this
	 * same name stops the session.
	 */
	private String usbname = null;
	
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    
		    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
		        UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		        if (device != null) {
		        	// A device attached during an active session does not replace the recorded
		        	// name.
		        	if(!UCamDevice.get().isStartedUcam()){
		        		usbname = device.getDeviceName();
		        	}
		        	Log.d("Hz", "usb attached name "+device.getDeviceName());
		        	Log.e("Hz", "pid vid =  "+device.getProductId()+"   "+device.getVendorId());
		        }
		    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
		        UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		        if (device != null) {
		        	Log.d("Hz", "usb detached name "+device.getDeviceName());
		        	if(usbname != null && usbname.equals(device.getDeviceName())){
		        		UCamDevice.get().stopUcam();
		        		usbname = null;
		        	}
		        	Log.e("Hz", "pid vid =  "+device.getProductId()+"   "+device.getVendorId());
		        }
		    }
		}
	};
	
	private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A mount replaces any pending start with one 500 ms later that uses the mounted path
			// as passed through UCamUtils.getDevicePath; with no URI, the start handler picks a
			// path itself.
			if(Intent.ACTION_MEDIA_MOUNTED.equals(action)){
				mUsbHandler.removeMessages(HANDEL_USB_START);
				Message msg = Message.obtain();
				msg.what = HANDEL_USB_START;
				Uri uri = intent.getData();
				String path = null;
				if(uri != null){
					path = uri.getPath();
					path = UCamUtils.getDevicePath(path);
					msg.obj = path;
				}else{
					msg.obj = null;
				}
				mUsbHandler.sendMessageDelayed(msg, 500);
			}else if(Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
					||Intent.ACTION_MEDIA_EJECT.equals(action)){
				// Unmount or eject cancels any pending start, including the 30 s retry loop below.
				mUsbHandler.removeMessages(HANDEL_USB_START);
			}
		}
	};
	
	private final BroadcastReceiver mOtherReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_SCREEN_ON.equals(action)){
				// Turning the screen on retries the start at once instead of waiting for a pending
				// retry.
				mUsbHandler.removeMessages(HANDEL_USB_START);
				mUsbHandler.sendEmptyMessage(HANDEL_USB_START);
			}
		}
	};
	
	private BroadcastReceiver mTimeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action) ||  Intent.ACTION_DATE_CHANGED.equals(action)){
				String version = UCamDevice.get().getVersion();
				// Versions starting with "BTY" do not get the clock; an empty or missing version
				// does. arg1 = 1 asks the handler to send the current time.
				if(TextUtils.isEmpty(version) || !version.startsWith("BTY")){
					mUsbHandler.removeMessages(HANDEL_USB_SENDTIMEINFO);
					Message msg = Message.obtain();
					msg.what = HANDEL_USB_SENDTIMEINFO;
					msg.arg1 = 1;
					mUsbHandler.sendMessageDelayed(msg, 100);
				}
			}
		}
	};
	
	/**
	 * Handles messages queued by the receivers and status callbacks; each case reads its values
	 * from mPreference or UCamDevice when it runs, not when it was queued.
	 */
	private Handler mUsbHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDEL_USB_START:
				// Path order: the path carried by the message, then UCamUtils.getDeviceFilePath,
				// then UCamUtils.getMountedPath.
				String path = null;
				if(msg.obj != null){
					path = (String) msg.obj;
				}
				if(path == null){
					path = UCamUtils.getDeviceFilePath(DeviceService.this);
				}
				if (path == null){
					path = UCamUtils.getMountedPath();
				}
				Log.d("Hz", "start Ucam path "+path);
				// A failed start schedules another attempt in 30 s, so attempts repeat until one
				// succeeds or a start message is removed.
				if(!UCamDevice.get().startUcam(path, MainUtils.getDataPath(DeviceService.this))){
					mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_START, 30000);
				}
				break;
			case HANDEL_USB_GETDEVICE:
				UCamDevice.get().sendCmdData(0,0);
				break;
			case HANDEL_USB_GETVERSION:
				UCamDevice.get().sendCmdData(29,0);
				break;
			case HANDEL_USB_GETDEVICESTATUS2:
				UCamDevice.get().sendCmdData(53,0);
				break;
			case HANDEL_USB_SENDTIMEINFO:
				// arg1 1 or 2 sends the current time and arg1 3 sends the Long in msg.obj, both
				// converted from milliseconds to whole seconds (5,123 ms becomes "5"); arg1 3 with
				// a null or non-positive value sends nothing, and any other arg1 sends command 19
				// with no text.
				if(msg.arg1 == 1 || msg.arg1 == 2){
					Date date = new Date();
					UCamDevice.get().sendCmdData(19, 0,""+ date.getTime()/1000); 
				}else if(msg.arg1 == 3){
					if(msg.obj != null){
						long starttime = (Long) msg.obj;
						if(starttime > 0){
							UCamDevice.get().sendCmdData(19, 0,""+ starttime/1000); 	
						}
					}
				}else{
					UCamDevice.get().sendCmdData(19, 0);
				}
				break;
			case HANDEL_USB_SENDRECOEDTIME:
				// Only arg1 = 1 during recording sends command 2, the record-time level and
				// command 1 with 100 ms sleeps between them, blocking this handler's thread for
				// 200 ms; onBegin queues this message with arg1 0, which takes the last branch.
				if(msg.arg1 == 1){
					if(UCamDevice.get().isRecord()){
						UCamDevice.get().sendCmdData(2, 0);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {	
							e.printStackTrace();
						}
						// Preference level plus one is sent, so a stored level of 0 goes to the
						// device as 1.
						UCamDevice.get().sendCmdData(12, mPreference.getRecordTimeLevel()+1);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						UCamDevice.get().sendCmdData(1,0);
					}else{
						UCamDevice.get().sendCmdData(12, mPreference.getRecordTimeLevel()+1);
					}
				}else{
					UCamDevice.get().sendCmdData(12, mPreference.getRecordTimeLevel()+1);
				}
				break;
			case HANDEL_USB_SETGSENSOR:
				// Each of these cases sends one stored preference value as the argument of its
				// command.
				UCamDevice.get().sendCmdData(26, mPreference.getSensorLevle());
				break;
			case HANDEL_USB_SETENABLEAUDIO:
				UCamDevice.get().sendCmdData(13, mPreference.getRecordAudioStatus());
				break;
			case HANDEL_USB_STARTRECODE:
				UCamDevice.get().sendCmdData(1, 0);
				break;
			case HANDEL_USB_SETIMAGESTATUS:
				UCamDevice.get().sendCmdData(37, mPreference.getImageStatus());
				break;
			case HANDEL_USB_GETBATTERYINFO:
				// Query commands like this one and the device-info and SD-size cases send 0 as
				// their argument.
				UCamDevice.get().sendCmdData(50, 0);
				break;
			case HANDEL_USB_GETSDSIZE:
				UCamDevice.get().sendCmdData(56, 0);
				break;
			case HANDEL_USB_UPDATESTATUS:		
				// Thumbnails are cleared only when the device supports them and its SD card is not
				// in normal state. Only plain files in the thumb folder are deleted, not subfolders.
				if(UCamDevice.get().isSupportThumb() && UCamDevice.get().getSDStatus() != UCamDevice.SD_STATE_NORMAL){	
					ImageMemoryCache.get().clearCache();
					File[] files = new File(MainUtils.getDataPath(DeviceService.this)+"/thumb").listFiles();
					if(files != null){
						for (int i = 0; i < files.length; i++) {
							if(!files[i].isFile()){
								continue;
							}
							files[i].delete();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCurBattery(float currBValue) {
	}

	@Override
	public void onUpdateUserStatus(int key, int value, String message) {
	}

	@Override
	public void onUpdateStatus(int status) {
	}

	@Override
	public void onBegin() {
		// Delays below spread the start-up commands over time: device info at 2 ms, version and
		// clock at 100, record time at 150, audio at 300, G-sensor at 700, command 1 at 800,
		// battery at 1000, thumbnail check at 1500.
		ImageMemoryCache.get().clearCache();
		//此时刚开机，取设备信息，安装信息
		mUsbHandler.removeMessages(HANDEL_USB_GETDEVICE);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_GETDEVICE, 2);
		mUsbHandler.removeMessages(HANDEL_USB_GETVERSION);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_GETVERSION, 100);
		
		//设置一系列信息
		mUsbHandler.removeMessages(HANDEL_USB_SENDTIMEINFO);
		// obtainMessage sets arg1 to 1, so the handler sends the current phone time.
		mUsbHandler.sendMessageDelayed(mUsbHandler.obtainMessage(HANDEL_USB_SENDTIMEINFO, 1, 0), 100);
		mUsbHandler.removeMessages(HANDEL_USB_SENDRECOEDTIME);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_SENDRECOEDTIME, 150);
		mUsbHandler.removeMessages(HANDEL_USB_SETENABLEAUDIO);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_SETENABLEAUDIO, 300);
		mUsbHandler.removeMessages(HANDEL_USB_SETGPSENABLE);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_SETGPSENABLE, 450);
		mUsbHandler.removeMessages(HANDEL_USB_SETPARKJIANKONG);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_SETPARKJIANKONG, 600);
		mUsbHandler.removeMessages(HANDEL_USB_SETGSENSOR);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_SETGSENSOR, 700);
		mUsbHandler.removeMessages(HANDEL_USB_STARTRECODE);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_STARTRECODE, 800);
		mUsbHandler.removeMessages(HANDEL_USB_SETSSLY);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_SETSSLY, 900);
		mUsbHandler.removeMessages(HANDEL_USB_GETBATTERYINFO);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_GETBATTERYINFO, 1000);
		mUsbHandler.removeMessages(HANDEL_USB_GETDEVICESTATUS2);
		// Queues three status queries at 2200, 3300 and 4400 ms (i + 2 times 1100).
		for (int i = 0; i < 3; i++) {
			mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_GETDEVICESTATUS2, (i+2)*1100);
		}
		
		mUsbHandler.removeMessages(HANDEL_USB_UPDATESTATUS);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_UPDATESTATUS, 1500);
		mUsbHandler.removeMessages(HANDEL_USB_UPDATEDEVICEBEGIN);
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_UPDATEDEVICEBEGIN, 2000);
		// The GPS relay is scheduled 30 s after the session begins, on mHandler rather than
		// mUsbHandler.
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPS, 30000);
	}
	
	@Override
	public void onVersion() {
	}

	@Override
	public void onEnd() {
		// On end, pending configuration commands are dropped so they never reach a device that has
		// gone away.
		mUsbHandler.removeMessages(HANDEL_UPDATE_GPS);
		mUsbHandler.removeMessages(HANDEL_USB_SETIMAGESTATUS);
		mUsbHandler.removeMessages(HANDEL_USB_SENDTIMEINFO);
		mUsbHandler.removeMessages(HANDEL_USB_SETGSENSOR);
		mUsbHandler.removeMessages(HANDEL_USB_SENDRECOEDTIME);
		mUsbHandler.removeMessages(HANDEL_USB_SETENABLEAUDIO);
		mUsbHandler.removeMessages(HANDEL_USB_SETPARKJIANKONG);
		mUsbHandler.removeMessages(HANDEL_USB_STARTRECODE);
		mUsbHandler.removeMessages(HANDEL_USB_SETSSLY);
		mUsbHandler.removeMessages(HANDEL_USB_SETGPSENABLE);
		mUsbHandler.removeMessages(HANDEL_USB_GETBATTERYINFO);
		mUsbHandler.removeMessages(HANDEL_USB_GETDEVICESTATUS2);
		
		mUsbHandler.removeMessages(HANDEL_USB_UPDATESTATUS);
		// Runs the thumbnail check at once, which clears cached thumbnails if the SD card is no
		// longer in normal state.
		mUsbHandler.sendEmptyMessage(HANDEL_USB_UPDATESTATUS);
		
		mUsbHandler.removeMessages(HANDEL_USB_UPDATEDEVICEEND);
		mUsbHandler.sendEmptyMessage(HANDEL_USB_UPDATEDEVICEEND);
		
		mUsbHandler.removeMessages(HANDEL_USB_START);
		// Another session start is tried 5 s after the end.
		mUsbHandler.sendEmptyMessageDelayed(HANDEL_USB_START, 5*1000);
	}

	@Override
	public void onClientChanged(String client) {
	}

	@Override
	public void onConnectClientBegin() {
	}

	@Override
	public void onConnectClientEnd() {
	}

	@Override
	public void onConnectClientReady() {
	}
	
	/**
	 * Only called under the Android O check in onCreate, because NotificationChannel does not
	 * exist on earlier versions.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel(NotificationManager notificationManager, String channelId,
	                                       String channelName, int importance) {
		NotificationChannel channel = new NotificationChannel(
				channelId, channelName, importance);
		notificationManager.createNotificationChannel(channel);
	}
}
