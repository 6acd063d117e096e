/*
 * Checks app start under Robolectric: the stream agent exists and DeviceService is already
 * requested before the test body runs, the launcher opens the car camera preview with its connect
 * button visible after idling, a USB accessory intent resolves to the USB camera preview, and the
 * scheduler job starts DeviceService.
 */
package com.britelix.ucam_ajz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.britelix.host.PhoneHost;
import com.britelix.ucam_ajz.device.DeviceJobSchedulerService;
import com.britelix.ucam_ajz.device.DeviceService;
import com.britelix.ucam_ajz.device.carcamera.UCamPreviewActivity;
import com.britelix.ucam_ajz.device.gpusbcam.GPUCamPreviewActivity;
import com.tortenia.gpstreamlib.GPStreamAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartBuildsAgentStartsServiceAndOpensCarPreview() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertNotNull(GPStreamAgent.getInstance());
		// peek leaves the request queued, and it is there before startServices below, so app
		// startup made it.
		assertEquals(DeviceService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		PhoneHost.startServices(app);
		assertNotNull(PhoneHost.services.get(DeviceService.class.getName()));

		Activity screen = PhoneHost.openLauncher(app);
		assertEquals(UCamPreviewActivity.class, screen.getClass());
		PhoneHost.idle(1);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.gpcam_connect_buttom).getVisibility());

		Intent attach = new Intent("android.hardware.usb.action.USB_ACCESSORY_ATTACHED").setPackage(app.getPackageName());
		// resolveActivity matches against the manifest's intent filters, so this checks the
		// accessory filter without attaching a device.
		assertEquals(GPUCamPreviewActivity.class.getName(), app.getPackageManager().resolveActivity(attach, 0).activityInfo.name);
	}

	@Test
	public void schedulerJobStartsDeviceService() {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared first so the request read below can only come from onStartJob.
		shadowOf(app).clearStartedServices();
		Robolectric.buildService(DeviceJobSchedulerService.class).create().get().onStartJob(null);
		assertEquals(DeviceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
