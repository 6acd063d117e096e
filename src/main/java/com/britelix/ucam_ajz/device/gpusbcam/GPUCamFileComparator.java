/*
 * Orders file items by the number from getId, largest first, and treats an item with an empty id
 * as equal to any other.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

import android.text.TextUtils;

import java.util.Comparator;

/**
 * 手动对GPUSB文件进行排序
 */
class GPUCamFileComparator implements Comparator<GPUCamFileListItem> {
	@Override
	public int compare(GPUCamFileListItem object1, GPUCamFileListItem object2) {
		if(TextUtils.isEmpty(object2.getId()) || TextUtils.isEmpty(object1.getId()))
			return 0;
		
		return Integer.valueOf(object2.getId()) - Integer.valueOf(object1.getId());
	}
}
