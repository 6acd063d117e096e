package com.britelix.ucam_ajz;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opened by DeviceService when a forced update is waiting: its button hands the newest .apk of the
 * update folder to the system installer through a PackageInstaller session (a file: URI is
 * refused from API 24 on). The installer answers through this screen again; when it needs the
 * user's confirmation it passes its confirm screen in EXTRA_INTENT.
 */
public class AppUpdateActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AppUpdate";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent confirm = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		if(confirm != null){
			startActivity(confirm);
			finish();
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(R.string.app_has_update);
		layout.addView(text);
		Button button = new Button(this);
		button.setText(R.string.prompt_ok);
		button.setOnClickListener(this);
		layout.addView(button);
		setContentView(layout);
		ActivityManager.get().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityManager.get().finishActivity(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		File apk = null;
		File[] files = new File(MainUtils.getUpdatePath(this)).listFiles();
		if(files != null){
			for (File file : files) {
				if(file.isFile() && file.getName().endsWith(".apk")
						&& (apk == null || file.lastModified() > apk.lastModified())){
					apk = file;
				}
			}
		}
		if(apk != null){
			install(apk);
		}
	}

	private void install(File apk){
		PackageInstaller installer = getPackageManager().getPackageInstaller();
		try {
			int id = installer.createSession(new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			PackageInstaller.Session session = installer.openSession(id);
			try (InputStream in = new FileInputStream(apk);
					OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
				byte[] buf = new byte[64 * 1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				session.fsync(out);
			}
			// Mutable: the installer fills in the status and its confirm screen.
			PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, AppUpdateActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			session.commit(pi.getIntentSender());
			session.close();
		} catch (IOException e) {
			Log.e(TAG, "install " + apk, e);
		}
	}
}
