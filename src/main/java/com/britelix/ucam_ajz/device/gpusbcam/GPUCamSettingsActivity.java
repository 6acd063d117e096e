/*
 * Shows and edits the settings of a connected camera: values are read from static fields of
 * GPStreamAgent, copied into a GPUCamPreference, and rendered as text rows and switches. onResume
 * registers m_AOASettingHandler and asks the agent for settings, and any message delivered to that
 * handler re-runs updateView; onPause unregisters it. Five rows open GPUCamSettingsChoiceActivity
 * with a numeric datatype. Reset and SD format each ask for confirmation, send the command and
 * show a non-cancelable loading dialog that mHandler hides after a fixed delay. Font scale is held
 * at 1, through getResources on older Android versions and attachBaseContext on newer ones.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tortenia.gpstreamlib.GPStreamAgent;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;

import java.io.File;

public class GPUCamSettingsActivity extends Activity implements
		OnClickListener, OnCheckedChangeListener {
	private static boolean DEBUG;
	private static final String TAG = "Hz-server";

	/**
	 * Local copy of the device settings. updateView refills it from GPStreamAgent only while
	 * isOK() is true; otherwise the rows show whatever it already holds.
	 */
	private GPUCamPreference mPreference;

	/**
	 * Confirmation dialog for reset or format. onPause dismisses it, and each of its buttons
	 * dismisses it and sets the field back to null.
	 */
	private AlertDialog mPopDialog = null;
	/**
	 * Loading dialog shown by showLoadingDialog and closed by hideProgressDialog.
	 */
	private AlertDialog mProgressDialog = null;
	private static final int HANDEL_HIDE_PROGRESS = 1;

	/**
	 * Only HANDEL_HIDE_PROGRESS is handled, sent with a delay after a reset (2000 ms) or a format
	 * (6000 ms). The same handler also runs the delayed settings request posted after a reset.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == HANDEL_HIDE_PROGRESS) {
				hideProgressDialog();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 必须放在setContentView
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gpusbcam_settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.app_title); // 必须放在setContentView后面
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.GONE);
		TextView titleView = (TextView) findViewById(R.id.app_title);
		titleView.setText(R.string.opt_settings);

		// Registered with ActivityManager here; onDestroy calls finishActivity on the same
		// manager.
		ActivityManager.get().addActivity(this);

		MainUtils.setStatusBarColor(this, getResources().getColor(
				R.color.app_style_bg));

		mPreference = new GPUCamPreference(this);

		findViewById(R.id.collision_ctrl_ll).setOnClickListener(this);
		findViewById(R.id.record_ctrl_ll).setOnClickListener(this);
		findViewById(R.id.rotate_ctrl_ll).setOnClickListener(this);
		findViewById(R.id.formatsd_ctrl_ll).setOnClickListener(this);
		findViewById(R.id.reset_ctrl_ll).setOnClickListener(this);
		findViewById(R.id.sslyfps_ctrl_ll).setOnClickListener(this);
		findViewById(R.id.sslygjsj_ctrl_ll).setOnClickListener(this);
		
		// Both ssly rows are hidden when the agent's m_bSsly flag is false.
		if(!GPStreamAgent.m_bSsly){
			findViewById(R.id.sslyfps_ctrl_ll).setVisibility(View.GONE);
			findViewById(R.id.sslygjsj_ctrl_ll).setVisibility(View.GONE);
		}

		// naSendStopRec is sent on each creation, before the first updateView.
		GPStreamAgent.getInstance().naSendStopRec();

		// The first render uses whatever the static agent fields hold at this moment; fresh values
		// come after the settings request in onResume.
		updateView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		// On API 25 and below the shared Configuration is changed in place. Only a scale above 1
		// is clamped, so 1.3 becomes 1.0 while 0.85 stays as it is.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
			if (config.fontScale > 1) {
				config.fontScale = 1;
				res.updateConfiguration(config, res.getDisplayMetrics());
			}
		}
		return res;
	}

	@Override
    protected void attachBaseContext(Context base) {
        // Above API 25 a new context with fontScale 1 is built instead, so any system scale,
        // larger or smaller, is replaced.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            Configuration configuration = base.getResources().getConfiguration();
            configuration.fontScale = 1;
            super.attachBaseContext(base.createConfigurationContext(configuration));
        } else {super.attachBaseContext(base);}
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed here so the confirmation dialog does not outlive the visible screen.
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		// onResume registers the handler again.
		GPStreamAgent.getInstance().SetSettingChangeHandler(null);
	}

	/**
	 * Settings listener registered between onResume and onPause. It ignores the message contents
	 * and simply re-reads the static agent fields through updateView.
	 */
	private Handler m_AOASettingHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			updateView();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		GPStreamAgent.getInstance().SetSettingChangeHandler(m_AOASettingHandler);
		GPStreamAgent.getInstance().naSendGetSettings(0);
	}

	/**
	 * Copies agent values into mPreference when connected, then renders every row from mPreference
	 * or the agent fields. Each preference value is used as an index into a string array, so it
	 * must stay within that array's range.
	 */
	public void updateView() {
		if (GPStreamAgent.getInstance().isOK()) {
			// m_irectime is 1-based while the level indexes recoder_time_level from 0, so a device
			// value of 3 selects entry 2. A value of 0 or below leaves the stored level unchanged.
			if (GPStreamAgent.m_irectime > 0){ 
				mPreference.setRecordTimeLevel(GPStreamAgent.m_irectime - 1);
			}
			mPreference.setSensorLevle(GPStreamAgent.m_igsensor);
			// Only rotation values 0 and 1 are stored, because the value indexes image_rotate_op;
			// any other value keeps the previous status.
			if (GPStreamAgent.m_iroate >= 0 && GPStreamAgent.m_iroate <= 1) 
				mPreference.setImageStatus(GPStreamAgent.m_iroate);
			mPreference.setDeviceVersion(GPStreamAgent.m_strVer);
			mPreference.setSslyQyzlLevel(GPStreamAgent.m_isslyqyzl);
			mPreference.setSslyGjsj(GPStreamAgent.m_isslygjsj);
		}

		Switch switchVideoSound = (Switch) findViewById(R.id.switch_videosound);
		// The listener is detached while setChecked runs. Otherwise, syncing the switch to the
		// device state would call onCheckedChanged and send a command back to the device.
		switchVideoSound.setOnCheckedChangeListener(null);
		switchVideoSound.setChecked(GPStreamAgent.m_bMic);
		switchVideoSound.setOnCheckedChangeListener(this);

		Switch switchTimeShow = (Switch) findViewById(R.id.switch_timeshow);
		switchTimeShow.setOnCheckedChangeListener(null);
		// Any m_istamp above 0 counts as on.
		switchTimeShow.setChecked(GPStreamAgent.m_istamp > 0);
		switchTimeShow.setOnCheckedChangeListener(this);

		((TextView) findViewById(R.id.record_ctrl))
				.setText(getResources().getStringArray(
						R.array.recoder_time_level)[mPreference
						.getRecordTimeLevel()]);
		((TextView) findViewById(R.id.collision_ctrl)).setText(getResources()
				.getStringArray(R.array.gsensor_level)[mPreference
				.getSensorLevle()]);
		// The collision row is hidden when the agent reports no g-sensor.
		if(!GPStreamAgent.m_bHasGsensor)
			findViewById(R.id.collision_ctrl_ll).setVisibility(View.GONE);

		((TextView) findViewById(R.id.sslyfps_ctrl)).setText(getResources()
				.getStringArray(R.array.ssly_level)[mPreference
				.getSslyQyzlLevel()]);
		((TextView) findViewById(R.id.sslygjsj_ctrl)).setText(getResources()
				.getStringArray(R.array.ssly_gjsj_list)[mPreference
				.getSslyGjsj()]);

		((TextView) findViewById(R.id.rotate_ctrl)).setText(getResources()
				.getStringArray(R.array.image_rotate_op)[mPreference
				.getImageStatus()]);

		((TextView) findViewById(R.id.formatsd_ctrl))
				.setText(R.string.gpcam_format_sd);
		((TextView) findViewById(R.id.firmwareversion_ctrl))
				.setText(mPreference.getDeviceVersion());
	}

	@Override
	public void onClick(View v) {
		// The five choice rows differ only in the datatype extra: 1 for record, 2 for rotate, 3
		// for collision, 4 for sslyfps and 5 for sslygjsj.
		switch (v.getId()) {
		case R.id.app_back:
			onBackPressed();
			break;
		case R.id.collision_ctrl_ll:
			Intent intent = new Intent();
			intent.putExtra("datatype", 3);
			intent.setClass(GPUCamSettingsActivity.this,
					GPUCamSettingsChoiceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			break;
		case R.id.record_ctrl_ll:
			intent = new Intent();
			intent.putExtra("datatype", 1);
			intent.setClass(GPUCamSettingsActivity.this,
					GPUCamSettingsChoiceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			break;
		case R.id.rotate_ctrl_ll:
			intent = new Intent();
			intent.putExtra("datatype", 2);
			intent.setClass(GPUCamSettingsActivity.this,
					GPUCamSettingsChoiceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			break;
		case R.id.sslyfps_ctrl_ll:
			intent = new Intent();
			intent.putExtra("datatype", 4);
			intent.setClass(GPUCamSettingsActivity.this,
					GPUCamSettingsChoiceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			break;
		case R.id.sslygjsj_ctrl_ll:
			intent = new Intent();
			intent.putExtra("datatype", 5);
			intent.setClass(GPUCamSettingsActivity.this,
					GPUCamSettingsChoiceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			break;
		case R.id.reset_ctrl_ll:
			// Reset needs a connected device; when disconnected only a toast is shown.
			if (!GPStreamAgent.getInstance().isOK()) {
				Toast.makeText(GPUCamSettingsActivity.this,
						R.string.ucam_device_notconnect, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// Custom confirmation layout: bt1 cancels and bt2 confirms.
			View popDlgview = LayoutInflater.from(this).inflate(
					R.layout.message_dialog, null);

			TextView tvtitle = (TextView) popDlgview
					.findViewById(R.id.dialog_title);
			TextView tvmsg = (TextView) popDlgview.findViewById(R.id.dialog_msg);
			TextView tvbt1 = (TextView) popDlgview.findViewById(R.id.dialog_bt1);
			TextView tvbt2 = (TextView) popDlgview.findViewById(R.id.dialog_bt2);

			tvbt1.setText(R.string.prompt_cancel);
			tvbt2.setText(R.string.prompt_ok);
			tvtitle.setText(getResources()
					.getString(R.string.settings_reset_title));
			tvmsg.setText(getResources().getString(R.string.settings_isreset));

			tvbt1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopDialog.dismiss();
					mPopDialog = null;
				}
			});

			tvbt2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String strOrigin = getResources().getString(
							R.string.prompt_loading);
					showLoadingDialog(strOrigin);

					// Removing any pending hide first makes the 2000 ms timer count from this
					// click rather than from an earlier reset or format.
					mHandler.removeMessages(HANDEL_HIDE_PROGRESS);
					mHandler.sendEmptyMessageDelayed(HANDEL_HIDE_PROGRESS,
							2000);

					GPStreamAgent.getInstance().naSendSetDefaultSettings();

					// The settings are read again 500 ms after the reset, without blocking this
					// thread, so the settings request follows the reset.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							GPStreamAgent.getInstance().naSendGetSettings(0);
						}
					}, 500);

					mPopDialog.dismiss();
					mPopDialog = null;
				}
			});

			// setContentView comes after show() so the custom view replaces the layout AlertDialog
			// installs when first shown. The width is 7/8 of the screen, multiplied before
			// dividing, so a 1080 px display gives 945 px.
			mPopDialog = new AlertDialog.Builder(this).create();
			mPopDialog.show();
			mPopDialog.setContentView(popDlgview);
			WindowManager.LayoutParams lp = mPopDialog.getWindow()
					.getAttributes();
			lp.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
			lp.height = LayoutParams.WRAP_CONTENT;
			mPopDialog.getWindow().setAttributes(lp);
			break;
		case R.id.formatsd_ctrl_ll:
			if (!GPStreamAgent.getInstance().isOK()) {
				Toast.makeText(GPUCamSettingsActivity.this,
						R.string.ucam_device_notconnect, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Formatting also requires the agent's m_bHasSD flag; without it only a toast is
			// shown.
			if (!GPStreamAgent.m_bHasSD) {
				Toast.makeText(GPUCamSettingsActivity.this,
						R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
				return;
			}

			View popDlgview2 = LayoutInflater.from(this).inflate(
					R.layout.message_dialog, null);
			TextView tvtitle2 = (TextView) popDlgview2
					.findViewById(R.id.dialog_title);
			TextView tvmsg2 = (TextView) popDlgview2.findViewById(R.id.dialog_msg);
			TextView tvbt1_2 = (TextView) popDlgview2
					.findViewById(R.id.dialog_bt1);
			TextView tvbt2_2 = (TextView) popDlgview2
					.findViewById(R.id.dialog_bt2);

			tvbt1_2.setText(R.string.prompt_cancel);
			tvbt2_2.setText(R.string.prompt_ok);
			tvtitle2.setText(getResources().getString(
					R.string.gpcam_format_sd));
			tvmsg2.setText(getResources().getString(
					R.string.gpcam_isformatsd));

			tvbt1_2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopDialog.dismiss();
					mPopDialog = null;
				}
			});

			tvbt2_2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String strOrigin = getResources().getString(
							R.string.prompt_loading);
					showLoadingDialog(strOrigin);

					mHandler.removeMessages(HANDEL_HIDE_PROGRESS);
					// The format gets a 6000 ms loading period, longer than the 2000 ms used for a
					// reset.
					mHandler.sendEmptyMessageDelayed(HANDEL_HIDE_PROGRESS,
							6000);

					GPStreamAgent.getInstance().naSendFormat();
					// The in-memory image cache is cleared along with the thumbnail files below,
					// so old thumbnails are not shown after the format.
					ImageMemoryCache.get().clearCache();

					// 格式化sd同时清理缩略图
					File f = new File(MainUtils.getDataPath(GPUCamSettingsActivity.this) + "/thumb");
					if (f.exists()) {
						// listFiles returns null when the path is not a readable directory, hence
						// the check. Only plain files are deleted; subdirectories are left in
						// place.
						File[] fp = f.listFiles();
						if (fp != null)
							for (int i = 0; i < fp.length; i++) {
								if (fp[i].isFile()) {
									fp[i].delete();
								}
							}
					}

					mPopDialog.dismiss();
					mPopDialog = null;
				}
			});

			mPopDialog = new AlertDialog.Builder(this).create();
			mPopDialog.show();
			mPopDialog.setContentView(popDlgview2);
			WindowManager.LayoutParams lp2 = mPopDialog.getWindow()
					.getAttributes();
			lp2.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
			lp2.height = LayoutParams.WRAP_CONTENT;
			mPopDialog.getWindow().setAttributes(lp2);

			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.switch_videosound:
			if (!GPStreamAgent.getInstance().isOK()) {
				Toast.makeText(GPUCamSettingsActivity.this,
						R.string.ucam_device_notconnect, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The microphone state is compared as a boolean and sent as 1 or 0.
			if (GPStreamAgent.m_bMic != isChecked)
				GPStreamAgent.getInstance().naSendSetMic(isChecked ? 1 : 0);
			break;
		case R.id.switch_timeshow:
			if (!GPStreamAgent.getInstance().isOK()) {
				Toast.makeText(GPUCamSettingsActivity.this,
						R.string.ucam_device_notconnect, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The timestamp state is compared against exactly 1 or 0, unlike updateView, which
			// treats any positive value as on.
			if (GPStreamAgent.m_istamp != (isChecked ? 1 : 0)) 
				GPStreamAgent.getInstance().naSendSetTimestamp(isChecked ? 1 : 0);
			break;
		default:
			break;
		}

	}

	/**
	 * Replaces any visible loading dialog with a new non-cancelable one that shows strOrigin at
	 * 3/4 of the screen width, for example 810 px on a 1080 px display. Because it cannot be
	 * cancelled, only the delayed HANDEL_HIDE_PROGRESS message closes it.
	 */
	private void showLoadingDialog(String strOrigin) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		View popDlgview2 = LayoutInflater.from(this).inflate(
				R.layout.dialog_loading, null);
		TextView tvmsg2 = (TextView) popDlgview2.findViewById(R.id.dialog_msg);
		tvmsg2.setText(strOrigin);

		mProgressDialog = new AlertDialog.Builder(this).create();
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		mProgressDialog.setContentView(popDlgview2);
		WindowManager.LayoutParams lp2 = mProgressDialog.getWindow()
				.getAttributes();
		lp2.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		lp2.height = LayoutParams.WRAP_CONTENT;
		mProgressDialog.getWindow().setAttributes(lp2);
	}

	/**
	 * Does not dismiss while the activity is finishing. The field is cleared only when the dialog
	 * was actually dismissed.
	 */
	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()
				&& !isFinishing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

}
