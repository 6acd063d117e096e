/*
 * Shows a live preview of a USB car camera and turns its buttons into commands for the shared
 * UCamDevice instance. Device callbacks (registered in onResume, removed in onPause) and the
 * activity's own lifecycle queue messages on mHandler, whose handler re-reads UCamDevice getters
 * to refresh the record animation, lock icon, SD icon, voltage row and connect button. While the
 * device reports battery support, a self-rescheduling message requests a battery reading every
 * second, and the reported value arrives through onCurBattery. Orientation changes swap between a
 * portrait layout with a 16:9 preview and a fullscreen landscape layout.
 */
package com.britelix.ucam_ajz.device.carcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.ucamservice.UCamGLView;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UCamPreviewActivity extends Activity implements UCamDevice.UCamDevcieStatusCallback, View.OnClickListener {

	private static final String TAG = "Hz-server";

	private static boolean DEBUG;

	private UCamGLView mCamGLView;

	private TextView mRecordTime;

	private ImageView mSDSizeView;

	private ImageView mLockView;

	private TextView mDianPingDy;
	
	private ImageView mbtSettings;

	/**
	 * Reused for every snapshot; only the first datalen bytes returned by getReCodeJpegData are
	 * written to disk, and the buffer holds 640*480 = 307200 bytes.
	 */
	private byte[] jpgdata = new byte[640 * 480];

	private static final int HANDEL_UPDATE_DEVICESTATUS = 1;

	private static final int HANDEL_UPDATEVERSION = 2;

	private static final int HANDEL_UPDATE_BATTERY = 3;

	private UCamPreference mPreference;

	/**
	 * Built with the no-argument constructor, so messages and posted runnables run on the looper
	 * of the thread that creates the activity; view updates are funnelled through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDEL_UPDATE_DEVICESTATUS:
				// The voltage row follows isBatterySsly, the same flag that keeps the battery
				// polling chain below alive.
				if (UCamDevice.get().isBatterySsly()) {
					findViewById(R.id.gpcam_dy_ll).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.gpcam_dy_ll).setVisibility(View.GONE);
				}

				ImageView recordImageView = (ImageView) findViewById(R.id.gpcam_record_anim);
				if (UCamDevice.get().isRecord()) {
					// The animation is started only when the view changes from hidden to visible,
					// so repeated status refreshes during one recording do not restart it.
					if (recordImageView.getVisibility() != View.VISIBLE) {
						recordImageView.setVisibility(View.VISIBLE);
						AnimationDrawable animationDrawable = (AnimationDrawable) recordImageView.getDrawable();
						if (!animationDrawable.isRunning()) {
							animationDrawable.start();
						}
					}
					ImageView con = (ImageView) findViewById(R.id.gpcam_takevideo);
					con.setImageResource(R.drawable.ic_device_takevideo1);
				} else {
					if (recordImageView.getVisibility() != View.GONE) {
						findViewById(R.id.gpcam_record_anim).setVisibility(View.GONE);
					}
					ImageView con = (ImageView) findViewById(R.id.gpcam_takevideo);
					con.setImageResource(R.drawable.ic_device_takevideo);
				}

				if (UCamDevice.get().isLockFile()) {
					if (mLockView.getVisibility() != View.VISIBLE) {
						mLockView.setVisibility(View.VISIBLE);
					}
				} else {
					if (mLockView.getVisibility() == View.VISIBLE) {
						mLockView.setVisibility(View.GONE);
					}
				}

				// getSDSize is mapped to a nominal card-size icon; for example 15000 falls between
				// 10240 and 20480 and shows ic_sd_16, while 0, a negative size or no card hides
				// the icon.
				int size = UCamDevice.get().getSDSize();
				if (size > -1 && UCamDevice.get().isHasSD()) {
					if (size == 0) {
						mSDSizeView.setVisibility(View.GONE);
					} else if (size > 0 && size < 10240) {
						mSDSizeView.setImageResource(R.drawable.ic_sd_8);
						mSDSizeView.setVisibility(View.VISIBLE);
					} else if (size > 10240 && size < 20480) {
						mSDSizeView.setImageResource(R.drawable.ic_sd_16);
						mSDSizeView.setVisibility(View.VISIBLE);
					} else if (size > 20480 && size < 40960) {
						mSDSizeView.setImageResource(R.drawable.ic_sd_32);
						mSDSizeView.setVisibility(View.VISIBLE);
					} else if (size > 51200 && size < 71680) {
						mSDSizeView.setImageResource(R.drawable.ic_sd_64);
						mSDSizeView.setVisibility(View.VISIBLE);
					} else if (size > 102400 && size < 133120) {
						mSDSizeView.setImageResource(R.drawable.ic_sd_128);
						mSDSizeView.setVisibility(View.VISIBLE);
					} else if (size > 204800 && size < 266240) {
						mSDSizeView.setImageResource(R.drawable.ic_sd_256);
						mSDSizeView.setVisibility(View.VISIBLE);
					}
				} else {
					mSDSizeView.setVisibility(View.GONE);
				}

				// The connect button is shown only while the camera has not started.
				if (UCamDevice.get().isStartedUcam()) {
					findViewById(R.id.gpcam_connect_buttom).setVisibility(View.GONE);
				} else {
					findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
				}

				break;

			case HANDEL_UPDATE_BATTERY:
				// poll the battery level every second while the device reports it
				if (UCamDevice.get().isBatterySsly()) {
					// The message reschedules itself one second later; the chain stops once
					// isBatterySsly turns false or when onPause or onDestroy removes the pending
					// message.
					UCamDevice.get().sendCmdData(51, 0);
					mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_BATTERY, 1000);
				}
				break;

			case HANDEL_UPDATEVERSION:
				break;
			}
		}

	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android throws when the
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// Keeps the screen from sleeping while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_usbcam_preview);

		ActivityManager.get().addActivity(this);

		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

		findViewById(R.id.gpcam_title_settings).setVisibility(View.GONE);
		mPreference = new UCamPreference(this);

		mCamGLView = (UCamGLView) findViewById(R.id.usb_glview);
		mRecordTime = (TextView) findViewById(R.id.gpcam_record);
		mSDSizeView = (ImageView) findViewById(R.id.gpcam_sd_size);
		mLockView = (ImageView) findViewById(R.id.gpcam_lock);
		mDianPingDy = (TextView) findViewById(R.id.gpcam_dy);
		// The portrait layout is applied at start whatever the current orientation is; later
		// orientation changes arrive through onConfigurationChanged.
		updateOrientation(Configuration.ORIENTATION_PORTRAIT);

		// Every control routes to onClick, which dispatches on the view id; the portrait and
		// landscape photo and video buttons share a case.
		findViewById(R.id.gpcam_back).setOnClickListener(this);
		findViewById(R.id.gpcam_file_enter_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takepicture_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takepicture_land).setOnClickListener(this);
		findViewById(R.id.gpcam_takevideo_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takevideo_land).setOnClickListener(this);
		findViewById(R.id.gpcam_switch_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_settings_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_connect_buttom).setOnClickListener(this);
		findViewById(R.id.adas_just_ok).setOnClickListener(this);
		findViewById(R.id.gpcam_view_land).setOnClickListener(this);
		findViewById(R.id.gpcam_view_porait).setOnClickListener(this);
	}

	/**
	 * Pending refresh and battery messages are dropped so the handler does not touch views after
	 * the activity is gone.
	 */
	protected void onDestroy() {
		mHandler.removeMessages(HANDEL_UPDATE_DEVICESTATUS);
		mHandler.removeMessages(HANDEL_UPDATE_BATTERY);
		super.onDestroy();
		if (DEBUG) {
			Log.d(TAG, "UCamPreviewActivity onDestroy");
		}
	}

	protected void onPause() {
		super.onPause();
		// Rendering stops and the status callback is unregistered before pending messages are
		// cleared, so no callback can queue a new refresh after the removal.
		mCamGLView.stopRender();
		UCamDevice.get().removeStatusCallback(this);

		mHandler.removeMessages(HANDEL_UPDATE_DEVICESTATUS);
		mHandler.removeMessages(HANDEL_UPDATE_BATTERY);

		if (DEBUG) {
			Log.d(TAG, "UCamPreviewActivity onPause");
		}
	}

	protected void onResume() {
		super.onResume();

		// Rendering and callback registration here are undone in onPause.
		mCamGLView.startRender();
		UCamDevice.get().addStatusCallback(this);
		
		if (UCamDevice.get().isStartedUcam()) {
			// With the camera running and its SD card in normal state, this sends the same command
			// the record button uses to start recording.
			if (UCamDevice.get().getSDStatus() == UCamDevice.SD_STATE_NORMAL) {
				// Command 1 is the code the record button sends to start recording, so resuming
				// with a started camera and a normal SD card starts recording.
				UCamDevice.get().sendCmdData(1, 0);
			}	
		}

		// An immediate refresh makes the views match the device state without waiting for the
		// first callback.
		mHandler.sendEmptyMessage(HANDEL_UPDATE_DEVICESTATUS);

		// Removing first keeps a single polling chain even if onBegin already scheduled one.
		mHandler.removeMessages(HANDEL_UPDATE_BATTERY);
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_BATTERY, 1000);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation(newConfig.orientation);
	}

	/**
	 * Landscape goes fullscreen, hides the title bar and lets the preview fill its parent;
	 * portrait restores the title bar and fixes the preview height.
	 */
	public void updateOrientation(int orientation) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.gpcam_title_bar).setVisibility(View.GONE);
			findViewById(R.id.gpcam_ctrl_bar_land).setVisibility(View.VISIBLE);
			findViewById(R.id.gpcam_view_land).setVisibility(View.GONE);

			RelativeLayout camPlayLayout = (RelativeLayout) findViewById(R.id.gpcam_video_play_bar);
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) camPlayLayout.getLayoutParams();
			linearParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
			camPlayLayout.setLayoutParams(linearParams);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.gpcam_title_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.gpcam_ctrl_bar_land).setVisibility(View.GONE);
			findViewById(R.id.gpcam_view_land).setVisibility(View.VISIBLE);
			// The shorter screen side is used so the result does not depend on orientation; for a
			// 1080-pixel side, 1080 * 9 / 16 gives 607 after integer division.
			int height = Math.min(metrics.heightPixels, metrics.widthPixels);
			height = height * 9 / 16;
			RelativeLayout camPlayLayout = (RelativeLayout) findViewById(R.id.gpcam_video_play_bar);
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) camPlayLayout.getLayoutParams();
			linearParams.height = height;
			camPlayLayout.setLayoutParams(linearParams);
		}
	}

	/**
	 * Removing any queued refresh before sending coalesces a burst of callbacks into a single view
	 * update.
	 */
	public void updateDeviceStatus() {
		mHandler.removeMessages(HANDEL_UPDATE_DEVICESTATUS);
		mHandler.sendEmptyMessage(HANDEL_UPDATE_DEVICESTATUS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gpcam_back:
			finish();
			break;
		case R.id.gpcam_file_enter_ll:
			// The file list opens only when the camera has started and has an SD card; otherwise
			// the toast tells which of the two conditions failed.
			if (UCamDevice.get().isStartedUcam() && UCamDevice.get().isHasSD()) {
				Intent intent = new Intent();
				intent.setClass(this, UCamFileListPlayActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
			} else if (UCamDevice.get().isStartedUcam()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UCamPreviewActivity.this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UCamPreviewActivity.this, R.string.ucam_device_notconnect, Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;
		case R.id.gpcam_settings_ll:
			Intent intent = new Intent();
			intent.setClass(this, UCamSettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			break;
		case R.id.gpcam_switch_ll:
			if (UCamDevice.get().isStartedUcam()) {
				UCamDevice.get().switchCamera();
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UCamPreviewActivity.this, R.string.ucam_device_notconnect, Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;
		case R.id.gpcam_takepicture_land:
		case R.id.gpcam_takepicture_ll:
			if (UCamDevice.get().isStartedUcam() && UCamDevice.get().isHasSD()) {
				SoundUtils.get().play_pz();

				// The shutter sound plays and command 3 is sent before the JPEG is read back; the
				// frame is read and saved synchronously inside the click handler.
				UCamDevice.get().sendCmdData(3, 0);
				// A length of zero or less means no JPEG came back, so nothing is saved and no
				// toast is shown.
				int datalen = UCamDevice.get().getReCodeJpegData(jpgdata, null);
				if (datalen > 0) {
					long time = System.currentTimeMillis();
					// The timestamp pattern goes down to milliseconds, giving each snapshot its
					// own file name in the media data directory.
					final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
					String strCurrentTime = sdf.format(new Date(time));
					final String filepath = MainUtils.getMediaDataPath(UCamPreviewActivity.this) + File.separator + strCurrentTime + ".jpg";
					BitmapUtils.savejpgfile(filepath, jpgdata, datalen);
					// The gallery notification and toast are posted and run after the file has
					// already been written.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							MainUtils.notificationGallery(new File(filepath), UCamPreviewActivity.this);

							Toast.makeText(UCamPreviewActivity.this, R.string.ucam_saveto_photo, Toast.LENGTH_SHORT).show();
						}
					});
				}

			} else if (UCamDevice.get().isStartedUcam()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UCamPreviewActivity.this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UCamPreviewActivity.this, R.string.ucam_device_notconnect, Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;
		case R.id.gpcam_takevideo_land:
		case R.id.gpcam_takevideo_ll:
			if (UCamDevice.get().isStartedUcam() && UCamDevice.get().isHasSD()) {
				// Start or stop is chosen from the current isRecord state; the record icon and
				// animation change only when a later status refresh reads the new state.
				if (UCamDevice.get().isRecord()) {
					// stop recording
					UCamDevice.get().sendCmdData(2, 0);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(UCamPreviewActivity.this, R.string.ucam_device_stoprecord, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					// start recording
					UCamDevice.get().sendCmdData(1, 0);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(UCamPreviewActivity.this, R.string.ucam_device_startrecord, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else if (UCamDevice.get().isStartedUcam()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UCamPreviewActivity.this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UCamPreviewActivity.this, R.string.ucam_device_notconnect, Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;
		case R.id.gpcam_view_land:
			// These requests lock the orientation; the layout itself changes in updateOrientation
			// when the configuration change arrives.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case R.id.gpcam_view_porait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case R.id.adas_just_ok:
			findViewById(R.id.adas_just).setVisibility(View.GONE);
			break;

		}
	}

	@Override
	public void onBegin() {
		// Besides refreshing the views, a device that has just begun restarts battery polling as a
		// single chain.
		updateDeviceStatus();

		mHandler.removeMessages(HANDEL_UPDATE_BATTERY);
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_BATTERY, 1000);
	}

	@Override
	public void onVersion() {
		mHandler.removeMessages(HANDEL_UPDATEVERSION);
		mHandler.sendEmptyMessage(HANDEL_UPDATEVERSION);
	}

	@Override
	public void onConnectClientBegin() {

	}

	@Override
	public void onConnectClientEnd() {

	}

	@Override
	public void onConnectClientReady() {

	}

	@Override
	public void onClientChanged(String client) {

	}

	@Override
	public void onUpdateStatus(int status) {
		updateDeviceStatus();
	}

	@Override
	public void onUpdateUserStatus(int type, int value, String info) {
		mHandler.removeMessages(HANDEL_UPDATE_DEVICESTATUS);
		// The 600 ms delay is restarted on every call, so a rapid series of user-status updates
		// causes one refresh 600 ms after the last one.
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_DEVICESTATUS, 600);
	}

	@Override
	public void onEnd() {
		updateDeviceStatus();
	}

	@Override
	public void onCurBattery(final float bat) {
		// The text is set on the handler's thread; a reading of 12.5 shows as "12.5V".
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (bat == 10.0) {
					mDianPingDy.setText("10.0V");
				} else {
					mDianPingDy.setText(bat + "V");
				}
			}
		});
	}

}
