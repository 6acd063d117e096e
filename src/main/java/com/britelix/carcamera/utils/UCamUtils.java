package com.britelix.carcamera.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

/**
 * Where the car camera's card is. The camera's card is the mounted folder itself.
 * The last path found is kept in memory only: after a restart the service finds the card again
 * through getMountedPath().
 */
public class UCamUtils {

	private static String mDevicePath = null;
	// Kept by getDeviceFilePath for getMountedPath, which DeviceService calls right after it.
	private static Context mContext = null;

	/**
	 * The card path for a mount point: the mount point when it is an existing folder, else null.
	 * The path found is remembered for getDeviceFilePath.
	 */
	public static String getDevicePath(String mountPath){
		if(mountPath == null || !new File(mountPath).isDirectory()){
			return null;
		}
		mDevicePath = mountPath;
		return mountPath;
	}

	/**
	 * The last card path getDevicePath found, or null when there is none or it is gone.
	 */
	public static String getDeviceFilePath(Context context){
		mContext = context.getApplicationContext();
		if(mDevicePath != null && new File(mDevicePath).isDirectory()){
			return mDevicePath;
		}
		return null;
	}

	/**
	 * The folder of the first mounted removable volume, or null.
	 */
	public static String getMountedPath(){
		if(mContext == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
			return null;
		}
		StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		for (StorageVolume volume : sm.getStorageVolumes()) {
			if(!volume.isRemovable() || !Environment.MEDIA_MOUNTED.equals(volume.getState())){
				continue;
			}
			// Before API 30 a public volume is mounted at /storage/<its uuid>.
			File dir = null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
				dir = volume.getDirectory();
			}else if(volume.getUuid() != null){
				dir = new File("/storage/" + volume.getUuid());
			}
			if(dir != null){
				return dir.getAbsolutePath();
			}
		}
		return null;
	}
}
