package com.britelix.ucam_ajz;

import android.app.Application;
import android.content.Intent;

import com.britelix.ucam_ajz.device.DeviceService;
import com.britelix.ucam_ajz.device.gpcam.GPCamPreference;
import com.tortenia.gpstreamlib.GPStreamAgent;

/**
 * The app's start: builds the stream agent on the main thread (its status handler binds to this
 * thread's Looper), gives the context-less singletons their context and starts DeviceService.
 */
public class UCamApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		new GPStreamAgent();
		GPCamPreference.setContext(this);
		startService(new Intent(this, DeviceService.class));
	}
}
