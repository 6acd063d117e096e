package com.britelix.ucam_ajz.device.gpcam;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What is known of the GP Wi-Fi camera: its device id and firmware version, read by the firmware
 * check. The Application hands it the context with setContext.
 */
public class GPCamPreference {
	public static final String SPF_GPCAM_DEVICE_ID		= "gpcam_device_id";
	public static final String SPF_GPCAM_VERSION		= "gpcam_version";

	private static GPCamPreference mInstance = new GPCamPreference();
	private SharedPreferences mPreference;

	public static GPCamPreference get(){
		return mInstance;
	}

	public static void setContext(Context context){
		mInstance.mPreference = context.getSharedPreferences(context.getPackageName() + "_spfgpcam", Context.MODE_PRIVATE);
	}

	public String getGpCamDeviceId(){
		return mPreference.getString(SPF_GPCAM_DEVICE_ID, "");
	}

	public String getGpCamVersion(){
		return mPreference.getString(SPF_GPCAM_VERSION, "");
	}
}
