package com.britelix.ucam_ajz.device;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

/**
 * Runs the jobs GPUCamPreviewActivity schedules (0 on start, 100 before it restarts the app):
 * each one just starts DeviceService.
 */
public class DeviceJobSchedulerService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		Intent intent = new Intent(this, DeviceService.class);
		// The app may be in the background here; DeviceService goes foreground on API 26+.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
