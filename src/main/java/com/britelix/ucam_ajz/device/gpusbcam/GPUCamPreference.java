/*
 * Reads and writes the camera settings kept in one private SharedPreferences file named after the
 * app package with "_spfgpusb" appended. Each setter writes a single key and commits it before
 * returning; each getter returns a fixed default until its key has been written. Values are stored
 * as plain integer levels or strings, and their meaning rests with the callers.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 配置文件存储
 */
public class GPUCamPreference {
	/**
	 * These key strings name entries already saved on the device; renaming one makes earlier
	 * values unreachable and the getter falls back to its default.
	 */
	public static final String SPF_GPS_INFO				= "sica_gpsinfo_set";
	public static final String SPF_G_SENSOR_LEVEL		= "sica_gsensor_level";
	public static final String SPF_AUDIO				= "sica_audio";
	public static final String SPF_RECORD_TIME			= "sica_recoder_time";
	public static final String SPF_PARK_JIANKONG		= "sica_park_jiankong";
	public static final String SPF_IMAGE_STATUS			= "sica_image_rotate";	//图像旋转

	public static final String SPF_DEVICE_VERSON		= "sica_device_version";
	public static final String SPF_DEVICE_ID			= "sica_device_id";

	public static final String SPF_SSLY_QYZL			= "sica_ssly_qyzl";
	public static final String SPF_SSLY_GJDY			= "sica_ssly_gjdy";
	public static final String SPF_SSLY_GJSJ			= "sica_ssly_gjsj";
	
	private SharedPreferences mPreference;
	
	/**
	 * 构造函数
	 * @param context
	 */
	public GPUCamPreference(Context context){
		// MODE_PRIVATE keeps the file readable only by this app.
		mPreference = context.getSharedPreferences(context.getPackageName() + "_spfgpusb", Context.MODE_PRIVATE);
	}
	
	/**
	 * 获取G-Sensor等级
	 * @return
	 */
	public int getSensorLevle(){
		// Level 3 until a level has been saved.
		return mPreference.getInt(SPF_G_SENSOR_LEVEL, 3);
	}
	
	/**
	 * 获取循环录像时间等级
	 * @return
	 */
	public int getRecordTimeLevel(){
		// Level 1 until set.
		return mPreference.getInt(SPF_RECORD_TIME, 1);
	}
	
	/**
	 * 获取录音开关状态
	 * @return
	 */
	public int getRecordAudioStatus(){
		// Returns 1 until a status is saved.
		return mPreference.getInt(SPF_AUDIO, 1);
	}
	
	/**
	 * 获取是否开启图像旋转
	 * @return
	 */
	public int getImageStatus(){
		// Returns 0 until set.
		return mPreference.getInt(SPF_IMAGE_STATUS, 0);
	}
	
	/**
	 * 获取设备版本
	 * @return
	 */
	public String getDeviceVersion(){
		// Empty string until a version is saved, so callers can test for none with an emptiness
		// check.
		return mPreference.getString(SPF_DEVICE_VERSON, "");
	}
	
	/**
	 * 获取SSLY QYZL等级
	 * @return
	 */
	public int getSslyQyzlLevel(){
		return mPreference.getInt(SPF_SSLY_QYZL, 1);
	}
	
	/**
	 * 获取SSLY GJDY设置
	 * @return
	 */
	public int getSslyGjdy(){
		// Returns 2 until set.
		return mPreference.getInt(SPF_SSLY_GJDY, 2);
	}

	/**
	 * Returns 2 until set, like getSslyGjdy.
	 */
	public int getSslyGjsj(){
		return mPreference.getInt(SPF_SSLY_GJSJ, 2);
	}
	
	/**
	 * 设置G-Sensor等级
	 * @param status
	 */
	public void setSensorLevle(int status){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_G_SENSOR_LEVEL, status);
		// commit writes synchronously on the calling thread and reports success as a boolean,
		// which is not used here.
		editor.commit();
	}
	
	/**
	 * 设置循环录像时间等级
	 * @param status
	 */
	public void setRecordTimeLevel(int status){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_RECORD_TIME, status);
		editor.commit();
	}
	
	/**
	 * 设置录音开关状态
	 * @param status
	 */
	public void setRecordAudioStatus(int status){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_AUDIO, status);
		editor.commit();
	}
	
	/**
	 * 设置GPS信息开关状态
	 * @param status
	 */
	public void setGpsStatus(int status){
		// The GPS and parking values are written here, but this class reads neither of them back.
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_GPS_INFO, status);
		editor.commit();
	}

	/**
	 * 设置停车监控开关状态
	 * @param ststus
	 */
	public void setParkStatus(int ststus){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_PARK_JIANKONG, ststus);
		editor.commit();
	}
	
	/**
	 * 设置是否图像旋转状态
	 * @param status
	 */
	public void setImageStatus(int status){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_IMAGE_STATUS, status);
		editor.commit();
	}
	
	/**
	 * 设置连接GPUSB后的设备ID
	 * @param id
	 */
	public void setDeviceID(String id){
		// A null or empty id is stored as "", so the key holds a string after any call.
		if(TextUtils.isEmpty(id)) id = "";
		
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString(SPF_DEVICE_ID, id);
		editor.commit();
	}

	/**
	 * 设置设备版本信息
	 * @param strVersion
	 */
	public void setDeviceVersion(String strVersion){
		// A null version becomes "", matching the default getDeviceVersion returns.
		if(TextUtils.isEmpty(strVersion)) strVersion = "";
		
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString(SPF_DEVICE_VERSON, strVersion);
		editor.commit();
	}
	
	/**
	 * 设置SSLY QYZL等级
	 * @param nLevel
	 */
	public void setSslyQyzlLevel(int nLevel){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_SSLY_QYZL, nLevel);
		editor.commit();
	}
	
	/**
	 * 设置SSLY GJDY
	 * @param nLevel
	 */
	public void setSslyGjdy(int nLevel){
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_SSLY_GJDY, nLevel);
		editor.commit();
	}
	
	public void setSslyGjsj(int nLevel) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt(SPF_SSLY_GJSJ, nLevel);
		editor.commit();
	}
}
