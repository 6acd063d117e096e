/*
 * Keeps four integer car-camera settings in one private SharedPreferences file. Each getter reads
 * its key and falls back to a fixed default when nothing is stored. Each setter writes one key and
 * commits it at once, so a read that follows sees the new value.
 */
package com.britelix.carcamera.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the car camera, kept apart from the GP camera's store. DeviceService sends them to
 * the camera each time a session begins.
 */
public class UCamPreference {
	public static final String SPF_G_SENSOR_LEVEL		= "ucam_gsensor_level";
	public static final String SPF_AUDIO				= "ucam_audio";
	public static final String SPF_RECORD_TIME			= "ucam_recoder_time";
	public static final String SPF_IMAGE_STATUS			= "ucam_image_rotate";	//图像旋转

	private SharedPreferences mPreference;

	public UCamPreference(Context context){
		mPreference = context.getSharedPreferences(context.getPackageName() + "_spfucam", Context.MODE_PRIVATE);
	}

	/**
	 * 获取G-Sensor等级
	 */
	public int getSensorLevle(){
		// With no stored value this returns 3.
		return mPreference.getInt(SPF_G_SENSOR_LEVEL, 3);
	}

	/**
	 * 获取循环录像时间等级, the 0-based row of recoder_time_level
	 */
	public int getRecordTimeLevel(){
		// With no stored value this returns 1, which is the second row.
		return mPreference.getInt(SPF_RECORD_TIME, 1);
	}

	/**
	 * 获取录音开关状态
	 */
	public int getRecordAudioStatus(){
		return mPreference.getInt(SPF_AUDIO, 1);
	}

	/**
	 * 获取是否开启图像旋转
	 */
	public int getImageStatus(){
		// Rotation defaults to 0, while audio above defaults to 1.
		return mPreference.getInt(SPF_IMAGE_STATUS, 0);
	}

	/**
	 * commit() writes to disk before it returns, on the caller's thread. The value is stored
	 * without any range check.
	 */
	public void setSensorLevle(int status){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_G_SENSOR_LEVEL, status);
		editor.commit();
	}

	public void setRecordTimeLevel(int status){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_RECORD_TIME, status);
		editor.commit();
	}

	public void setRecordAudioStatus(int status){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_AUDIO, status);
		editor.commit();
	}

	public void setImageStatus(int status){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_IMAGE_STATUS, status);
		editor.commit();
	}
}
