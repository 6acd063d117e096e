/*
 * Holds one camera file's name, times, size, lock and type flags and local thumbnail path; the
 * adapter reads and writes the public fields directly.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

import android.text.TextUtils;

/**
 * gpusb文件信息
 */
class GPUCamFileListItem {
	public int		mFileIndex;				//文件索引
	
	public String	mName;					//文件名
	public String	mTime;					//文件修改时间
	public String	mShowTime;				//UI显示时间
	
	public int		mSize;					//文件大小
	public long		mDuration;				//视频总时长
	public boolean	mbLock = false;			//是否加锁
	public boolean	mbSsly = false;			//是否SSLY文件
	
	private boolean	mbCheck = false;		//是否选择
	public String	mThumPath;				//本地缩略图地址
	
	public boolean	mbThumSend = false;
	
	/**
	 * Takes the four characters just before the first dot of mName, e.g. "MOVI0123.mp4" gives
	 * "0123"; null when mName is empty.
	 */
	public String getId(){
		if(!TextUtils.isEmpty(mName)){
			return mName.substring(mName.indexOf(".") - 4, mName.indexOf("."));	
		}
		
		return null;
	}
	
	/**
	 * Any name not ending in ".jpg", matched case-sensitively, counts as video.
	 */
	public boolean isVideo(){
		return !mName.endsWith(".jpg");
	}
	
	/**
	 * Shows the name with MOVI or LOCK chosen by the current lock flag, so toggling mbLock renames
	 * the row without touching mName.
	 */
	public String getDisplayName(){
		if(mbLock) return mName.replace("MOVI", "LOCK");
		else return mName.replace("LOCK", "MOVI");
	}
	
	public String getThumPath() {
		return mThumPath;	
	}
	
	public void setCheck(boolean bCheck){
		mbCheck = bCheck;
	}
	
	public boolean isChecked(){
		return mbCheck;
	}
	
	public boolean isProtected(){
		return mbLock;
	}
	
	public boolean isSsly(){
		return mbSsly && isVideo();
	}
}
