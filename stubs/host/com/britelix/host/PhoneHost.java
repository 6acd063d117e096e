/*
 * Stand-in for the phone: Robolectric plays the Android device here. PhoneHost does only the
 * phone's part: Robolectric creates the app (its Application starts DeviceService), PhoneHost
 * starts the recorded services as Android would, runs scheduled jobs, opens the launcher screen,
 * lets the main looper run a few seconds and prints what the screen shows.
 * Run: mvn -q test -Dtest=PhoneHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.britelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

	/** Services the phone has created, by class name: a second start reaches the same one. */
	public static final Map<String, Service> services = new HashMap<String, Service>();
	private static Application phoneApp;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		startServices(app);
		BackgroundHost.start(app);
		String card = System.getProperty("card");
		if (card != null && !card.isEmpty()) {
			// The car camera's card is mounted on the phone (ShadowUCamDevice serves it).
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.fromFile(new java.io.File(card))));
		}
		Activity screen = openLauncher(app);
		String gpcard = System.getProperty("gpcard");
		if (gpcard != null && !gpcard.isEmpty()) {
			// The GP camera is plugged in with this card (GPAccessoryHost): its screen opens.
			screen = GPAccessoryHost.attach(app, new java.io.File(gpcard));
		}
		idle(3);
		System.out.println(screenText(screen));
		BackgroundHost.report(app);
	}

	/** Creates (once) and starts each service the app asked for, then runs the scheduled jobs. */
	public static void startServices(Application app) throws Exception {
		if (app != phoneApp) {
			services.clear();
			phoneApp = app;
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
				services.put(name, service);
			}
			service.onStartCommand(intent, 0, 1);
		}
		JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		for (JobInfo job : scheduler.getAllPendingJobs()) {
			scheduler.cancel(job.getId());
			JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
			service.onStartJob(null);
			startServices(app);
		}
	}

	public static Activity openLauncher(Application app) throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Lets the main looper run for the given seconds, starting what the app asked for meanwhile. */
	public static void idle(int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(10);
			startServices(RuntimeEnvironment.getApplication());
		}
	}

	/** The visible texts and views of the screen, one a line, and the latest toast. */
	public static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder("screen " + activity.getClass().getSimpleName() + "\n");
		describe(activity.getWindow().getDecorView(), out);
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		}
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
			out.append(view.getResources().getResourceEntryName(view.getId()));
			if (view instanceof TextView) {
				out.append(": ").append(((TextView) view).getText());
			}
			out.append("\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
