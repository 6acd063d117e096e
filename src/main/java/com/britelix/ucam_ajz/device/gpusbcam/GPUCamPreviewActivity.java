/*
 * Shows a live preview from a USB accessory camera through GPStreamAgent and ffmpegPlayerView,
 * takes snapshots, and records local MP4 clips from the decoded frames plus the microphone.
 * Connection runs as a retry loop on mHandler: an update-connect message calls ConnectToDevice and
 * arms a check five seconds later. That check closes the device and re-queues a connect while the
 * agent reports not OK, until onStatus(1) cancels both. The agent drives preview start and stop
 * through m_AOAStatusHandler and pushes setting changes to m_AOASettingHandler, while the receiver
 * registered in onResume reacts to permission replies and detach. Recording runs on a worker
 * thread that starts separate audio and video writer threads, all stopped by the shared volatile
 * mbExitRecord flag.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortenia.gpstreamlib.GPStreamAgent;
import com.tortenia.gpstreamlib.GPStreamAgent.E_StreamStatus;
import com.tortenia.gpstreamlib.GPStreamAgent.OpenStatus;
import com.britelix.ucam_ajz.R;
import com.britelix.ucam_ajz.device.DeviceJobSchedulerService;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;
import com.britelix.video.VideoRecorder;
import com.britelix.video.VideoRecorder.OnProcessListener;
import com.britelix.video.ffmpegPlayerView;
import com.britelix.video.ffmpegPlayerView.OnVidePlayerListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the controls registered in onCreate and receives player status through
 * onStatus; the player listener is attached only between onResume and onPause.
 */
public class GPUCamPreviewActivity extends Activity implements
		OnClickListener, OnVidePlayerListener {
	private final static String TAG = "Hz-server";
	/**
	 * Message codes for mHandler, posted from the UI thread and from worker threads and all
	 * handled on the main looper.
	 */
	private final static int HANDEL_UPDATE_CONNECT = 1;
    private final static int HANDEL_CHECK_CONNECT = 2;
    private final static int HANDEL_UPDATE_RECORD = 3;
    private final static int HANDEL_UPDATE_RECORD_SAVE = 4;
    private final static int HANDEL_UPDATE_RECTIME = 5;
    private final static int HANDEL_UPDATE_DEVICESTATUS = 6;
    
	private ffmpegPlayerView mVideoPlayerView;

	private static boolean DEBUG = false;	
    private TextView mRecordTime;
    private ImageView mSDSizeView;
    private ImageView mLockView;
    private TextView mDianPingDy;
    private ProgressBar mVideoProgress;
    private ImageView mbtSettings;
    /**
     * A lock is held only while this is non-null; both helpers rely on that null check, so
     * repeated calls neither stack locks nor release twice.
     */
    private PowerManager.WakeLock mWakeLock;
    
	/**
	 * Creates and acquires a screen-bright wake lock only when none is held, so onCreate followed
	 * by onResume still takes a single lock.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Setting the field to null makes the next acquireWakeLock build a fresh lock instead of
	 * reusing the released one.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before setContentView, since Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏 
        getWindow().setFormat(PixelFormat.TRANSLUCENT);//透明化
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_gpusbcam_preview);
        // Adds this activity to the shared activity list; onDestroy passes it to finishActivity.
        ActivityManager.get().addActivity(this);
        
        // setting status bar color
       	MainUtils.setStatusBarColor(this,getResources().getColor(R.color.app_style_bg));
       	// The title-bar settings icon is hidden; settings open from gpcam_settings_ll instead.
       	findViewById(R.id.gpcam_title_settings).setVisibility(View.GONE);
    	
        /* video player */
		mVideoPlayerView = (ffmpegPlayerView) findViewById(R.id.video_view);
		mVideoPlayerView.initVideoView(false);
        
		mRecordTime = (TextView) findViewById(R.id.gpcam_record);
		mSDSizeView = (ImageView) findViewById(R.id.gpcam_sd_size);
		mLockView = (ImageView) findViewById(R.id.gpcam_lock);
		mDianPingDy = (TextView) findViewById(R.id.gpcam_dy);
		mVideoProgress = (ProgressBar) findViewById(R.id.gpcam_save_progressBar);
		
	
		// Lays out for portrait before any rotation; later changes arrive through
		// onConfigurationChanged.
		updateOrientation(Configuration.ORIENTATION_PORTRAIT);
		
		findViewById(R.id.gpcam_back).setOnClickListener(this);
		findViewById(R.id.gpcam_file_enter_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takepicture_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takepicture_land).setOnClickListener(this);
		findViewById(R.id.gpcam_takevideo_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takevideo_land).setOnClickListener(this);
		findViewById(R.id.gpcam_switch_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_settings_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_connect_buttom).setOnClickListener(this);
		findViewById(R.id.gpcam_view_land).setOnClickListener(this);
		findViewById(R.id.gpcam_view_porait).setOnClickListener(this);
		
		acquireWakeLock();		
		
		// The agent gets the permission action, this activity as context and m_AOAStatusHandler
		// before any connect attempt; usbReceiver filters on the same action string.
		GPStreamAgent.getInstance().SetPremission(ACTION_USB_PERMISSION);
		GPStreamAgent.getInstance().setContext(this);
		GPStreamAgent.getInstance().SetViewHandler(m_AOAStatusHandler);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		// On API 21 and up a one-shot job with id 0 runs between 300 ms and 1 s from now;
    		// ConnectToDevice schedules the same service under id 100.
    		JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(this, DeviceJobSchedulerService.class));
    		builder.setMinimumLatency(300);
    		builder.setOverrideDeadline(1000);
    		JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
    		jobScheduler.schedule(builder.build());
		}
    }
   
    
    @Override
	protected void onDestroy() {
		// Only the record-timer and status-poll messages are cleared here; connect and check
		// messages were already removed in onPause, which runs before onDestroy.
		super.onDestroy();
		
		releaseWakeLock();
		
		mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
		mHandler.removeMessages(HANDEL_UPDATE_DEVICESTATUS);
		
		ActivityManager.get().finishActivity(this);
	}

	@Override
    protected void onPause(){
        super.onPause();
        
	    // Stops the connect retry loop and the settings poll while hidden; onResume restarts both.
	    mHandler.removeMessages(HANDEL_CHECK_CONNECT);
	    mHandler.removeMessages(HANDEL_UPDATE_CONNECT);
	    mHandler.removeMessages(HANDEL_UPDATE_DEVICESTATUS);
	    // The screen is kept bright only while shown; onResume takes the lock again.
	    releaseWakeLock();
	    
        // Portrait is requested on every pause, so a session switched to landscape comes back in
        // portrait; stopPreView then ends streaming and closes the player.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        stopPreView();
        mVideoPlayerView.setOnVidePlayerListener(null);
        // Paired with the registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay balanced.
        unregisterReceiver(usbReceiver);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		acquireWakeLock();
		// Setting changes reach m_AOASettingHandler from here on, so the status icons refresh
		// while the screen is visible.
		GPStreamAgent.getInstance().SetSettingChangeHandler(m_AOASettingHandler);
		mVideoPlayerView.setOnVidePlayerListener(this);
		mVideoPlayerView.onResumeView();
		
        // One receiver catches both the reply to the permission request and accessory detach.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        registerReceiver(usbReceiver, filter);
        
		// Any pending connect is dropped and one runs at once, then the one-second settings poll
		// starts; onPause cancels both.
		mHandler.removeMessages(HANDEL_UPDATE_CONNECT);
        mHandler.sendEmptyMessage(HANDEL_UPDATE_CONNECT);
        mHandler.sendEmptyMessage(HANDEL_UPDATE_DEVICESTATUS);
	}   
   

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation(newConfig.orientation);
	}

	/**
	 * Switches layouts by toggling fullscreen, the title bar and the landscape control bar, then
	 * sizes the preview container and the rear inset. Portrait gives the player a 16:9 box on the
	 * shorter screen side: 1080 px gives a height of 1080*9/16 = 607. Landscape lets it fill the
	 * height.
	 */
	public void updateOrientation(int orientation) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			findViewById(R.id.gpcam_title_bar).setVisibility(View.GONE);
			findViewById(R.id.gpcam_ctrl_bar_land).setVisibility(View.VISIBLE);
			findViewById(R.id.gpcam_view_land).setVisibility(View.GONE);
			RelativeLayout v = (RelativeLayout) findViewById(R.id.gpcam_video_play_bar);
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) v.getLayoutParams();
			llp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			v.setLayoutParams(llp);
			
			View rv = findViewById(R.id.rear_video_view);
	        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rv.getLayoutParams();
	        // The rear inset is two fifths of the current width at 16:9, with integer division
	        // truncating at each step: a widthPixels of 1920 gives 768 wide by 1920*9/16*2/5 = 432
	        // high.
	        rllp.height = dm.widthPixels * 9 / 16 * 2/5;
	        rllp.width = dm.widthPixels * 2/5;
	        rv.setLayoutParams(rllp);
			
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.gpcam_title_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.gpcam_ctrl_bar_land).setVisibility(View.GONE);
			findViewById(R.id.gpcam_view_land).setVisibility(View.VISIBLE);
	        int w = Math.min(dm.heightPixels, dm.widthPixels);
	        int h = w * 9 / 16;
			RelativeLayout v = (RelativeLayout) findViewById(R.id.gpcam_video_play_bar);
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) v.getLayoutParams();
			llp.height = h;
			v.setLayoutParams(llp);
			
			View rv = findViewById(R.id.rear_video_view);
	        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rv.getLayoutParams();
	        // Same formula applied to the portrait width, so 1080 gives 432 wide by 242 high.
	        rllp.height = dm.widthPixels * 9 / 16 * 2/5;
	        rllp.width = dm.widthPixels * 2/5;
	        rv.setLayoutParams(rllp);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		
		// Each action that needs the device checks mbConnected, which only onStatus sets, and
		// shows the not-connected toast otherwise.
		switch(v.getId()) {
			case R.id.gpcam_back:
				finish();
				break;
			case R.id.gpcam_connect_buttom:
				mHandler.removeMessages(HANDEL_UPDATE_CONNECT);
				// Dropping the pending connect before re-queuing it 200 ms later collapses
				// repeated taps into one attempt.
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECT,200);				
				break;
			case R.id.gpcam_file_enter_ll:
				if(this.mbConnected)
				{
					// m_bHasSD is a static flag on the agent; the file browser opens only when it
					// reports a card.
					if(GPStreamAgent.m_bHasSD)
					{
						Intent intent = new Intent();
						intent.setClass(this,GpUCamFileAndPlayActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivity(intent);
					}else
					{
						Toast.makeText(this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();	
					}					
				}else
				{
					Toast.makeText(GPUCamPreviewActivity.this, R.string.device_no_connected, Toast.LENGTH_SHORT).show();	
				}
				break;
			case R.id.gpcam_settings_ll:
				if(this.mbConnected)
				{
					Intent intent = new Intent();
					intent.setClass(this,GPUCamSettingsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
				}else
				{
					Toast.makeText(GPUCamPreviewActivity.this, R.string.device_no_connected, Toast.LENGTH_SHORT).show();
				}				
				break;				
			case R.id.gpcam_takepicture_ll:
			case R.id.gpcam_takepicture_land:
				if(this.mbConnected)
				{
					long crtime= System.currentTimeMillis();
					// The name carries the time down to milliseconds, and the JPEG is written from
					// the player's current frame into the app media folder.
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
					String fileName = format.format(new Date(crtime));
					String picPath= MainUtils.getMediaDataPath(this)
							+ File.separator + fileName + ".jpg";
					mVideoPlayerView.SnapShot(picPath);
					SoundUtils.get().play_pz();
					
					// we should send take shot to device
					if (GPStreamAgent.m_bHasSD) {
						GPStreamAgent.getInstance().naSendTakeShot();
					}
				}else
				{
					Toast.makeText(GPUCamPreviewActivity.this, R.string.device_no_connected, Toast.LENGTH_SHORT).show();
				}				
			   break;
			case R.id.gpcam_takevideo_ll:
			case R.id.gpcam_takevideo_land:
			    // One button toggles. isRecord stays true until the worker has finished saving, so
			    // a tap during saving reaches stopRecord, which shows the saving toast.
			    if(isRecord())
			    {
			    	stopRecord();
			    }else
			    {
			    	if(mbConnected)
			    	   startRecord();
			    	else
			    	{
			    		Toast.makeText(GPUCamPreviewActivity.this, R.string.device_no_connected, Toast.LENGTH_SHORT).show();	
			    	}			    		
			    }
				break;
			case R.id.gpcam_view_land:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case R.id.gpcam_view_porait:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;	
			default:
				break;
		}
	}

	/**
	 * mbConnected mirrors the last player status; mbPreView guards startPreView and stopPreView so
	 * that each runs once per preview session.
	 */
	private boolean mbConnected = false;
	private boolean mbPreView = false;
	@Override
	public void onStatus(int sts, long arg) {
		
        switch (sts)
        {
            case 1:{
            	findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.GONE);
            	findViewById(R.id.gpcam_connect_buttom).setVisibility(View.GONE);
            	
            	mHandler.removeMessages(HANDEL_CHECK_CONNECT);
                mHandler.removeMessages(HANDEL_UPDATE_CONNECT);
                mbConnected = true;
            	break;
            }
            
            case 0:
            case 2:{
            	findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
            	mbConnected = false;
            	mHandler.sendEmptyMessage(HANDEL_CHECK_CONNECT);
           	    break;
            }
        }
        
 	}
	
    /**
     * Bound to the main looper, so worker threads in takeRecord and the recorder listener can post
     * UI updates through it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            switch (msg.what)
	            {
		            case HANDEL_UPDATE_DEVICESTATUS:{ 
		            	// Polls device settings once per second while connected. It re-arms itself
		            	// even when disconnected, so the poll keeps ticking until onPause or
		            	// onDestroy removes it.
		            	if(mbConnected)
		            	{
		            		GPStreamAgent gs = GPStreamAgent.getInstance();
		            		gs.naSendGetSettings(0);
		            	}
		            	mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_DEVICESTATUS, 1000);
		            	break;
		            }
		            case HANDEL_UPDATE_RECTIME:{
		            	// arg1 0 hides the timer; arg1 1 carries the elapsed seconds in arg2 and
		            	// re-posts itself each second with arg2 + 1.
		            	if(msg.arg1 == 0)
		            	{
		            		mRecordTime.setVisibility(View.GONE);
		            		mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
		            	}else if(msg.arg1 == 1)
		            	{
		            		if(isRecord())
		            		{
		            			int timen = msg.arg2;
		            			// Caps a clip: ticks 0 to 15 are shown, and the message carrying
		            			// 16, about sixteen seconds after start, calls stopRecord instead
		            			// of re-posting.
		            			if(timen > 15)
		                		{
		                			stopRecord();
		                			break;
		                		}
			            		mRecordTime.setText(getResources().getString(R.string.ucam_recording) + ": "
			            				+ MainUtils.makeTimeString(GPUCamPreviewActivity.this, timen));
			            		if(mRecordTime.getVisibility() != View.VISIBLE)
			            		    mRecordTime.setVisibility(View.VISIBLE);
				            	Message timemsg = Message.obtain();
				        		timemsg.what = HANDEL_UPDATE_RECTIME;
				        		timemsg.arg1 = 1;
				        		timemsg.arg2 = timen + 1;
				        		mHandler.sendMessageDelayed(timemsg, 1000);
		            		}else
		            		{
		            			mRecordTime.setVisibility(View.GONE);
		            			mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
		            		}
		            	}
		            	break;
		            }
	            	case HANDEL_UPDATE_RECORD:
	                {
	            		// Syncs the selected state of both record buttons with isRecord;
	            		// takeRecord sends this at its start and end.
	            		if(isRecord())
	            		{
	            		    findViewById(R.id.gpcam_takevideo).setSelected(true);
	            		    findViewById(R.id.gpcam_takevideo_land).setSelected(true);
	            		}else
	            		{
	            		    findViewById(R.id.gpcam_takevideo).setSelected(false);
	            		    findViewById(R.id.gpcam_takevideo_land).setSelected(false);
	            		}
	                	break;
	                }
		            case HANDEL_UPDATE_RECORD_SAVE:{
		            	// arg1 values 0, 1 and 2 come from mRecorderProcessListener: set the
		            	// maximum and show the bar, advance it, then set the final value and hide
		            	// it. Only these three touch mbSaveRecord; 4 to 6 drive the bar the same
		            	// way without it.
		            	if(msg.arg1 == 0)
		            	{
		            		mVideoProgress.setMax(msg.arg2);
		            		mVideoProgress.setProgress(0);
		            		mVideoProgress.setVisibility(View.VISIBLE);
		            		mbSaveRecord = true;
		            	}else if(msg.arg1 == 1)
		            	{
		            		mVideoProgress.setProgress(msg.arg2);
		            	}else if(msg.arg1 == 2)
		            	{
		            		mVideoProgress.setProgress(msg.arg2);
		            		mVideoProgress.setVisibility(View.GONE);
		            	    mbSaveRecord = false;
		            	}else if(msg.arg1 == 4)
		            	{
		            		mVideoProgress.setMax(msg.arg2);
		            		mVideoProgress.setProgress(0);
		            		mVideoProgress.setVisibility(View.VISIBLE);
		            	}else if(msg.arg1 == 5)
		            	{
		            		mVideoProgress.setProgress(msg.arg2);
		            	}else if(msg.arg1 == 6)
		            	{
		            		mVideoProgress.setProgress(msg.arg2);
		            		mVideoProgress.setVisibility(View.GONE);
		            	}
		            	break;
		            }
		            case HANDEL_CHECK_CONNECT:{
		            	// Clears duplicates first. If the agent is not OK, the device is closed
		            	// and a connect is queued 500 ms later. Together with the five-second
		            	// check armed after each connect, this retries roughly every 5.5 s until
		            	// the agent is OK.
		            	mHandler.removeMessages(HANDEL_CHECK_CONNECT);
		            	if(!GPStreamAgent.getInstance().isOK()){
		            			GPStreamAgent.getInstance().CloseDevice();
		            			
		            			mHandler.removeMessages(HANDEL_UPDATE_CONNECT);
		            			mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECT, 500);
		            	}
		            	break;
		            }
		            case HANDEL_UPDATE_CONNECT: {
		            	// Every connect attempt, whatever its outcome, is followed by a health
		            	// check five seconds later.
		            	ConnectToDevice();
		            	mHandler.sendEmptyMessageDelayed(HANDEL_CHECK_CONNECT, 5*1000);
		            	return;
		            }
	            }
	        }
    };
    

	/**
	 * Runs on the main thread, so its 100 ms sleep blocks the UI. CONNECTED leads to preview.
	 * Pending permission or no accessory hides the spinner and waits for usbReceiver. Any other
	 * status is logged and the health check runs at once.
	 */
	private void ConnectToDevice() {
		Log.e(TAG, "ConnectToDevice()");

		findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.VISIBLE);
		GPStreamAgent gs = GPStreamAgent.getInstance();
		int ret = gs.Connect();		
		if (OpenStatus.fromInt(ret) == OpenStatus.CONNECTED) {
			// sleep 100ms before checking the stream agent
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// When the agent is running but not OK on both checks, on API 21+ the job service is
			// scheduled under id 100 and this process is finished and killed 100 ms later. The
			// method returns without preview on any SDK level.
			if (GPStreamAgent.getInstance().naIsRunning() == true) {
				Log.e(TAG, "Info: StreamAgent is already running.");
				if (GPStreamAgent.getInstance().isOK() == false) {
					if (GPStreamAgent.getInstance().naIsRunning() == true) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// restart
				    		JobInfo.Builder builder = new JobInfo.Builder(100, new ComponentName(this, DeviceJobSchedulerService.class));
				    		builder.setMinimumLatency(300);
				    		builder.setOverrideDeadline(1000);
				    		JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
				    		jobScheduler.schedule(builder.build());
				    		
				    		mHandler.postDelayed(new Runnable() {
				            	@Override
				            	public void run() {
				            		finish();
				                    int pid = android.os.Process.myPid();
				                    android.os.Process.killProcess(pid);
				            	}
				            }, 100);
				    	}
						return;
					}
				}
			} else {
				// Starts a fresh agent. startPreView below still requires isOK; the STATUS_READY
				// path in m_AOAStatusHandler is the other route into it.
				gs.naStart();
				Log.e(TAG, "---- Connected (Started)");
			}
			
			startPreView();
		} else if (OpenStatus.fromInt(ret) == OpenStatus.REQUESTING_PERMISSION
				|| OpenStatus.fromInt(ret) == OpenStatus.NO_ACCESSORY) {
			
			// If requesting permission, do nothing, just waiting here
			findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.GONE);
			if (OpenStatus.fromInt(ret) == OpenStatus.NO_ACCESSORY) {
				// when no accessory info get
				Toast.makeText(GPUCamPreviewActivity.this, R.string.device_no_connected, Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.e(TAG, "Error: " + OpenStatus.fromInt(ret));
			mHandler.sendEmptyMessage(HANDEL_CHECK_CONNECT);
			findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.GONE);
		}
	}
	

	// Listens for the accessory permission result and for accessory detach
	private static final String ACTION_USB_PERMISSION = "com.britelix.ucam_ajz.device.gpusbcam.action.AOA_PERMISSION";
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A grant retries the connect after 200 ms; a denial is only logged, leaving the
			// connect button for a manual retry.
			if (ACTION_USB_PERMISSION.equals(action)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					Log.i(TAG, "Permission Granted");

					mHandler.removeMessages(HANDEL_UPDATE_CONNECT);
					mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECT,200);
					return;
				} else {
					Log.i(TAG, "Permission NOT Granted");
				}
			}else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				// Detach only stops the preview; mbConnected changes only when the player reports
				// a status.
				stopPreView();
				
				Toast.makeText(GPUCamPreviewActivity.this, R.string.device_detached, Toast.LENGTH_SHORT).show();
				Log.e(TAG, "---- usb Detached");
			}
		}
	};
	
	/**
	 * Starts streaming once per session and only when the agent is OK. It sets the front mode,
	 * starts data, opens the player with the Type of the first entry in the device info's Streams
	 * array, clears the agent's ignore flag and plays, then sends start-record to the device 100
	 * ms later.
	 */
	private void startPreView() {
		
		if(!mbPreView && GPStreamAgent.getInstance().isOK()){
				GPStreamAgent g = GPStreamAgent.getInstance();
				g.naSendSetMode(GPStreamAgent.E_DeviceMode_MainFront);	
				g.naSendStreamingDataCommand(0, E_StreamStatus.E_StreamStatus_Start.getValue());
				JSONObject info = GPStreamAgent.getInstance().GetDeviceInfo();
				// Null info returns after the stream-start command was already sent, leaving
				// mbPreView false, so a later call sends the commands again.
				if (info == null) {
					return;
				}
				
				try {
					String uri = info.getJSONArray("Streams").getJSONObject(0).getString("Type");
					mVideoPlayerView.openCustomProtocol(uri,"","");
					Log.e("Hz", info.toString());
				
			    } catch (JSONException e) {
				e.printStackTrace();
			    }
				GPStreamAgent.m_bIgnoreData = false;
				mVideoPlayerView.play();
				mbPreView = true;
				
				try {
					Thread.sleep(100);
			    } catch (InterruptedException e) {
				e.printStackTrace();
			    }
				
				GPStreamAgent.getInstance().naSendStartRec();
		}
	}
	
	/**
	 * Reverses startPreView: stops streaming, closes the player and resets the agent frame count.
	 * mbPreView makes repeated calls from pause, detach and status messages do nothing.
	 */
	private void stopPreView() {
		if(mbPreView){
			GPStreamAgent g = GPStreamAgent.getInstance();
			g.naSendStreamingDataCommand(0, E_StreamStatus.E_StreamStatus_Stop.getValue());
			mbPreView = false;
			mVideoPlayerView.close();
			GPStreamAgent.getInstance().ResetFrameCount();			
		}
	}
	
    // handle device status
    private Handler m_AOAStatusHandler = new Handler() {
    	// Built with the no-argument constructor on the thread that creates the activity, so these
    	// status messages run on the UI thread alongside mHandler.
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		// Stopped and waiting stop the preview. Ready calls naSendUpdatetime and then starts it.
    		case GPStreamAgent.STATUS_STOPPED:{
				stopPreView();
    			break;
    		}
    		case GPStreamAgent.STATUS_WAITING:{
				stopPreView();
    		    break;
    		}
    		case GPStreamAgent.STATUS_READY:{
    			GPStreamAgent.getInstance().naSendUpdatetime();
    			startPreView();
    			break;
    		}
    		}
    	}
	};
	
	/*----------------setting Handler--------------------------------*/
	private Handler m_AOASettingHandler = new Handler(){
		// Refreshes the status icons from the agent's static fields on each setting change: the
		// recording animation and record-button icon, the SD capacity icon and the lock icon.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ImageView record=(ImageView)findViewById(R.id.gpcam_record_anim);
			if (GPStreamAgent.m_bRecord) {
				if (record.getVisibility() != View.VISIBLE){
					record.setVisibility(View.VISIBLE);
					// The animation starts only on the transition to visible, so repeated messages
					// while recording do not restart it.
					AnimationDrawable anim = (AnimationDrawable)record.getDrawable();
					if (! anim.isRunning() ){
						anim.start();
					}
				}
				ImageView iView=(ImageView)findViewById(R.id.gpcam_takevideo);
				iView.setImageResource(R.drawable.ic_device_takevideo1);
			} else{
				if (record.getVisibility() != View.GONE) {
					findViewById(R.id.gpcam_record_anim).setVisibility(View.GONE);
				}
				ImageView iView=(ImageView)findViewById(R.id.gpcam_takevideo);
				iView.setImageResource(R.drawable.ic_device_takevideo);
			}
			
			// m_isdsize is scaled by 1024 and bucketed into icons. For example, 16 gives 16384,
			// inside the 10*1024 to 20*1024 band, so ic_sd_16 is shown; 32 gives 32768 and shows
			// ic_sd_32. Zero, negative or no card hides the icon.
			int val = GPStreamAgent.m_isdsize *1024;
	        if(val <= -1 || !GPStreamAgent.m_bHasSD)
	        {
	        	mSDSizeView.setVisibility(View.GONE);
	        }else if(val == 0)
	        {
	        	mSDSizeView.setVisibility(View.GONE);
	        }else if(val > 0 && val < 10*1024)
	        {
	        	mSDSizeView.setImageResource(R.drawable.ic_sd_8);
	        	mSDSizeView.setVisibility(View.VISIBLE);
	        }else if(val > 10*1024 && val < 20*1024)
	        {
	        	mSDSizeView.setImageResource(R.drawable.ic_sd_16);
	        	mSDSizeView.setVisibility(View.VISIBLE);
	        }else if(val > 20*1024 && val < 40*1024)
	        {
	        	mSDSizeView.setImageResource(R.drawable.ic_sd_32);
	        	mSDSizeView.setVisibility(View.VISIBLE);
	        }else if(val > 50*1024 && val < 70*1024)
	        {
	        	mSDSizeView.setImageResource(R.drawable.ic_sd_64);
	        	mSDSizeView.setVisibility(View.VISIBLE);
	        }else if(val > 100*1024 && val < 130*1024)
	        {
	        	mSDSizeView.setImageResource(R.drawable.ic_sd_128);
	        	mSDSizeView.setVisibility(View.VISIBLE);
	        }else if(val > 200*1024 && val < 260*1024)
	        {
	        	mSDSizeView.setImageResource(R.drawable.ic_sd_256);
	        	mSDSizeView.setVisibility(View.VISIBLE);
	        }
	        // The lock icon follows m_bLock, and its visibility is set only when it differs.
	        if(GPStreamAgent.m_bLock)
	        {
	        	if(mLockView.getVisibility() != View.VISIBLE)
				   mLockView.setVisibility(View.VISIBLE);
	        }else
	        {
	        	if(mLockView.getVisibility() == View.VISIBLE)
				   mLockView.setVisibility(View.GONE);
	        }
		}
	
	};
	
	
	/*------------------record function--------------------------------------*/
	private static final int AUDIO_SAMPLE_RATE = 44100;	
	
	/**
	 * Shared stop flag for the audio and video writer loops; volatile so that the write in
	 * stopRecord on the UI thread is seen by both.
	 */
	private volatile boolean mbExitRecord = false;
	/**
	 * True from the start of the record worker until after the file is finished or deleted, so
	 * isRecord also covers the save phase.
	 */
	public volatile boolean mbRecordRuuning = false;
	public volatile boolean mbSaveRecord = false;
	
	/**
	 * Frame buffer reused by every getVideoData call. The probe in takeRecord and the video writer
	 * share it and m_swht, whose first two slots feed saveMp4Begin and whose third slot is added
	 * to 2000000 for each frame.
	 */
	private byte[] m_sdata = new byte[1280*240]; 
	private int[] m_swht = new int[3];
	/**
	 * Counts video frames written; takeRecord keeps the clip only when more than 100 were written.
	 */
	private int m_datasavenum = 0;
	
	/**
	 * Forwards recorder progress types 0, 1 and 2 to the main looper as HANDEL_UPDATE_RECORD_SAVE,
	 * with the type in arg1 and the value in arg2; other types are dropped.
	 */
	private OnProcessListener mRecorderProcessListener = new OnProcessListener() {
		@Override
		public void onProccess(int type, int value) {
			switch (type){
			case 0:
 				Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE,type,value).sendToTarget();
				break;
			case 1:
				Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE,type,value).sendToTarget();
				break;
			case 2:
				Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE,type,value).sendToTarget();
				break;
			}
		}
	};
	
	
	/**
	 * Records on a new thread. If the player is playing and a first frame can be read, it opens
	 * the microphone and an MP4 writer and runs audio and video writers until mbExitRecord, then
	 * finishes or discards the file. Otherwise it only resets the buttons and clears
	 * mbRecordRuuning.
	 */
	public void takeRecord(){
		mbExitRecord = false;
		mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
		new Thread(){
			public void run(){
				Log.e(TAG,"takeRecord thread begin");
				mbRecordRuuning = true;
				if(mVideoPlayerView.isPlay())
				{
					mHandler.post(new Runnable()
					{
						public void run()
						{
						    findViewById(R.id.gpcam_takevideo).setSelected(true);
						    findViewById(R.id.gpcam_takevideo_land).setSelected(true);
						}
					});  
					long crtime= System.currentTimeMillis();
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
					String fileName = format.format(new Date(crtime));
					final String videofile= MainUtils.getMediaDataPath(GPUCamPreviewActivity.this)
							+ File.separator +"fast"+ fileName + ".mp4";
					File fTest = new File(videofile);
					// An existing file with the same name, from the same millisecond, is deleted
					// before writing.
					if(fTest.exists())
					{
						fTest.delete();
					}		
					m_datasavenum = 0;
					// This probe tests for a decoded frame and fills m_swht before the writer is
					// opened with those values.
					int n = mVideoPlayerView.getVideoData(m_sdata,m_swht);
					if( n > 0)
					{
						final int bufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
				        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,AUDIO_SAMPLE_RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,bufferSize);
				        // Recording starts only if the microphone initialised; otherwise video
				        // still records and the audio thread writes nothing.
				        if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				        	audioRecord.startRecording();
				        
				        final VideoRecorder vrecord = new VideoRecorder();
				        if(vrecord.saveMp4Begin(videofile, 512000,m_swht[0],m_swht[1],64000,AUDIO_SAMPLE_RATE,1))
				        {
				            vrecord.setProcessListener(mRecorderProcessListener);
				            final int dept = 3000001;
				        	Thread audiothread=new Thread(){
						        public void run(){
						        	byte[] buffer = new byte[1024*2];
						        	// Reads 2048-byte chunks; AudioRecord.read in its default
						        	// blocking mode paces this loop, and results equal to
						        	// ERROR_INVALID_OPERATION are skipped.
						        	while(!mbExitRecord)
						        	{
						        		if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
						        		{
						        			int size = audioRecord.read(buffer, 0, buffer.length);
						        			if(AudioRecord.ERROR_INVALID_OPERATION != size)
						        		        vrecord.saveMp4Frame(buffer, size,dept,0, 0);
						        		}
							        }
						        }
						    };
						    
						    Thread videothread=new Thread(){
							    public void run(){		
						     		int len = 0;
								    while(!mbExitRecord)
								    {
								    	// Each pass takes the latest frame. When none is new, the
								    	// previous buffer is written again with the last good
								    	// length, so the clip gets a frame roughly every 40 ms,
								    	// about 25 per second, even if decoding stalls.
								    	int n1 = mVideoPlayerView.getVideoData(m_sdata,m_swht);
								    	if(n1 > 0)
								    	{
								    		len = n1;
								    		vrecord.saveMp4Frame(m_sdata,n1,2000000+m_swht[2],m_swht[0],m_swht[1]);
								    	}else
								    	{
								    		vrecord.saveMp4Frame(m_sdata,len,2000000+m_swht[2],m_swht[0],m_swht[1]);
								    	}
									    try {
											Thread.sleep(40);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

								    	++m_datasavenum;
								    }
							    }
						    };
						    
						    // The on-screen timer starts at 0 only once the writer is open, and
						    // counts up on mHandler until stopRecord or the sixteen-second cap.
						    mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
						    Message timemsg = Message.obtain();
			        		timemsg.what = HANDEL_UPDATE_RECTIME;
			        		timemsg.arg1 = 1;
			        		timemsg.arg2 = 0;
			        		mHandler.sendMessage(timemsg);
					    
						    videothread.start();
						    audiothread.start();
						    // Joining both writers keeps this thread here until stopRecord sets
						    // the exit flag; only then is the file finalised.
						    try {
								audiothread.join();
								videothread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}					
						    
						    // At about 40 ms per frame, 100 frames is roughly four seconds. Longer
						    // clips are finished with false, announced by broadcast and added to
						    // the gallery; shorter ones are finished with true and deleted a
						    // second later.
						    if(m_datasavenum > 100)
						    {
						    	vrecord.saveMp4Finish(false);
						    	
						    	Intent mintent =new Intent("com.britelix.carcamera.ucam_ajz.UPDATE_PHOTO");
						    	GPUCamPreviewActivity.this.sendBroadcast(mintent);
						    	mHandler.post(new Runnable()
								{
									public void run()
									{
										MainUtils.notificationGallery(new File(videofile), GPUCamPreviewActivity.this);					
									    Toast.makeText(GPUCamPreviewActivity.this, R.string.ucam_saveto_photo, Toast.LENGTH_SHORT).show();
									}
								});  
						    }else
						    {
						    	vrecord.saveMp4Finish(true);
						    	try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						    	if(fTest.exists())
						    	{
						    		fTest.delete();
						    	}
						    }
				        }
						
					    // The microphone is stopped if it started and released on every path that
					    // created it, after both writers have ended.
					    if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				        	audioRecord.stop();
					    audioRecord.release();
					}
				}

				// Sent after the worker finishes, so the buttons unselect only once saving is
				// done.
				mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
				mHandler.post(new Runnable()
		        {
					public void run()
					{
					    findViewById(R.id.gpcam_takevideo).setSelected(false);
					    findViewById(R.id.gpcam_takevideo_land).setSelected(false);
					}
				});

				mbRecordRuuning = false;
			}
		}.start();			
	}		
	

	/**
	 * Plays the cue sound, then blocks the calling UI thread for 500 ms before starting the
	 * worker; a call while recording does nothing.
	 */
	public void startRecord(){
		if(!isRecord())
		{
			SoundUtils.get().play_d();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			takeRecord();
		}
	}
	
	/**
	 * Sets the exit flag once and hides the timer. A further call while the flag is set and the
	 * worker still saves shows the saving toast; the flag stays set until the next takeRecord
	 * clears it.
	 */
	public void stopRecord(){
		if(!isRecord())
			return;
		if(mbExitRecord)
		{
			Toast.makeText(GPUCamPreviewActivity.this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
			return;
		}
		mbExitRecord = true;
		SoundUtils.get().play_d();
		
		mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
	    Message timemsg = Message.obtain();
		timemsg.what = HANDEL_UPDATE_RECTIME;
		timemsg.arg1 = 0;
		timemsg.arg2 = 0;
		mHandler.sendMessage(timemsg);
	}
	
	public boolean isRecord(){
		return mbRecordRuuning;
	}
}
