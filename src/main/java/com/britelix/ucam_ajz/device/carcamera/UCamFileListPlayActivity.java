/*
 * Shows the files stored on a car camera in four tabs (front video, front image, rear video, rear
 * image), fetches each list from the UCamDevice singleton, and lets the user play, download, lock
 * or delete a file. Device callbacks (onFileList, onDownFile, onUpdateAudioTotalTime) are turned
 * into messages for mHandler. That handler rebuilds the matching adapter, drives the download
 * dialog and moves the playback seek bar forward once a second. Playing a video also starts an
 * AudioTrack, which a HandlerThread fills with buffers taken from the device until the track is
 * stopped. onResume registers the activity as the device's file and media callback and onPause
 * clears both, so replies are handled only while the activity is in the foreground.
 */
package com.britelix.ucam_ajz.device.carcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.ucamservice.UCamGLView;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.util.List;

/**
 * mFileMode chooses which of the four adapters every click, menu action and empty-view check uses.
 * The device callbacks implemented here only post messages, so all view work happens inside
 * mHandler.
 */
public class UCamFileListPlayActivity extends Activity implements View.OnClickListener,
		UCamDevice.UCamDevcieFileCallback,UCamDevice.UCamDevcieMediaCallback
{
	private static final String TAG = "Hz-UCamFileListPlayActivity";
	private static final boolean DEBUG = false;
	/**
	 * These three ids and the three static ones further down form one set of message codes for
	 * mHandler, so every value must stay distinct.
	 */
	private final int HANDEL_GET_AUDIO_INFO = 4;
	private final int HANDEL_UPDATE_PROGRESS = 5;
	private final int HANDEL_UPDATE_CLOSEAUDIO = 6;

	
	private TextView mBTFrontVideo,mBTFrontPicture,mBTRearVideo,mBTRearPicture;
	private ListView mFileListView;
	private ImageView mNoFileView;
	private UCamFileListAdapter mListFrontVideosAdapter,mListFrontImagesAdapter,
			mListRearVideosAdapter,mListRearImagesAdapter;
	/**
	 * -1 means no tab has been chosen yet. The first onResume sees it and opens the front-video
	 * tab, and setMode treats -1 as different from every mode.
	 */
	private int mFileMode = -1;
	private boolean mbFrontVideo = false;
	private boolean mbFrontImage = false;
	private AlertDialog mProgressDialog = null;
	private ProgressBar mDownDialogProgress;
	private AlertDialog mDownDialog;
	/**
	 * Local file a running download writes to. When a download completes, HANDEL_UPDATE_DOWNLOAD
	 * copies it to the media folder, but only if this path is set and the file exists.
	 */
	private String mDownPath = null;
	private UCamGLView mCamGLView;
	private TextView mCurTimeView,mTotalTimeView;
	private SeekBar mSeekBar;
	/**
	 * Counted in one-second ticks of HANDEL_UPDATE_PROGRESS. mTotalTime stays 0 until the device
	 * reports a length, and while it is 0 the ticks stop.
	 */
	private int mCurTime,mTotalTime;
	private HandlerThread mAudioThread;
	private Handler mAudioHandler;
	private AudioTrack mAudioTrack;
	private int mAudioMinBufSize;
	private static final int MENU_OPEN = 1;
	private static final int MENU_DOWN = 2;
	private static final int MENU_LOCK = 3;
	private static final int MENU_DELETE = 4;
	
	private static final int HANDEL_CLOSE_LOADDIALOG = 1;
	private static final int HANDEL_UPDATE_FILE = 2;
	private static final int HANDEL_UPDATE_DOWNLOAD = 3;

	/**
	 * Shared by every entry of the list's context menu. The row comes from AdapterContextMenuInfo,
	 * and without it false is returned so the menu event is passed on unhandled.
	 */
	private final MenuItem.OnMenuItemClickListener mListMenuItemClick = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Handle item selection
			int msgId = item.getItemId();
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			int index = info != null ? info.position : -1;
			int delay = 0;
			if (index == -1)
				return false;
			UCamFileListItem v = null;
			switch (msgId) {
			// Does the same as a plain tap on the row: highlight it in the current tab's adapter,
			// then play it.
			case MENU_OPEN:
					switch (mFileMode) {
					case UCamDevice.FILE_MODE_FRONT_VIDEO:
						v = (UCamFileListItem) mListFrontVideosAdapter.getItem(index);
						mListFrontVideosAdapter.setHighLightPosition(index);
						break;
					case UCamDevice.FILE_MODE_FRONT_IMAGE:
						v = (UCamFileListItem) mListFrontImagesAdapter.getItem(index);
						mListFrontImagesAdapter.setHighLightPosition(index);
						break;
					case UCamDevice.FILE_MODE_REAR_VIDEO:
						v = (UCamFileListItem) mListRearVideosAdapter.getItem(index);
						mListRearVideosAdapter.setHighLightPosition(index);
						break;
					case UCamDevice.FILE_MODE_REAR_IMAGE:
						v = (UCamFileListItem) mListRearImagesAdapter.getItem(index);
						mListRearImagesAdapter.setHighLightPosition(index);
						break;
					}
					if (v != null)
						playCurItem(v);
				break;

			// The cover view goes back over the player, and playback is closed if it is running.
			// The download dialog appears at once, but the download command waits 2000 ms when
			// playback had to be closed and is sent at once otherwise.
			case MENU_DOWN:
				findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
					if (UCamDevice.get().isPlay()) {
						mHandler.sendEmptyMessage(HANDEL_UPDATE_CLOSEAUDIO);
						delay = 2000;
					}
					showDownDialog();
					// mFileMode is read when this runs, not when the menu was used, so a tab
					// switch during the delay applies the saved index to the new tab's adapter.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							UCamFileListItem downItem = null;
							switch (mFileMode) {
							case UCamDevice.FILE_MODE_FRONT_VIDEO:
								downItem = (UCamFileListItem) mListFrontVideosAdapter.getItem(index);
								mListFrontVideosAdapter.setHighLightPosition(index);
								break;
							case UCamDevice.FILE_MODE_FRONT_IMAGE:
								downItem = (UCamFileListItem) mListFrontImagesAdapter.getItem(index);
								mListFrontImagesAdapter.setHighLightPosition(index);
								break;
							case UCamDevice.FILE_MODE_REAR_VIDEO:
								downItem = (UCamFileListItem) mListRearVideosAdapter.getItem(index);
								mListRearVideosAdapter.setHighLightPosition(index);
								break;
							case UCamDevice.FILE_MODE_REAR_IMAGE:
								downItem = (UCamFileListItem) mListRearImagesAdapter.getItem(index);
								mListRearImagesAdapter.setHighLightPosition(index);
								break;
							}
							if (downItem != null) {
								// For a file named a.jpg the path becomes the app data path
								// followed by /download/a.jpg; the copy after completion reads
								// from here.
								mDownPath = MainUtils
										.getDataPath(UCamFileListPlayActivity.this)
										+ File.separator
										+ "download"
										+ File.separator + downItem.getFileName();
								// Command 35 carries the item's id parsed as an int, so an id that
								// is not numeric throws NumberFormatException here.
								UCamDevice.get().sendFileCmd(mFileMode, 35,
										Integer.parseInt(downItem.getId()),
										downItem.getFileName(), false);
							}
						}
					}, delay);
					break;

			// Only offered for the two video modes, see onCreateContextMenu. Playback is closed
			// first when running, and the adapter call then waits 1000 ms.
			case MENU_LOCK:
				findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
					if (UCamDevice.get().isPlay()) {
						mHandler.sendEmptyMessage(HANDEL_UPDATE_CLOSEAUDIO);
						delay = 1000;
					}
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							switch (mFileMode) {
							case UCamDevice.FILE_MODE_FRONT_VIDEO:
								mListFrontVideosAdapter.protectedFile(index);
								break;
							case UCamDevice.FILE_MODE_FRONT_IMAGE:
								mListFrontImagesAdapter.protectedFile(index);
								break;
							case UCamDevice.FILE_MODE_REAR_VIDEO:
								mListRearVideosAdapter.protectedFile(index);
								break;
							case UCamDevice.FILE_MODE_REAR_IMAGE:
								mListRearImagesAdapter.protectedFile(index);
								break;
							}
						}
					}, delay);
				break;

			// Delete follows the same close-then-wait-1000-ms pattern as lock, and the removal
			// itself is left to the adapter.
			case MENU_DELETE:
				findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
					if (UCamDevice.get().isPlay()) {
						mHandler.sendEmptyMessage(HANDEL_UPDATE_CLOSEAUDIO);
						delay = 1000;
					}
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							switch (mFileMode) {
							case UCamDevice.FILE_MODE_FRONT_VIDEO:
								mListFrontVideosAdapter.deleteFile(index);
								break;
							case UCamDevice.FILE_MODE_FRONT_IMAGE:
								mListFrontImagesAdapter.deleteFile(index);
								break;
							case UCamDevice.FILE_MODE_REAR_VIDEO:
								mListRearVideosAdapter.deleteFile(index);
								break;
							case UCamDevice.FILE_MODE_REAR_IMAGE:
								mListRearImagesAdapter.deleteFile(index);
								break;
							}
						}
					}, delay);
				break;
			}
			// Any menu id returns true once a row position was found, including ids the switch
			// does not match.
			return true;
		}
	};

	/**
	 * Built without a Looper argument, so it is bound to the thread that creates the activity. All
	 * view updates below, including those started by device callbacks, run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDEL_CLOSE_LOADDIALOG:
				hideProgressDialog();
				break;
			// Pending ticks are removed first so a queued tick cannot keep counting after playback
			// ends. The device is then told to stop with command 8, the audio track is stopped,
			// and the seek bar and both time labels are reset to 0.
			case HANDEL_UPDATE_CLOSEAUDIO:
				mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
				UCamDevice.get().sendCmdData(8, 0);	
				UCamDevice.get().setPlay(false);	//关闭音频回放
				stopAudio();
				UCamDevice.get().clearAudioBuffer();
				
				mCurTime = 0;
				mTotalTime = 0;
				mSeekBar.setMax(mTotalTime);	
				mSeekBar.setProgress(mCurTime);
				mTotalTimeView.setText(MainUtils.makeTimeString(UCamFileListPlayActivity.this, mTotalTime));
				mCurTimeView.setText(MainUtils.makeTimeString(UCamFileListPlayActivity.this, mCurTime));
				break;
			case HANDEL_GET_AUDIO_INFO:
				UCamDevice.get().sendCmdData(23, 0);	//获取文件音频信息
				break;
			// arg1 > 0 comes from onUpdateAudioTotalTime and starts a new count from 0, while the
			// delayed self-posts carry arg1 0 and add one second. Example: total 60 shows 0:00,
			// moves forward every 1000 ms, and when mCurTime reaches 61 the close message is sent.
			case HANDEL_UPDATE_PROGRESS:
				if (msg.arg1 > 0) {
					mTotalTime = msg.arg1;
					mCurTime = 0;
					mSeekBar.setMax(mTotalTime);	
					mTotalTimeView.setText(MainUtils.makeTimeString(UCamFileListPlayActivity.this, mTotalTime));
				} else
					mCurTime++;	
				if (mTotalTime > 0) {
					mCurTimeView.setText(MainUtils.makeTimeString(UCamFileListPlayActivity.this, mCurTime));
					mSeekBar.setProgress(mCurTime);
					// A position past the total or below zero ends playback through the close
					// message instead of posting another tick.
					if (mCurTime > mTotalTime || mCurTime < 0)	//结束
						mHandler.sendEmptyMessage(HANDEL_UPDATE_CLOSEAUDIO);
					else		//继续更新
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_PROGRESS, 1000);
				}
				break;
			case HANDEL_UPDATE_FILE:
				// A null list only clears the loading dialog, and the adapter keeps whatever it
				// had.
				if (msg.obj == null) {
					hideProgressDialog();
					break;
				}
				// arg1 is the mode the list belongs to. The list view shows that adapter only while
				// its tab is the current one. Each reply holds the whole list so far, so it
				// replaces the adapter's files.
				switch (msg.arg1) {
				case UCamDevice.FILE_MODE_FRONT_VIDEO:
					List<String> lists = (List<String>) msg.obj;
					mListFrontVideosAdapter.cleanFiles();
					for (int i = 0; i < lists.size(); i++) {
						UCamFileListItem item = new UCamFileListItem(
								lists.get(i));
						mListFrontVideosAdapter.addFile(item);
					}
					mListFrontVideosAdapter.updateView();
					if (msg.arg1 == mFileMode)
						mFileListView.setAdapter(mListFrontVideosAdapter);
					break;
				case UCamDevice.FILE_MODE_FRONT_IMAGE:
					lists = (List<String>) msg.obj;
					mListFrontImagesAdapter.cleanFiles();
					for (int i = 0; i < lists.size(); i++) {
						UCamFileListItem item = new UCamFileListItem(
								lists.get(i));
						mListFrontImagesAdapter.addFile(item);
					}
					mListFrontImagesAdapter.updateView();
					if (msg.arg1 == mFileMode)
						mFileListView.setAdapter(mListFrontImagesAdapter);
					break;
				case UCamDevice.FILE_MODE_REAR_VIDEO:
					lists = (List<String>) msg.obj;
					mListRearVideosAdapter.cleanFiles();
					for (int i = 0; i < lists.size(); i++) {
						UCamFileListItem item = new UCamFileListItem(
								lists.get(i));
						mListRearVideosAdapter.addFile(item);
					}
					mListRearVideosAdapter.updateView();
					if (msg.arg1 == mFileMode)
						mFileListView.setAdapter(mListRearVideosAdapter);
					break;
				case UCamDevice.FILE_MODE_REAR_IMAGE:
					lists = (List<String>) msg.obj;
					mListRearImagesAdapter.cleanFiles();
					for (int i = 0; i < lists.size(); i++) {
						UCamFileListItem item = new UCamFileListItem(
								lists.get(i));
						mListRearImagesAdapter.addFile(item);
					}
					mListRearImagesAdapter.updateView();
					if (msg.arg1 == mFileMode)
						mFileListView.setAdapter(mListRearImagesAdapter);
					break;
				}
				// The empty-view check uses the current tab, not arg1, so a list arriving for a
				// hidden tab only changes what that tab shows later. The loading dialog is hidden
				// on every non-null reply.
				updateView(mFileMode);
				hideProgressDialog();
				break;
			// arg1 is the amount received and arg2 the total. While the total is known (not -1)
			// and larger than arg1, only the bar moves, for example 500 of 1000. A reply of 1000
			// of 1000, or a total of -1 with a non-negative arg1, falls into the completion
			// branch.
			case HANDEL_UPDATE_DOWNLOAD:
				if (msg.arg2 != -1 && msg.arg2 > msg.arg1) {
					if (mDownDialog != null) {
						mDownDialogProgress.setMax(msg.arg2);
						mDownDialogProgress.setProgress(msg.arg1);
					}
				} else {
					if (msg.arg2 > msg.arg1||TextUtils.isEmpty(mDownPath)) {
					} else {                       //完成 
						boolean flag = false;
						final File srcfile = new File(mDownPath);
						final File dstfile = new File(MainUtils.getMediaDataPath(UCamFileListPlayActivity.this)+File.separator+srcfile.getName());
						// The copy runs only when the downloaded file exists. Otherwise flag stays
						// false and no gallery update or toast follows.
						if (srcfile.exists())
							flag = MainUtils.copyFile(
									srcfile.getAbsolutePath(),
									dstfile.getAbsolutePath());

						if (flag) {
							// Posted, so it runs after this message finishes: the copied file is
							// announced to the gallery, the UPDATE_PHOTO broadcast goes out, and a
							// success toast is shown.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									MainUtils.notificationGallery(dstfile,UCamFileListPlayActivity.this);
									Intent intent = new Intent("com.britelix.carcamera.ucam_ajz.UPDATE_PHOTO");
								    sendBroadcast(intent);
									Toast.makeText(UCamFileListPlayActivity.this,
											R.string.file_down_successful, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					// The dialog is closed whether or not the copy ran or succeeded, so every
					// reply that is not progress ends the download UI.
					if (mDownDialog != null) {
						if (mDownDialog.isShowing())
							mDownDialog.dismiss();
						mDownDialog = null;
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView, while setFeatureInt for the custom title can only follow it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //应用运行时，保持屏幕高亮，不锁屏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_usbcam_filelistplay_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		
		ActivityManager.get().addActivity(this);
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
		
		mAudioManager= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		TextView tv = (TextView) findViewById(R.id.app_title);
		tv.setText(R.string.ucam_file_title);
		View vw = findViewById(R.id.app_back);
		vw.setOnClickListener(this);
		ImageView i = (ImageView) findViewById(R.id.app_menu);
		i.setVisibility(View.GONE);


		mCamGLView = (UCamGLView)findViewById(R.id.usb_glview);
		mBTFrontVideo = (TextView)findViewById(R.id.file_video1);
		mBTFrontVideo.setOnClickListener(this);
		mBTFrontPicture = (TextView)findViewById(R.id.file_pic1);
		mBTFrontPicture.setOnClickListener(this);
		
		mBTRearVideo = (TextView)findViewById(R.id.file_video2);
		mBTRearVideo.setOnClickListener(this);
		mBTRearPicture = (TextView)findViewById(R.id.file_pic2);
		mBTRearPicture.setOnClickListener(this);
		// Sizes the player bar for portrait at start-up. Later rotations arrive through
		// onConfigurationChanged.
		updateOrientation(Configuration.ORIENTATION_PORTRAIT);
		
		
		mNoFileView = (ImageView)findViewById(R.id.file_nofile);
		mFileListView = (ListView)findViewById(R.id.file_listview);
		mFileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// One adapter per mode lives as long as the activity. A loaded list is therefore kept
		// across tab switches and refreshed only by onFileList.
		mListFrontVideosAdapter = new UCamFileListAdapter(this, UCamDevice.FILE_MODE_FRONT_VIDEO);
		mListFrontImagesAdapter = new UCamFileListAdapter(this, UCamDevice.FILE_MODE_FRONT_IMAGE);
		mListRearVideosAdapter = new UCamFileListAdapter(this, UCamDevice.FILE_MODE_REAR_VIDEO);
		mListRearImagesAdapter = new UCamFileListAdapter(this, UCamDevice.FILE_MODE_REAR_IMAGE);

		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < 0)
					return;
				UCamFileListItem v = null;
				switch(mFileMode) {
				case UCamDevice.FILE_MODE_FRONT_VIDEO:
					v = (UCamFileListItem) mListFrontVideosAdapter.getItem(position);
					mListFrontVideosAdapter.setHighLightPosition(position);
					break;
				case UCamDevice.FILE_MODE_FRONT_IMAGE:
					v = (UCamFileListItem) mListFrontImagesAdapter.getItem(position);
					mListFrontImagesAdapter.setHighLightPosition(position);
					break;
				case UCamDevice.FILE_MODE_REAR_VIDEO:
					v = (UCamFileListItem) mListRearVideosAdapter.getItem(position);
					mListRearVideosAdapter.setHighLightPosition(position);
					break;
				case UCamDevice.FILE_MODE_REAR_IMAGE:
					v = (UCamFileListItem) mListRearImagesAdapter.getItem(position);
					mListRearImagesAdapter.setHighLightPosition(position);
					break;
				}
				if (v != null)
					playCurItem(v);
			}
		});
		
		// No menu is built when the long press has no row position. Lock is added only in the two
		// video modes.
		mFileListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int index = menuInfo != null ? ((AdapterView.AdapterContextMenuInfo) menuInfo).position : -1;
				if (index < 0)
					return;
				menu.add(0, MENU_OPEN, 0, R.string.file_open).setOnMenuItemClickListener(mListMenuItemClick);
				menu.add(0, MENU_DOWN, 0, R.string.file_down).setOnMenuItemClickListener(mListMenuItemClick);
				menu.add(0, MENU_DELETE, 0, R.string.file_delete).setOnMenuItemClickListener(mListMenuItemClick);
				if( mFileMode == UCamDevice.FILE_MODE_FRONT_VIDEO || mFileMode == UCamDevice.FILE_MODE_REAR_VIDEO)
					menu.add(0, MENU_LOCK, 0, R.string.file_lock).setOnMenuItemClickListener(mListMenuItemClick);
			}
		});
				
		mCurTimeView = (TextView) findViewById(R.id.replay_curtime);
		mTotalTimeView = (TextView) findViewById(R.id.replay_totaltime);
		mSeekBar = (SeekBar) findViewById(R.id.replay_seekBar);
		// A starting maximum of 100 that is replaced as soon as HANDEL_UPDATE_PROGRESS receives a
		// total length.
		mSeekBar.setMax(100);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks are sent only while the device reports playback. Positions below 1 or
				// within 3 of the end are dropped, so with a total of 60 only 1 to 57 reach
				// command 48.
				if (!UCamDevice.get().isPlay()) return;
				int msec = seekBar.getProgress();
				if (msec < 1 || msec >( mTotalTime - 3) )   //太零散
					return;
				UCamDevice.get().sendCmdData(48, msec);	
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}
	
	/**
	 * On API 25 and lower, a system font scale above 1.0 is written back to 1.0 on every call so
	 * layouts keep their size. Newer versions get the same cap in attachBaseContext.
	 */
	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		Configuration configuration = resources.getConfiguration();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
				&& configuration.fontScale > 1.0f) {
			configuration.fontScale = 1.0f;
			resources.updateConfiguration(configuration,
					resources.getDisplayMetrics());
		}
		return resources;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Above API 25 the scale is fixed by wrapping the base context in a configuration context
		// with fontScale 1.0 before the activity attaches to it.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			Configuration configuration = newBase.getResources()
					.getConfiguration();
			configuration.fontScale = 1.0f;
			Context newContext = newBase.createConfigurationContext(configuration);
			super.attachBaseContext(newContext);
		} else
			super.attachBaseContext(newBase);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The requested orientation goes back to portrait before teardown. Pending dialog and list
		// messages are dropped so they cannot touch views after destroy.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		ActivityManager.get().finishActivity(this);
		mHandler.removeMessages(HANDEL_CLOSE_LOADDIALOG);
		mHandler.removeMessages(HANDEL_UPDATE_FILE);
		
		// Command 1 is sent only when the camera is started, not recording, and its SD card
		// reports the normal state.
		if(UCamDevice.get().isStartedUcam()&&!UCamDevice.get().isRecord()&&UCamDevice.get().getSDStatus()==UCamDevice.SD_STATE_NORMAL)
			UCamDevice.get().sendCmdData(1, 0);	
		
		mHandler.removeMessages(HANDEL_GET_AUDIO_INFO);
		mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
		mHandler.removeMessages(HANDEL_UPDATE_CLOSEAUDIO);
		// Release comes last, after the progress and close messages are removed, so no queued
		// close can reach a released track.
		destoryAudio();
	}

	@Override
	protected void onPause() {
		super.onPause();
		abandonFocus();
		mCamGLView.stopRender();
		// Sent, not run directly, so playback closes after onPause returns. The callbacks are
		// cleared right after, and the thumbnail threads stop until onResume starts them again.
		mHandler.sendEmptyMessage(HANDEL_UPDATE_CLOSEAUDIO);
		UCamDevice.get().setFileCallback(null);
		UCamDevice.get().setMediaCallback(null);
		mListFrontVideosAdapter.stopThumThread();
		mListFrontImagesAdapter.stopThumThread();
		mListRearImagesAdapter.stopThumThread();
		mListRearVideosAdapter.stopThumThread();
		findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With two cameras the front tabs get a front suffix and the rear tabs are shown. With one
		// camera the plain labels are used and both rear tabs are hidden.
		if(UCamDevice.get().isDoubleCamera())
		{
			String strFront = getResources().getString(R.string.file_video)+"("+getResources().getString(R.string.ucam_file_front)+")";
			mBTFrontVideo.setText(strFront);
		}	
		else
		{
			String title = getResources().getString(R.string.file_video);
			mBTFrontVideo.setText(title);
		}
		
		if(UCamDevice.get().isDoubleCamera())
		{
			String strFront = getResources().getString(R.string.file_picture)+"("+getResources().getString(R.string.ucam_file_front)+")";
			mBTFrontPicture.setText(strFront);
		}
		else
		{
			String title = getResources().getString(R.string.file_picture);
			mBTFrontPicture.setText(title);
		}
			
		if(UCamDevice.get().isDoubleCamera())
		{
			String strFront = getResources().getString(R.string.file_video)+"("+getResources().getString(R.string.ucam_file_rear)+")";
			mBTRearVideo.setText(strFront);
			mBTRearVideo.setVisibility(View.VISIBLE);
			
			strFront = getResources().getString(R.string.file_picture)+"("+getResources().getString(R.string.ucam_file_rear)+")";
			mBTRearPicture.setText(strFront);
			mBTRearPicture.setVisibility(View.VISIBLE);
			
		}	
		else
		{
			mBTRearVideo.setVisibility(View.GONE);
			mBTRearPicture.setVisibility(View.GONE);
		}
		
		// When the device is recording, command 2 is sent before the file list is requested.
		if(UCamDevice.get().isRecord())
		{
			UCamDevice.get().sendCmdData(2, 0);	
		}

		// Both callbacks are registered before the first setMode sends its list request. setMode
		// runs only on the first resume, so later resumes keep the tab that was open.
		UCamDevice.get().setMediaCallback(this);
		UCamDevice.get().setFileCallback(this);
		if (mFileMode == -1) {
			setMode(UCamDevice.FILE_MODE_FRONT_VIDEO);
		}
		mListFrontVideosAdapter.startThumThread();
		mListFrontImagesAdapter.startThumThread();
		mListRearImagesAdapter.startThumThread();
		mListRearVideosAdapter.startThumThread();
		requestFocus();
		mCamGLView.startRender();
	}

	@Override
	public void onBackPressed() {
		// In landscape, back first returns to portrait, which onConfigurationChanged turns into
		// the normal layout. Only in portrait does it leave the activity.
		if (getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else
			super.onBackPressed();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation(newConfig.orientation);
	}

	/**
	 * Looks up the platform's internal title_container id by reflection. Any failure is printed
	 * and null is returned, which both callers check before use.
	 */
	private View getTitleContainerView() {
		Object idClass = null;
		Object titleId = null;
		try {
			idClass = Class.forName("com.android.internal.R$id");
			titleId = ((Class) idClass).getField(
					"title_container").get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		View titleView = null;
		if (titleId != null)
			titleView = findViewById(((Integer) titleId).intValue());
		return titleView;
	}

	/**
	 * In landscape the player bar fills its parent and the window goes fullscreen without the
	 * title. In portrait the bar height is the shorter screen side times 9/16, e.g. 1080 x 1920
	 * gives 1080 * 9 / 16 = 607 pixels in integer math.
	 */
	public void updateOrientation(int orientation) {
		RelativeLayout playfunction_bar = (RelativeLayout) findViewById(R.id.file_video_play_bar);
		// The bar's parent must be a LinearLayout or this cast throws ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playfunction_bar
				.getLayoutParams();
		View titleView;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // 强制转 横屏全屏
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			playfunction_bar.setLayoutParams(params);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); // 不显示状态栏

			titleView = getTitleContainerView();
			if (titleView != null)
				titleView.setVisibility(View.GONE);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 根据屏幕比例 调整视频大小
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int h = Math.min(dm.heightPixels, dm.widthPixels);
			h = h * 9 / 16;
			params.height = h;
			playfunction_bar.setLayoutParams(params);
			// 清除全屏状态 显示状态栏
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			titleView = getTitleContainerView();
			if (titleView != null)
				titleView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The four tab views map one-to-one onto the four file modes. The title's back view goes
	 * through onBackPressed, so in landscape it rotates instead of closing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.file_video1:	
				setMode(UCamDevice.FILE_MODE_FRONT_VIDEO);
				break;
			case R.id.file_pic1:	
				setMode(UCamDevice.FILE_MODE_FRONT_IMAGE);
				break;
			case R.id.file_video2:	
				setMode(UCamDevice.FILE_MODE_REAR_VIDEO);
				break;
			case R.id.file_pic2:	
				setMode(UCamDevice.FILE_MODE_REAR_IMAGE);
				break;
			case R.id.app_back:
				onBackPressed();
				break;
		}
	}

	/**
	 * Any earlier dialog is hidden first so only one exists. The content is set after show()
	 * because AlertDialog builds its window on show, and the width is three quarters of the
	 * screen, e.g. 810 of 1080 pixels.
	 */
	public void showProgressDialog() {
		hideProgressDialog();

		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_loading, null);
		TextView msg = (TextView) dialogView.findViewById(R.id.dialog_msg);
		String tip = getResources().getString(R.string.prompt_loading);
		msg.setText(tip);
		
		mProgressDialog  = new AlertDialog.Builder(this).create();
		mProgressDialog.show();
		mProgressDialog.setContentView(dialogView);
		mProgressDialog.setCancelable(false);

		Window progressWindow = mProgressDialog.getWindow();
		WindowManager.LayoutParams params = progressWindow.getAttributes();
		params.width = getResources().getDisplayMetrics().widthPixels * 3 /4 ;
		progressWindow.setAttributes(params);
		
		mProgressDialog.getWindow().setDimAmount(0);
	}

	/**
	 * The field is cleared only when a showing dialog is dismissed while the activity is not
	 * finishing, so a dialog that is not showing keeps its reference.
	 */
	public void hideProgressDialog() {
		if (mProgressDialog != null
				&& mProgressDialog.isShowing()
				&& !isFinishing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Picking the tab that is already open does nothing. Every tab view is marked selected and
	 * then only the chosen one is unselected, so in this layout the unselected state marks the
	 * current tab.
	 */
	void setMode(int mode) {
		if(mFileMode!=-1&&mFileMode==mode)
			return;
		mFileMode = mode;
		mBTFrontVideo.setSelected(true);
		mBTFrontPicture.setSelected(true);
		mBTRearVideo.setSelected(true);
		mBTRearPicture.setSelected(true);
		findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
		// Playback is closed at once, before the new tab's list is requested.
		if (UCamDevice.get().isPlay()) {
			mHandler.handleMessage(mHandler.obtainMessage(HANDEL_UPDATE_CLOSEAUDIO));
		}
		switch(mFileMode) {
		case UCamDevice.FILE_MODE_FRONT_VIDEO:
			mbFrontVideo = true;
			mBTFrontVideo.setSelected(false);
			// An empty adapter triggers command 5 with a loading dialog. If no reply clears the
			// dialog within 10 s, HANDEL_CLOSE_LOADDIALOG hides it. A filled adapter is shown at
			// once without asking the device again.
			if (mListFrontVideosAdapter.isEmpty()) {
				showProgressDialog();
				mListFrontVideosAdapter.cleanFiles();
				UCamDevice.get().sendFileCmd(mFileMode,
						5, 0, null, true);
				// Any earlier timeout is removed before the new one is posted, so quick tab
				// switches leave only one 10 s timer.
				mHandler.removeMessages(HANDEL_CLOSE_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(
						HANDEL_CLOSE_LOADDIALOG, 10 * 1000);
			} else {
				mListFrontVideosAdapter.cleanStatus();
				mFileListView.setAdapter(mListFrontVideosAdapter);
				updateView(mFileMode);
			}
			break;
		case UCamDevice.FILE_MODE_FRONT_IMAGE:
			mbFrontImage = true;
			mBTFrontPicture.setSelected(false);
			if (mListFrontImagesAdapter.isEmpty()) {
				showProgressDialog();
				mListFrontImagesAdapter.cleanFiles();
				UCamDevice.get().sendFileCmd(mFileMode,
						5, 0, null, true);
				mHandler.removeMessages(HANDEL_CLOSE_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(
						HANDEL_CLOSE_LOADDIALOG, 10 * 1000);
			} else {
				mListFrontImagesAdapter.cleanStatus();
				mFileListView.setAdapter(mListFrontImagesAdapter);
				updateView(mFileMode);
			}
			break;
		case UCamDevice.FILE_MODE_REAR_VIDEO:		
			mbFrontVideo = false;
			mBTRearVideo.setSelected(false);
			if (mListRearVideosAdapter.isEmpty()) {
				showProgressDialog();
				mListRearVideosAdapter.cleanFiles();
				UCamDevice.get().sendFileCmd(mFileMode,
						5, 0, null, true);
				mHandler.removeMessages(HANDEL_CLOSE_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(
						HANDEL_CLOSE_LOADDIALOG, 10 * 1000);
			} else {
				mListRearVideosAdapter.cleanStatus();
				mFileListView.setAdapter(mListRearVideosAdapter);
				updateView(mFileMode);
			}
			break;
		case UCamDevice.FILE_MODE_REAR_IMAGE:
			mbFrontImage = false;
			mBTRearPicture.setSelected(false);
			if (mListRearImagesAdapter.isEmpty()) {
				showProgressDialog();
				mListRearImagesAdapter.cleanFiles();
				UCamDevice.get().sendFileCmd(mFileMode,
						5, 0, null, true);
				mHandler.removeMessages(HANDEL_CLOSE_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(
						HANDEL_CLOSE_LOADDIALOG, 10 * 1000);
			} else {
				mListRearImagesAdapter.cleanStatus();
				mFileListView.setAdapter(mListRearImagesAdapter);
				updateView(mFileMode);
			}
			break;
		}
	}

	/**
	 * Shows the no-file image instead of the list when the adapter for the given mode is empty.
	 * Modes outside the four leave both views as they are.
	 */
	private void updateView(int mode) {
		switch (mode) {
		case UCamDevice.FILE_MODE_FRONT_VIDEO:
			if (mListFrontVideosAdapter.isEmpty()) {
				mNoFileView.setVisibility(View.VISIBLE);
				mFileListView.setVisibility(View.GONE);
			} else {
				mNoFileView.setVisibility(View.GONE);
				mFileListView.setVisibility(View.VISIBLE);
			}
			break;
		case UCamDevice.FILE_MODE_FRONT_IMAGE:
			if (mListFrontImagesAdapter.isEmpty()) {
				mNoFileView.setVisibility(View.VISIBLE);
				mFileListView.setVisibility(View.GONE);
			} else {
				mNoFileView.setVisibility(View.GONE);
				mFileListView.setVisibility(View.VISIBLE);
			}
			break;
		case UCamDevice.FILE_MODE_REAR_VIDEO:
			if (mListRearVideosAdapter.isEmpty()) {
				mNoFileView.setVisibility(View.VISIBLE);
				mFileListView.setVisibility(View.GONE);
			} else {
				mNoFileView.setVisibility(View.GONE);
				mFileListView.setVisibility(View.VISIBLE);
			}
			break;
		case UCamDevice.FILE_MODE_REAR_IMAGE:
			if (mListRearImagesAdapter.isEmpty()) {
				mNoFileView.setVisibility(View.VISIBLE);
				mFileListView.setVisibility(View.GONE);
			} else {
				mNoFileView.setVisibility(View.GONE);
				mFileListView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void onUpdateAudioTotalTime(int length) {		
		// Pending ticks are removed so the new total restarts the count cleanly. A length of 0 or
		// less is handled as an ordinary one-second tick.
		mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
		Message msg = Message.obtain();
		msg.what = HANDEL_UPDATE_PROGRESS;
		msg.arg1 = length;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onUpdateAudioSeekTime(int seek) {
		// Values of 1000 or more are ignored. A smaller value replaces the count, and the next
		// tick continues from it.
		if(seek<1000)
			mCurTime = seek;
	}
	
	@Override
	public void onFileList(List<String> lists,int mode) {
		Message msg = Message.obtain();
		msg.what = HANDEL_UPDATE_FILE;
		msg.obj = lists;
		msg.arg1 = mode;
		// The list object is handed to the main-thread handler as it is, with the mode in arg1. A
		// delay of 0 queues it behind any message already waiting.
		mHandler.sendMessageDelayed(msg, 0);
	}

	@Override
	public void onDownFile(int req, int total) {
		Message msg = Message.obtain();
		msg.what = HANDEL_UPDATE_DOWNLOAD;
		msg.arg1 = req;
		msg.arg2 = total;
		// Received and total travel in arg1 and arg2 unchanged, and HANDEL_UPDATE_DOWNLOAD decides
		// between progress and completion from them.
		mHandler.sendMessageDelayed(msg, 0);
	}

	public void playCurItem(UCamFileListItem item)
	{
		// The counters are reset before command 6 is sent so the seek bar starts from 0. The item
		// id must parse as an int.
		mCurTime = 0;
		mTotalTime = 0;						
		int id =  Integer.parseInt(item.getId());
		UCamDevice.get().sendFileCmd(mFileMode, 6, id, null, false);
		// Only the video modes start audio and show the progress controls. File info is
		// requested 1 s after the play command.
		if(mFileMode == UCamDevice.FILE_MODE_FRONT_VIDEO||mFileMode == UCamDevice.FILE_MODE_REAR_VIDEO)
		{
			mHandler.sendEmptyMessageDelayed(HANDEL_GET_AUDIO_INFO, 1000);//1s获取文件音频信息
			UCamDevice.get().setPlay(true);	//audio回放
			startAudio();
			findViewById(R.id.replay_progress_ctrl).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.replay_progress_ctrl).setVisibility(View.GONE);
		}	
		// Blocks the calling thread for 500 ms before the cover over the player is hidden.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		findViewById(R.id.playview_bg).setVisibility(View.GONE);
	}
	/**
	 * Any earlier download dialog is closed first. The cancel view sends command 2 and drops the
	 * dialog, and the width is seven eighths of the screen, e.g. 945 of 1080 pixels.
	 */
	private void showDownDialog() {
		if (mDownDialog != null) {
			if (mDownDialog.isShowing())
				mDownDialog.dismiss();
			mDownDialog = null;
		}
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_progress, null);
		mDownDialogProgress = (ProgressBar) dialogView
				.findViewById(R.id.dialog_progress);
		mDownDialogProgress.setMax(100);
		mDownDialogProgress.setProgress(0);
		TextView msg = (TextView) dialogView.findViewById(R.id.dialog_msg);
		String tip = getResources().getString(R.string.file_downing);
		msg.setText(tip);
		TextView button1 = (TextView) dialogView.findViewById(R.id.dialog_bt1);
		button1.setText(getResources().getString(R.string.prompt_cancel));
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UCamDevice.get().sendCmdData(2, 0);
				mDownDialog.dismiss();
				mDownDialog = null;
			}
		});

		mDownDialog  = new AlertDialog.Builder(this).create();
		mDownDialog.setCanceledOnTouchOutside(false);

		mDownDialog.show();
		mDownDialog.setContentView(dialogView);
		WindowManager.LayoutParams params = mDownDialog.getWindow()
				.getAttributes();
		params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mDownDialog.getWindow().setAttributes(params);
	}
	
	//init AudioTrack
	private static final int RATE = 32000;//采样率 
	private boolean mbInitAudio = false;
	/**
	 * The buffer is the platform minimum for this format. When the track fails to initialize the
	 * flag stays false, and startAudio calls this again on the next play.
	 */
	private void InitAudio()
	{
		mAudioThread = new HandlerThread("GLAudioMyHandlerThread");
		mAudioThread.start();
		mAudioHandler = new Handler(
				mAudioThread.getLooper());

		mAudioMinBufSize = AudioTrack
				.getMinBufferSize(RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

		mAudioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC, RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, mAudioMinBufSize,
				AudioTrack.MODE_STREAM);

		if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			Log.e(TAG,
					"AudioTrack initialize fail !");
			mbInitAudio = false;
		} else
			mbInitAudio = true;
	}
	
	/**
	 * The device's audio buffer is cleared before play so earlier data is not heard. The pump is
	 * posted only when the track was stopped, because a track in any other state still has its
	 * loop running.
	 */
	public void startAudio() {
		if(!mbInitAudio)
			InitAudio();
		if(!mbInitAudio)
			return;
		UCamDevice.get().clearAudioBuffer();
		if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) 
		{
			mAudioTrack.play();
		}
		else
		{
			mAudioTrack.play();
			mAudioHandler.post(mAudioRunnable);
		}		
	}

	/**
	 * Returns true when audio was never set up, so callers cannot tell a missing track from a
	 * playing one.
	 */
	public boolean isPlayAudio()
	{
		if(!mbInitAudio)
			return true;
		if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Stopping the track makes the pump loop's condition fail on its next check. removeCallbacks
	 * drops a run that is queued but not started yet.
	 */
	public void stopAudio() {
		if(!mbInitAudio)
			return;
		mAudioTrack.stop();
		mAudioHandler.removeCallbacks(mAudioRunnable);
	}

	/**
	 * Besides releasing the track and ending the thread, the flag and fields are reset so a later
	 * startAudio builds everything again.
	 */
	public void destoryAudio() {
		if(!mbInitAudio)
			return;
		stopAudio();
		mAudioTrack.release();
		mAudioThread.quit();
		mbInitAudio = false;
		mAudioHandler = null;
		mAudioThread = null;
		mAudioTrack = null;
	}

	/**
	 * Runs on the audio thread and loops until the track is null or stopped. Each non-null buffer
	 * from the device is written in full, and with no data it sleeps 10 ms before polling again.
	 */
	Runnable mAudioRunnable = new Runnable() {

		@Override
		public void run() {
			while (mAudioTrack != null
					&& mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				byte[] buffer = UCamDevice.get().getAudioBuffer();
				if (buffer != null) {

					if (mAudioTrack != null)
						mAudioTrack.write(buffer, 0, buffer.length);
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	
    private AudioManager mAudioManager;
	/**
	 * Ignores every focus change. It is also the key abandonAudioFocus uses to find the request
	 * made in requestFocus.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
		@Override
		public void onAudioFocusChange(int focusChange)
		{
		}
    };
    
	/**
	 * Returns true only when the platform reports the abandon as granted. Any exception is printed
	 * and gives false.
	 */
	public boolean abandonFocus() {
		try {
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
					.abandonAudioFocus(mAudioFocusChangeListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Asks for full focus on the music stream, the stream the AudioTrack plays on. The result is
	 * true only when granted, and an exception gives false.
	 */
	public boolean requestFocus() {
		try {
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
					.requestAudioFocus(mAudioFocusChangeListener,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
