/*
 * Browses the files stored on a camera device reached through GPStreamAgent and lets the user act
 * on them. The files appear in a list with a time-grouped side timeline. Videos play through the
 * ffmpeg player view, pictures are shown after their raw data is fetched, and a context menu
 * offers open, download, lock and delete. Device replies arrive in CommandCallBack, which packs
 * them into a Bundle and posts them to mHandler; there parsegetCommandCallback rebuilds the list,
 * attaches thumbnails, reports download progress and finishes downloads. onResume registers the
 * activity as command and player listener and, on the first resume only, switches the device to
 * file-list mode and requests the full list; onPause aborts downloads, stops playback and the
 * thumbnail thread, and unregisters both listeners. ThumbThread requests missing thumbnails in the
 * background, gated by two volatile flags that playback and downloads set while they need the
 * device.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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

import com.tortenia.gpstreamlib.CommandInterface;
import com.tortenia.gpstreamlib.GPStreamAgent;
import com.britelix.ucam_ajz.R;
import com.britelix.ucam_ajz.TabPhotoActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.utils.UCamIniUtils;
import com.britelix.video.ffmpegPlayerView;
import com.britelix.view.TimelineLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts in three roles: click listener for the title and player buttons, player listener that
 * receives start/stop status and playback time, and CommandInterface that receives every device
 * command reply while the activity is resumed.
 */
public class GpUCamFileAndPlayActivity extends Activity
        implements View.OnClickListener, ffmpegPlayerView.OnVidePlayerListener, CommandInterface {

    private static final String TAG = "Hz-" + GpUCamFileAndPlayActivity.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Message codes for mHandler, each one greater than the previous: build the list and timeline,
     * parse a command reply, refresh the seek bar, and end playback after the time stops moving.
     */
    private static final int HANDEL_LOADDIALOG = 1;
    private static final int HANDEL_COMMANDCALLBACK = HANDEL_LOADDIALOG + 1;
    private static final int HANDEL_UPDATE_SEEKBAR = HANDEL_COMMANDCALLBACK + 1;
    private static final int HANDEL_UPDATE_FINIFH = HANDEL_UPDATE_SEEKBAR + 1;

    private static final int FileTag_FileDeviceInit = 0xA0;
    private static final int FileTag_FileDeviceReady = 0xA1;
    private static final int FileTag_FileGettingThumbnail = 0xA2;
    private static final int FileTag_FileGotThumbnail = 0xA3;
    private static final int FileTag_FileDownload = 0xA4;
    private static final int FileTag_FilePalying = 0xA5;
    private static final int FileTag_FileBroken = 0xA6;
    private static final int FileTag_FileGotThumbnailEnd = 0xA7;
    /**
     * Compared against the first parameter byte of a file-list reply to tell a reply carrying the
     * file count apart from one carrying a batch of file names.
     */
    public static final int FileTag_FileCount = 0;
    public static final int FileTag_FileName = 1;

    /**
     * Download states held in m_i32DownlaodStatus: Init once raw data is requested, Downloading
     * while progress replies come in, Completed on the final reply or on cancel; IsDownloading
     * treats Downloading and Stopping as busy.
     */
    public static final int DownloadFlag_Init = 0x00;
    public static final int DownloadFlag_Downloading = 0x01;
    public static final int DownloadFlag_Stopping = 0x02;
    public static final int DownloadFlag_Completed = 0x03;

    public static final int FileFlag_Unknown = 0x00;
    public static final int FileFlag_AVIStreaming = 0x01;
    public static final int FileFlag_JPGStreaming = 0x02;
    public static final int FileFlag_LocalFile = 0x03;

    /**
     * Item ids for the list's context menu; mListMenuItemClick switches on them.
     */
    private static final int MENU_OPEN = 0x01;
    private static final int MENU_DOWN = 0x02;
    private static final int MENU_LOCK = 0x03;
    private static final int MENU_DELETE = 0x04;
    private ListView mFileListView;
    private TimelineLayout mTimelineLayout;
    private TextView mCurTimeView;
    private TextView mTotalTimeView;
    private SeekBar mSeekBar;
    private ImageView mPlayPause;
    private ffmpegPlayerView mVideoPlayerView;
    private ImageView mImagePreView;
    private ThumbThread mThumbThread;
    /**
     * Total number of files announced by the device's count reply, -1 before any reply; the list
     * counts as fully loaded once the adapter holds this many items.
     */
    private int mFileCount = -1;
    /**
     * Set in onPause and cleared in onResume; while true ThumbThread sends no requests, and
     * incoming thumbnail and file-name replies abort their command instead of being used. It is
     * volatile because ThumbThread reads it.
     */
    private volatile boolean bIsStopUpdateThumbnail = false;
    /**
     * Holds thumbnail requests back while playback, preview or a download needs the device.
     * playCurFile, downFile and stopPreView(false) set it; stopPreView(true), a finished raw-data
     * transfer and onResume clear it.
     */
    private volatile boolean m_bPendingGetThumbnail = false;
    private GPUCamFileListAdapter mFileAdapter;
    /**
     * mDateList holds the time string of each timeline row and mDateNumList the file count shown
     * on the row with the same index; the count list can be shorter, and rows without a count show
     * no number.
     */
    private ArrayList<String> mDateList = new ArrayList<String>();
    private ArrayList<String> mDateNumList = new ArrayList<String>();
    /**
     * Time and special flag of the previously added file, used to decide whether the next file
     * starts a new timeline group.
     */
    private Date mLastDate = null;
    private boolean mbLastIsSsly = false;
    /**
     * True while the device stream is running and open in the player view; startPreView and
     * stopPreView keep it in step.
     */
    private boolean mbPreView = false;
    /**
     * True when the selected item is not a video, so it is shown as a still image from its raw
     * data instead of played.
     */
    private boolean mbPlayJpg = false;
    /**
     * Adapter position of the file being played or shown, passed as the index of every playback
     * command; -1 when nothing is selected.
     */
    private int mCurPlayIndex = -1;
    private String mCurName = "";
    /**
     * Set when the player reports that playback began (status 1) and cleared when it reports a
     * stop or when playback is torn down here.
     */
    private boolean mbPlay = false;
    private boolean mbPause = false;
    /**
     * Counts seek-bar ticks since the user released the thumb. A tick updates the bar only when
     * its progress already equals the reported time or the counter has reached 2, and each update
     * resets it to 100 so ordinary ticks always update.
     */
    private int m_iUpdateSeekBar = 100;
    /**
     * Length used as the seek bar maximum and total-time label, taken from the item or from the
     * cached time.ini value for the file.
     */
    private long m_Duration;
    /**
     * Last time reported by TimeCallBack, held at 0 during start-up and whenever preview or
     * playback is off.
     */
    private long m_lCurrentTime;
    /**
     * Set while a playback start is in flight so that playCurFile ignores further taps; status
     * callbacks, a finished raw-data transfer and onResume clear it.
     */
    private boolean mbTouchPlay = false;
    /**
     * Starts as Completed so that IsDownloading is false before any download.
     */
    private int m_i32DownlaodStatus = DownloadFlag_Completed;
    /**
     * Number of zero-time callbacks seen since the current file was started; the first five gate
     * when the loading spinner is hidden.
     */
    private int m_iStartData = 0;
    /**
     * True once the device reports a raw-data transfer finished and false while progress replies
     * arrive; the file at mDownPath is deleted on cancel or file switch only while this is false.
     */
    private boolean bIsCopingFile = false;
    /**
     * Cache path where the file being downloaded or shown as an image is expected; it is deleted
     * when a partial transfer is abandoned.
     */
    private String mDownPath = null;
    private AlertDialog mDownDialog;
    private ProgressBar mDownDialogProgress;
    private AlertDialog mPopDialog = null;
    /**
     * Created while the activity is constructed, so it is bound to the main looper; all UI updates
     * from device and player callbacks are funnelled through it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows either the list or the "no file" view, then appends one timeline row per
                // group. It is sent once the list is complete, or by the 50-second fallback queued
                // in onResume.
                case HANDEL_LOADDIALOG:
                    if (mFileAdapter.getCount() == 0) {
                        mFileListView.setVisibility(View.GONE);
                        findViewById(R.id.file_nofile).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.file_nofile).setVisibility(View.GONE);
                        mFileListView.setVisibility(View.VISIBLE);
                        // Posted so the selection is applied after the list has taken the new
                        // data, which scrolls it to the last file.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                mFileListView.setSelection(mFileAdapter.getCount() - 1);
                            }
                        });
                    }
                    // Spreads the list height, less 30 dp, over the gaps between timeline rows,
                    // with a 60 dp floor. Example: measured 1200 px at density 2 with 4 rows gives
                    // (1200 - 60) / 3 = 380 px, above the 120 px floor, so 380 is used.
                    int height =
                            mFileListView.getMeasuredHeight() - (int) (30 * getResources()
                                    .getDisplayMetrics().density);
                    if (mDateList.size() > 1) {
                        int minHeight =
                                (int) (60 * getResources().getDisplayMetrics().density);
                        height = height / (mDateList.size() - 1);
                        if (height < minHeight) {
                            height = minHeight;
                        }
                    }
                    for (int i = 0; i < mDateList.size(); i++) {
                        String num = "";
                        // Rows beyond the end of the count list get an empty count, which
                        // addTimeItem hides.
                        if (i < mDateNumList.size()) {
                            num = mDateNumList.get(i);
                        }
                        // The last row is added with height 0, so addTimeItem leaves it at its
                        // layout height instead of stretching it.
                        if (i == mDateList.size() - 1) {
                            addTimeItem(0, mDateList.get(i), num);
                        } else {
                            addTimeItem(height, mDateList.get(i), num);
                        }
                    }
                    break;
                case HANDEL_COMMANDCALLBACK:
                    parsegetCommandCallback(msg.getData());
                    break;
                case HANDEL_UPDATE_SEEKBAR:
                    // Right after a user seek this holds the thumb where it was dropped for up to
                    // two ticks, so a stale time does not snap it back; the message re-queues
                    // itself every 950 ms until removed.
                    if (mSeekBar.getProgress() == m_lCurrentTime
                            || m_iUpdateSeekBar >= 2) {
                        mSeekBar.setProgress((int) m_lCurrentTime);
                        mCurTimeView.setText(MainUtils.makeTimeString(GpUCamFileAndPlayActivity.this, m_lCurrentTime));
                        mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_SEEKBAR, 950);
                        m_iUpdateSeekBar = 100;
                    } else {
                        m_iUpdateSeekBar++;
                        mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_SEEKBAR, 950);
                    }
                    break;
                case HANDEL_UPDATE_FINIFH:
                    // Sent 3 s after the last change of playback time; if the time has stopped
                    // moving and the user has not paused, playback is treated as ended and
                    // thumbnail fetching may resume.
                    if (!mbPause) {
                        stopPreView(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private boolean mbFirstCreate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The custom title feature must be requested before content is set, and its layout is
        // attached only after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_gpusbcam_fileandplay_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        //状态栏改变颜色
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        // 标题
        TextView appTitle = (TextView) findViewById(R.id.app_title);
        appTitle.setText(R.string.ucam_file_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        ImageView imgMenu = (ImageView) findViewById(R.id.app_menu);
        imgMenu.setImageResource(R.drawable.ic_device_image);
        imgMenu.setOnClickListener(this);

        // 播放
        mCurTimeView = (TextView) findViewById(R.id.file_video_curtime);
        mTotalTimeView = (TextView) findViewById(R.id.file_video_totaltime);
        mSeekBar = (SeekBar) findViewById(R.id.file_video_seekBar);
        // Maximum stays 0 until a video is started and its duration is known.
        mSeekBar.setMax(0);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only while a file is playing; dragging with nothing selected changes the
                // bar but sends nothing.
                if (GpUCamFileAndPlayActivity.this.mbPlay && mCurPlayIndex >= 0) {
                    int curProgress = seekBar.getProgress();
                    // Keeps the seek target below the last position. Example: with max 120, a
                    // release at 120 seeks to 119 and a release at 119 seeks to 118.
                    if (curProgress >= seekBar.getMax() - 1) {
                        curProgress = curProgress - 1;
                    }
                    GPStreamAgent.getInstance().naSendSeekPlayback(mCurPlayIndex,
                            curProgress);
                    // Resets the tick counter so the next two seek-bar ticks do not overwrite the
                    // position just chosen.
                    m_iUpdateSeekBar = 0;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
        mPlayPause = (ImageView) findViewById(R.id.file_video_palypause);
        mPlayPause.setOnClickListener(this);
        findViewById(R.id.file_video_max).setOnClickListener(this);
        // Sizes the player area for portrait at start, since onConfigurationChanged only runs on
        // later rotations.
        updateOrientation(Configuration.ORIENTATION_PORTRAIT);

        mImagePreView = (ImageView) findViewById(R.id.file_video_image);
        mVideoPlayerView = (ffmpegPlayerView) findViewById(R.id.file_video_view);
        mVideoPlayerView.initVideoView(false);


        mFileListView = (ListView) findViewById(R.id.file_listview);
        mFileAdapter = new GPUCamFileListAdapter(this);
        mFileListView.setAdapter(mFileAdapter);

        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A tap starts playback of the file at that position and highlights it in the
                // adapter.
                final GPUCamFileListItem fileinfo = (GPUCamFileListItem) mFileAdapter.getItem(position);
                if (fileinfo != null) {
                    playCurFile(position, fileinfo);
                    mFileAdapter.setSelection(position);
                }
            }
        });
        mFileListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = -1;
                if (info != null) {
                    position = info.position;
                }
                if (position == -1) {
                    return;
                }
                final GPUCamFileListItem fileinfo =
                        (GPUCamFileListItem) mFileAdapter.getItem(position);
                if (fileinfo == null) {
                    return;
                }
                menu.add(0, MENU_OPEN, 0, R.string.file_open)
                        .setOnMenuItemClickListener(mListMenuItemClick);
                menu.add(0, MENU_DOWN, 0, R.string.file_down)
                        .setOnMenuItemClickListener(mListMenuItemClick);
                menu.add(0, MENU_DELETE, 0, R.string.file_delete)
                        .setOnMenuItemClickListener(mListMenuItemClick);
                if (fileinfo.isVideo()) {
                    menu.add(0, MENU_LOCK, 0, R.string.file_lock)
                            .setOnMenuItemClickListener(mListMenuItemClick);
                }
            }
        });
        mFileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mTimelineLayout = (TimelineLayout) findViewById(R.id.timeline_layout);

        findViewById(R.id.file_nofile).setVisibility(View.GONE);

        mbFirstCreate = true;

        // The device library is told to store downloads in the app's cache video folder; the
        // duration cache time.ini lives in the same folder and is keyed by file index.
        GPStreamAgent.getInstance().naSetDownloadPath(MainUtils.getCacheVideoPath(this));

        mTimeIni = new UCamIniUtils(MainUtils.getCacheVideoPath(this) + "time.ini");
    }

    @Override
    public Resources getResources() {
        // On API 25 and below, a system font scale above 1 is forced back to 1 on each call, so
        // layouts keep their designed text size.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        //配置文件中的字体不跟着系统的比例放大
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && configuration.fontScale > 1) {
            //大于1是大字体模式
            configuration.fontScale = 1;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 26 on, font scale is pinned to 1 by building the base context from a copied
        // configuration instead of updating resources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = newBase.getResources().getConfiguration();
            //配置文件中的字体不跟着系统的比例变化
            configuration.fontScale = 1;
            newBase = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forces portrait so the next screen does not inherit a landscape request made during
        // playback.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dialogs are dismissed first so none outlives the paused window.
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        hideOptDialog();

        if (IsDownloading()) {
            // An unfinished download is aborted using the command index last reported by
            // CommandCallBack.
            GPStreamAgent.naAbortCommand((short) _i32CommandIndex);
        }

        // Playback on the device is exited and stopped before the local preview is closed.
        if (mbPlay) {
            if (mCurPlayIndex >= 0) {
                GPStreamAgent.getInstance().naSendExitPlayback(mCurPlayIndex);
                GPStreamAgent.getInstance().naSendStopPlayback(mCurPlayIndex);
            }
            mbPlay = false;
        }

        // Closes the stream with bEnd false, which keeps thumbnail requests held back until
        // onResume clears the flag.
        stopPreView(false);
        mCurPlayIndex = -1;
        // Stops ThumbThread's requests and makes any late thumbnail or name reply abort its
        // command.
        bIsStopUpdateThumbnail = true;
        TextView appTitle = (TextView) findViewById(R.id.app_title);
        appTitle.setText(R.string.ucam_file_title);
        findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
        // The adapter's own thumbnail worker and ThumbThread are both stopped; ThumbThread is
        // dropped so onResume creates a fresh one.
        mFileAdapter.stopThumThread();
        if (mThumbThread != null) {
            mThumbThread.stopThread();
            mThumbThread = null;
        }
        mHandler.removeMessages(HANDEL_UPDATE_SEEKBAR);

        // The preview is already closed by the earlier call, so this one finds mbPreView false and
        // only sets the pending flag again.
        stopPreView(false);

        // Listeners are cleared last so no player or device callback reaches the paused activity.
        mVideoPlayerView.setOnVidePlayerListener(null);
        GPStreamAgent.getInstance().setCommandInterface(null);
    }

    /**
     * When true, the delayed runnable in showOptDialog does nothing instead of making the loading
     * dialog cancelable.
     */
    private boolean m_bDismiss = false;

    @Override
    protected void onResume() {
        super.onResume();

        mbTouchPlay = false;

        // The command listener is registered before any request below, so the reply to the
        // file-list request reaches this activity.
        GPStreamAgent.getInstance().setCommandInterface(this);

        mVideoPlayerView.setOnVidePlayerListener(this);
        mVideoPlayerView.onResumeView();

        // ThumbThread is restarted here only when the list already has items; on the first load it
        // is started when the list completes.
        mFileAdapter.startThumThread();
        bIsStopUpdateThumbnail = false;
        m_bPendingGetThumbnail = false;
        if (mFileAdapter.getCount() > 0) {
            if (mThumbThread != null) {
                mThumbThread.stopThread();
                mThumbThread = null;
            }
            mThumbThread = new ThumbThread();
            mThumbThread.startThread();
        }

        // First resume only: after a 500 ms pause on the UI thread the device is switched to
        // file-list mode and asked for every file, and a loading dialog is shown.
        if (mbFirstCreate) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            GPStreamAgent.naSendSetMode(GPStreamAgent.E_DeviceMode_Filelist);
            GPStreamAgent.getInstance().naSendGetFullFileList();
            showOptDialog(getResources().getString(R.string.Getting_menu));

            // Fallback: if the list never completes, the list or empty view and the timeline are
            // still built after 50 s.
            mHandler.sendEmptyMessageDelayed(HANDEL_LOADDIALOG, 50000);
        }

        mbFirstCreate = false;
    }

    @Override
    public void onBackPressed() {

        // In landscape, Back returns to portrait instead of leaving the screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape trigger a relayout; other orientation values are ignored.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                updateOrientation(newConfig.orientation);
                break;
        }
    }

    // Looks up the framework's hidden title container view by reflection
    private View getTitleContainerView() {
        // Any reflection failure is printed and leaves value null, so the caller gets null and
        // leaves the title bar as it is.
        Integer value = null;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$id");
            Field field = clazz.getField("title_container");
            value = (Integer) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value != null) {
            return findViewById(value);
        }
        return null;
    }

    /**
     * Landscape makes the player area fill the parent, goes fullscreen and hides the title bar;
     * portrait sizes it to 16:9 of the shorter screen side and restores both.
     */
    public void updateOrientation(int orientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            RelativeLayout playVideoLayout =
                    (RelativeLayout) findViewById(R.id.file_video_play_bar);
            LinearLayout.LayoutParams playbarParams =
                    (LinearLayout.LayoutParams) playVideoLayout.getLayoutParams();
            playbarParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            playVideoLayout.setLayoutParams(playbarParams);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View view = getTitleContainerView();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Example: a 1080 x 2340 px screen gives min 1080, and 1080 * 9 / 16 = 607 px for the
            // player height.
            int height = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
            height = height * 9 / 16;
            RelativeLayout playVideoLayout =
                    (RelativeLayout) findViewById(R.id.file_video_play_bar);
            LinearLayout.LayoutParams playbarParams =
                    (LinearLayout.LayoutParams) playVideoLayout.getLayoutParams();
            playbarParams.height = height;
            playVideoLayout.setLayoutParams(playbarParams);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View view = getTitleContainerView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_video_palypause:
                // Acts only while a file is playing. Resume re-sends start playback and re-enables
                // the seek bar; pause disables seeking until resumed.
                if (mbPlay) {
                    if (mbPause) {
                        //resume
                        GPStreamAgent.getInstance().naSendStartPlayback(mCurPlayIndex);
                        mSeekBar.setEnabled(true);
                        mPlayPause.setImageResource(R.drawable.ic_btn_play);
                        mbPause = false;
                    } else {
                        //pause
                        GPStreamAgent.getInstance().naSendPausePlayback(mCurPlayIndex);
                        mSeekBar.setEnabled(false);
                        mPlayPause.setImageResource(R.drawable.ic_btn_pause);
                        mbPause = true;
                    }
                }
                break;
            case R.id.file_video_max:
                // The title bar's visibility serves as the current mode: visible means portrait,
                // so the button asks for landscape, otherwise for portrait. If the title view
                // cannot be found, nothing happens.
                View view = getTitleContainerView();
                if (view != null) {
                    int visibility = view.getVisibility();
                    if (visibility == View.VISIBLE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }

                break;
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.app_menu:
                // Opens the local photo screen.
                Intent intenttab = new Intent();
                intenttab.setClass(this, TabPhotoActivity.class);
                intenttab.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intenttab);
                break;
        }
    }

    /**
     * Starts streaming on channel 0, then opens the player with the "Type" string of the first
     * entry in the device info's "Streams" array. Nothing happens if a preview is already open or
     * the agent is not ready.
     */
    private void startPreView() {
        if (!mbPreView
                && GPStreamAgent.getInstance().isOK()) {
            //视频打开
            GPStreamAgent
                    .getInstance()
                    .naSendStreamingDataCommand(
                            0,
                            GPStreamAgent.E_StreamStatus.E_StreamStatus_Start.getValue());
            // 打开预览
            JSONObject json = GPStreamAgent.getInstance().GetDeviceInfo();

            // Without device info it returns before play, so mbPreView stays false.
            if (json == null) {
                return;
            }
            JSONArray streams = null;
            try {
                streams = json.getJSONArray("Streams");
                JSONObject stream1 = streams.getJSONObject(0);
                String url1 = stream1.getString("Type");
                mVideoPlayerView.openCustomProtocol(url1, "", "");
                Log.e("Hz", url1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mVideoPlayerView.play();
            mbPreView = true;
        }
    }

    /**
     * Stops the stream and closes the player if a preview is open. bEnd says whether the session
     * is over: true lets thumbnail requests resume, false keeps them held back.
     */
    private void stopPreView(boolean bEnd) {
        if (mbPreView) {
            //视频关闭
            GPStreamAgent
                    .getInstance()
                    .naSendStreamingDataCommand(
                            0,
                            GPStreamAgent.E_StreamStatus.E_StreamStatus_Stop.getValue());
            // 关闭预览
            mbPreView = false;
            mVideoPlayerView.close();
        }
        if (bEnd) {
            m_bPendingGetThumbnail = false;
        } else {
            m_bPendingGetThumbnail = true;
        }
    }

    /**
     * Switches the player to the file at index. While a start is in flight (mbTouchPlay) the call
     * is ignored. Any current playback is torn down first, then pictures are fetched as raw data
     * and videos are started on the device and streamed.
     */
    private void playCurFile(final int index, final GPUCamFileListItem fileinfo) {
        if (mbTouchPlay) {
            return;
        }
        if (index >= 0) {
            if (mbPlay) {
                if (mCurPlayIndex >= 0) {
                    GPStreamAgent.getInstance().naSendExitPlayback(mCurPlayIndex);
                    GPStreamAgent.getInstance().naSendStopPlayback(mCurPlayIndex);
                    mCurPlayIndex = -1;
                }
                // A partial download from an earlier picture is deleted unless the device already
                // reported its transfer finished.
                if (!bIsCopingFile
                        && !TextUtils.isEmpty(mDownPath)) {
                    File file = new File(mDownPath);
                    file.delete();
                }
            } else {
                stopPreView(false);
            }
            // Cancels the end-of-playback watchdog left over from the previous file.
            mHandler.removeMessages(HANDEL_UPDATE_FINIFH);

            // Static flag in the agent, cleared by TimeCallBack once start-up ticks have been
            // counted, which is also when the loading spinner is hidden.
            GPStreamAgent.m_bIgnoreData = true;
            mHandler.removeMessages(HANDEL_UPDATE_SEEKBAR);

            mbPlayJpg = !fileinfo.isVideo();

            m_iStartData = 0;

            findViewById(R.id.file_loading).setVisibility(View.VISIBLE);
            findViewById(R.id.playview_bg).setVisibility(View.GONE);

            TextView appTitle = (TextView) findViewById(R.id.app_title);
            appTitle.setText(R.string.ucam_file_title);

            Log.e(TAG, "-------  playCurFile");

            // Holds thumbnail requests back while the device serves this file.
            m_bPendingGetThumbnail = true;
            if (mbPlayJpg) {
                // For pictures the stream is stopped on the device and marked closed, without
                // calling close() on the player.
                if (mbPreView) {
                    //视频关闭
                    GPStreamAgent
                            .getInstance()
                            .naSendStreamingDataCommand(
                                    0,
                                    GPStreamAgent.E_StreamStatus.E_StreamStatus_Stop.getValue());
                    mbPreView = false;
                }
                findViewById(R.id.replay_progress_ctrl).setVisibility(View.GONE);
                findViewById(R.id.file_video_max).setVisibility(View.GONE);
                mCurName = fileinfo.mName;
                mCurPlayIndex = index;
                // Marks a transfer in progress for the picture; its completion reply shows the
                // image only if the reported index equals mCurPlayIndex and the image view is
                // visible.
                m_i32DownlaodStatus = DownloadFlag_Init;
                mImagePreView.setVisibility(View.VISIBLE);
                mDownPath = MainUtils.getCacheVideoPath(this) + File.separator + fileinfo.mName;
                GPStreamAgent.getInstance().naSendGetFileRawData(mCurPlayIndex);
            } else {
                mImagePreView.setVisibility(View.GONE);
                // Posted so the video setup runs after the current handler work.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCurName = fileinfo.mName;
                        mCurPlayIndex = index;
                        m_lCurrentTime = 0;
                        GPStreamAgent.getInstance().naSendStartPlayback(mCurPlayIndex);
                        // Uses the item's duration when above 1, otherwise the time.ini value for
                        // the file index, defaulting to "120". Example: an item with duration 0
                        // and no cached entry gets the seek bar max 120.
                        if (fileinfo.mDuration > 1) {
                            m_Duration = fileinfo.mDuration;
                        } else {
                            Object obj = mTimeIni.get("duration", "" + fileinfo.mFileIndex, "120");
                            if (obj instanceof String) {
                                m_Duration = Long.valueOf((String) obj);
                            } else if (obj instanceof Integer ||
                                    obj instanceof Long ||
                                    obj instanceof Double) {
                                m_Duration = (long) obj;
                            }
                        }

                        mSeekBar.setMax((int) m_Duration);
                        mSeekBar.setProgress(0);

                        mCurTimeView.setText(MainUtils.makeTimeString(GpUCamFileAndPlayActivity.this, 0));
                        mTotalTimeView.setText(MainUtils.makeTimeString(GpUCamFileAndPlayActivity.this, m_Duration));

                        // With no preview open, the play flags are reset, further taps are blocked
                        // until the player reports a status, and the stream is opened.
                        if (!mbPreView) {
                            mbPlay = false;
                            mbPause = false;
                            mbTouchPlay = true;
                            startPreView();
                        }
                        // Seek-bar ticks start 1 s later and then re-queue themselves.
                        mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_SEEKBAR, 1000);
                    }
                });

            }
        }
    }

    /**
     * Player status: events 0 and 2 are handled as playback stopped, 1 as playback begun; other
     * values are ignored.
     */
    @Override
    public void onStatus(int iEvent, long iParam) {

        switch (iEvent) {
            case 0:
            case 2:
                mbTouchPlay = false;
                findViewById(R.id.file_video_max).setVisibility(View.GONE);
                findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);

                TextView appTitle = (TextView) findViewById(R.id.app_title);
                appTitle.setText(R.string.ucam_file_title);


                if (mbPlay) {
                    mbPlay = false;
                }
                // Stops the seek-bar ticks so the bar freezes at its last position.
                mHandler.removeMessages(HANDEL_UPDATE_SEEKBAR);
                Log.e(TAG, "video stop");
                break;
            case 1:
                mbTouchPlay = false;
                mbPlay = true;
                // While playing, the screen may follow the sensor between portrait and landscape.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                TextView titleView = (TextView) findViewById(R.id.app_title);
                titleView.setText(mCurName);
                // Seek controls and the fullscreen button appear only for videos.
                if (!mbPlayJpg) {
                    findViewById(R.id.replay_progress_ctrl).setVisibility(View.VISIBLE);
                    findViewById(R.id.file_video_max).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.playview_bg).setVisibility(View.GONE);
                Log.e(TAG, "video begin");
                break;

        }
    }

    /**
     * Receives the player's current time and records it for the seek-bar tick. Any change in time
     * re-arms the 3-second end watchdog, so the watchdog fires only after the time stops changing.
     */
    @Override
    public int TimeCallBack(long currentTime) {

        if (m_lCurrentTime != currentTime) {
            mHandler.removeMessages(HANDEL_UPDATE_FINIFH);
            mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_FINIFH, 3000);
        }
        m_lCurrentTime = currentTime;

        Log.e(TAG, "----- " + m_lCurrentTime + "  " + m_iStartData);

        // Until five zero-time callbacks have been seen, any non-zero time is reported as 0. After
        // that, the first callback that finds the ignore flag set clears it and hides the loading
        // spinner on the handler.
        if (m_iStartData < 5) {
            if (m_lCurrentTime == 0) {
                m_iStartData++;
            }
            if (m_lCurrentTime > 0) {
                m_lCurrentTime = 0;
            }
        } else if (GPStreamAgent.m_bIgnoreData) {
            GPStreamAgent.m_bIgnoreData = false;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.file_loading).setVisibility(View.GONE);
                }
            });
        }

        // Outside an open, playing session the time is held at 0.
        if (!mbPreView
                || !mbPlay) {
            m_lCurrentTime = 0;
        }
        return 0;
    }

    /**
     * Busy while a transfer has been reported in progress or is stopping; Init and Completed do
     * not block new actions.
     */
    private boolean IsDownloading() {
        return (m_i32DownlaodStatus == DownloadFlag_Downloading || m_i32DownlaodStatus == DownloadFlag_Stopping);
    }

    /**
     * Downloads the file at position into the cache folder with a progress dialog. It does nothing
     * while another download is busy or the activity is finishing. The finished file is moved to
     * the media folder by the raw-data completion reply.
     */
    public void downFile(final int position, final String fileName) {
        if (IsDownloading()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        // A progress dialog left from an earlier download is replaced.
        if (mDownDialog != null && mDownDialog.isShowing()) {
            mDownDialog.dismiss();
            mDownDialog = null;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        mDownDialogProgress = (ProgressBar) view.findViewById(R.id.dialog_progress);
        mDownDialogProgress.setMax(100);
        mDownDialogProgress.setProgress(0);
        TextView tv = (TextView) view.findViewById(R.id.dialog_msg);
        tv.setText(getResources().getString(R.string.file_downing));
        tv = (TextView) view.findViewById(R.id.dialog_bt1);
        tv.setText(getResources().getString(R.string.prompt_cancel));
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel deletes the partial file unless the device already reported the transfer
                // finished.
                if (!bIsCopingFile
                        && !TextUtils.isEmpty(mDownPath)) {
                    File file = new File(mDownPath);
                    file.delete();
                }
                // Aborts command index 0 rather than the last reported index, and then returns the
                // device to the file list mode.
                GPStreamAgent.naAbortCommand((short) 0);
                GPStreamAgent.naSendSetMode(GPStreamAgent.E_DeviceMode_Filelist);
                // Marks the download over so other menu actions are allowed again.
                m_i32DownlaodStatus = DownloadFlag_Completed;
                mDownDialog.dismiss();
                mDownDialog = null;
            }
        });
        mDownDialog = new AlertDialog.Builder(this).create();
        mDownDialog.setCanceledOnTouchOutside(false);
        // show() comes before setContentView, because AlertDialog installs its own content when
        // first shown and would otherwise replace the custom view.
        mDownDialog.show();
        mDownDialog.setContentView(view);
        WindowManager.LayoutParams lp = mDownDialog.getWindow().getAttributes();
        // Dialog width is 7/8 of the screen width, e.g. 1080 px gives 945 px.
        lp.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mDownDialog.getWindow().setAttributes(lp);  //设置宽度

        // Thumbnail requests are held back during the transfer; the completion reply clears the
        // flag.
        m_bPendingGetThumbnail = true;
        mDownPath = MainUtils.getCacheVideoPath(this) + File.separator + fileName;
        m_i32DownlaodStatus = DownloadFlag_Init;
        // The list position doubles as the device's file index for the raw-data request.
        GPStreamAgent.getInstance().naSendGetFileRawData(position);
    }


    /**
     * Handles the long-press menu. The position comes from the menu info, and the handler returns
     * false when it or the item is missing. Every action except Open first stops any playback on
     * the device.
     */
    private MenuItem.OnMenuItemClickListener mListMenuItemClick = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final int itemId = item.getItemId();
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final int position = info != null ? info.position : -1;
            if (position == -1) {
                return false;
            }
            final GPUCamFileListItem fileinfo =
                    (GPUCamFileListItem) mFileAdapter.getItem(position);
            if (fileinfo == null) {
                return false;
            }
            switch (itemId) {
                case MENU_OPEN:
                    // Open is refused while a download is busy.
                    if (!IsDownloading()) {
                        playCurFile(position, fileinfo);
                    }
                    break;
                case MENU_DOWN:
                    if (!IsDownloading()) {
                        if (mCurPlayIndex >= 0) {
                            GPStreamAgent.getInstance().naSendExitPlayback(mCurPlayIndex);
                            GPStreamAgent.getInstance().naSendStopPlayback(mCurPlayIndex);
                        }
                        mCurPlayIndex = -1;
                        // Closes the stream with bEnd false, so thumbnails stay held back until
                        // the download completes.
                        stopPreView(false);
                        if (mbPlay) {
                            mbPlay = false;
                            findViewById(R.id.file_video_max).setVisibility(View.GONE);
                            TextView appTitle = (TextView) findViewById(R.id.app_title);
                            appTitle.setText(R.string.ucam_file_title);
                        }
                        mHandler.removeMessages(HANDEL_UPDATE_SEEKBAR);
                        if (mPopDialog != null && mPopDialog.isShowing()) {
                            mPopDialog.dismiss();
                            mPopDialog = null;
                        }

                        View view = LayoutInflater.from(GpUCamFileAndPlayActivity.this).inflate(R.layout.message_dialog, null);
                        TextView title = (TextView) view.findViewById(R.id.dialog_title);
                        TextView msg = (TextView) view.findViewById(R.id.dialog_msg);
                        final TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
                        final TextView bt2 = (TextView) view.findViewById(R.id.dialog_bt2);

                        bt1.setText(R.string.prompt_cancel);
                        bt2.setText(R.string.prompt_ok);

                        title.setText(R.string.file_down);
                        // The confirmation shows the file's display name in full-width brackets;
                        // only OK starts downFile.
                        msg.setText(getText(R.string.file_down_askdown) + "（" + fileinfo.getDisplayName() + "）");
                        bt1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPopDialog.dismiss();
                            }
                        });
                        bt2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downFile(position, fileinfo.mName);
                                mPopDialog.dismiss();
                            }
                        });
                        mPopDialog = new AlertDialog.Builder(GpUCamFileAndPlayActivity.this).create();
                        mPopDialog.show();
                        mPopDialog.setContentView(view);
                        WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
                        lp.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        mPopDialog.getWindow().setAttributes(lp);  //设置宽度
                    }

                    break;
                case MENU_LOCK:
                    if (!IsDownloading()) {
                        if (mCurPlayIndex >= 0) {
                            GPStreamAgent.getInstance().naSendExitPlayback(mCurPlayIndex);
                            GPStreamAgent.getInstance().naSendStopPlayback(mCurPlayIndex);
                        }
                        mCurPlayIndex = -1;
                        mHandler.removeMessages(HANDEL_UPDATE_SEEKBAR);
                        // Here the stream is closed with bEnd true, so thumbnail fetching may
                        // resume at once.
                        stopPreView(true);
                        mbPlay = false;
                        findViewById(R.id.file_video_max).setVisibility(View.GONE);
                        TextView appTitle = (TextView) findViewById(R.id.app_title);
                        appTitle.setText(R.string.ucam_file_title);
                        // The new lock state is the inverse of isProtected(); it is stored on the
                        // item, sent to the device and shown by refreshing the list.
                        fileinfo.mbLock = !fileinfo.isProtected();
                        GPStreamAgent.getInstance().naSendLockFile(position,
                                fileinfo.mbLock);
                        mFileAdapter.notifyDataSetChanged();
                    }
                    break;

                case MENU_DELETE:
                    // Delete while downloading is consumed without doing anything.
                    if (IsDownloading()) {
                        return true;
                    }
                    if (mCurPlayIndex >= 0) {
                        GPStreamAgent.getInstance().naSendExitPlayback(mCurPlayIndex);
                        GPStreamAgent.getInstance().naSendStopPlayback(mCurPlayIndex);
                    }
                    mCurPlayIndex = -1;
                    stopPreView(true);
                    mbPlay = false;
                    mHandler.removeMessages(HANDEL_UPDATE_SEEKBAR);
                    findViewById(R.id.file_video_max).setVisibility(View.GONE);
                    TextView appTitle = (TextView) findViewById(R.id.app_title);
                    appTitle.setText(R.string.ucam_file_title);

                    // Protected files cannot be deleted; a toast says so instead of the
                    // confirmation.
                    if (!fileinfo.isProtected()) {
                        if (mPopDialog != null && mPopDialog.isShowing()) {
                            mPopDialog.dismiss();
                            mPopDialog = null;
                        }
                        View view = LayoutInflater.from(GpUCamFileAndPlayActivity.this).inflate(R.layout.message_dialog, null);
                        TextView title = (TextView) view.findViewById(R.id.dialog_title);
                        TextView msg = (TextView) view.findViewById(R.id.dialog_msg);
                        final TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
                        final TextView bt2 = (TextView) view.findViewById(R.id.dialog_bt2);

                        bt1.setText(R.string.prompt_cancel);
                        bt2.setText(R.string.prompt_ok);

                        title.setText(R.string.file_delete);
                        msg.setText(getText(R.string.prompt_delfile) + "（" + fileinfo.getDisplayName() + "）");
                        bt1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPopDialog.dismiss();
                            }
                        });
                        bt2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // OK removes the item from the adapter, then asks the device to
                                // delete the file at the position captured when the menu opened.
                                mFileAdapter.delFile(fileinfo);
                                GPStreamAgent.getInstance().naSendDeleteFile(
                                        position);
                                mPopDialog.dismiss();
                            }
                        });
                        mPopDialog = new AlertDialog.Builder(GpUCamFileAndPlayActivity.this).create();
                        mPopDialog.show();
                        mPopDialog.setContentView(view);
                        WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
                        lp.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        mPopDialog.getWindow().setAttributes(lp);  //设置宽度
                    } else {
                        Toast.makeText(GpUCamFileAndPlayActivity.this, R.string.gpcam_play_nodel, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
            }
            return true;

        }
    };
    /**
     * Number of files counted so far in the current timeline group.
     */
    private int mDateNumTmp;
    private UCamIniUtils mTimeIni;
    /**
     * Index of the last reply seen by CommandCallBack, used to abort the running command.
     */
    private int _i32CommandIndex = 0;

    /**
     * Records the command index, then forwards successful replies to mHandler as a Bundle of type,
     * parameter and data, so parsing runs on the main thread. Failed replies are dropped, apart
     * from a log line for a failed thumbnail download.
     */
    @Override
    public int CommandCallBack(int commandIndex, int cmdType, byte[] parameter, byte[] cmdMode, int nmode, byte[] data, int error) {
        _i32CommandIndex = commandIndex;
        if (error == 0) {
            Message m = new Message();
            m.what = HANDEL_COMMANDCALLBACK;
            Bundle b = new Bundle();
            b.putInt("u16Type", cmdType);
            b.putByteArray("pParameter", parameter);
            b.putByteArray("pbyData", data);
            m.setData(b);
            mHandler.sendMessage(m);
        } else if (cmdType == GPStreamAgent.E_SDCommandType_DownloadFile) {
            // For download replies, parameter byte 0 chooses the sub-kind: 0x00 is handled as a
            // thumbnail, 0x01 as a raw file transfer.
            if (parameter[0] == 0x00) {
                Log.e("Hz", "Error_GetThumbnailFail ... ");
            }
        }
        return 0;
    }

    /**
     * Decodes one successful device reply. Download replies carry thumbnails, raw-data progress
     * and completion; file-list replies carry the total count and then batches of names; a
     * playback delete reply closes the loading dialog.
     */
    private void parsegetCommandCallback(Bundle data) {
        int nCode = data.getInt("u16Type");
        byte[] pParameter = data.getByteArray("pParameter");
        byte[] pbyData = data.getByteArray("pbyData");
        if (nCode == GPStreamAgent.E_SDCommandType_DownloadFile) {
            if (pParameter[0] == 0x00) {
                // A thumbnail reply is used only when data byte 0 is 1.
                if (pbyData[0] == 0x01) {
                    // After onPause, incoming thumbnails are aborted instead of stored.
                    if (bIsStopUpdateThumbnail) {
                        GPStreamAgent.naAbortCommand((short) _i32CommandIndex);
                        return;
                    }
                    // Layout: byte 0 status, bytes 1-2 file index, bytes 3-6 duration, bytes 7-8
                    // path length, then the path, all little-endian. Example: bytes 1-2 of 0x05,
                    // 0x01 give index 5 + 256 = 261.
                    if (pbyData.length < 9) {
                        return;
                    }
                    int index = (pbyData[1] & 0xFF) + ((pbyData[2] & 0xFF) << 8);
                    long duration = (pbyData[3] & 0xFF) +
                            ((pbyData[4] & 0xFF) << 8) +
                            ((pbyData[5] & 0xFF) << 16) +
                            ((pbyData[6] & 0xFF) << 24);

                    int pathLen = ((pbyData[7] & 0xFF) + ((pbyData[8] & 0xFF) << 8));
                    // The path must be non-empty and fit after the 9 header bytes; e.g. a length
                    // of 30 needs at least 39 data bytes.
                    if (pathLen <= 0 || pathLen > pbyData.length - 9) {
                        return;
                    }
                    char[] pathChars = new char[pathLen];
                    pathChars[0] = 0;
                    for (int k = 0; k < pathLen; k++) {
                        // Each byte becomes one char in the range 0-255, so the path is read as
                        // single-byte text.
                        pathChars[k] = (char) ((pbyData[k + 9]) & 0xFF);
                    }
                    String strPath = String.valueOf(pathChars);
                    if (!TextUtils.isEmpty(strPath)) {
                        // Skips the last '/' and ten more characters, the length of the
                        // "Thumbnail_" prefix that the list code uses for cached thumbnail names,
                        // leaving the file name matched against list items.
                        String name = strPath.substring(strPath.lastIndexOf("/") + 11);
                        GPUCamFileListItem item = (GPUCamFileListItem) mFileAdapter.getItem(index);
                        // The item at the reported index is tried first; if its name does not
                        // match, every item whose name ends with the same name is updated.
                        if (item != null
                                && item.mName.endsWith(name)) {

                            try {
                                File file = new File(strPath);
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date = formatter.parse(item.mTime);
                                // Stamping the file with the item's time lets the next list load
                                // accept this cached thumbnail, since it checks lastModified
                                // against the parsed file time.
                                file.setLastModified(date.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Clearing the sent mark and storing the path finishes this item's
                            // thumbnail; the duration is cached in time.ini under the file index
                            // and saved on every reply.
                            item.mbThumSend = false;
                            item.mThumPath = strPath;
                            item.mDuration = duration;
                            mTimeIni.set("duration", "" + item.mFileIndex, duration);
                            mTimeIni.save();
                        } else {
                            for (int j = 0; j < mFileAdapter.getCount(); j++) {
                                GPUCamFileListItem item1 = (GPUCamFileListItem) mFileAdapter.getItem(j);
                                if (item1.mName.endsWith(name)) {
                                    try {
                                        File file = new File(strPath);
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date date = formatter.parse(item1.mTime);
                                        file.setLastModified(date.getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    item1.mbThumSend = false;
                                    item1.mThumPath = strPath;
                                    item1.mDuration = duration;
                                    mTimeIni.set("duration", "" + item1.mFileIndex, duration);
                                    mTimeIni.save();
                                }
                            }
                        }

                        mFileAdapter.notifyDataSetChanged();
                    }
                }
            } else if (pParameter[0] == 0x01) {
                // Byte 0 equal to 1 marks the final raw-data reply: bytes 1-2 index, bytes 3-4
                // path length, then the path from byte 5. Any other value is a progress reply.
                if ((pbyData[0] & 0xFF) == 1) {
                    if (pbyData.length < 5) {
                        return;
                    }
                    int index = (pbyData[1] & 0xFF) + ((pbyData[2] & 0xFF) << 8);
                    int pathLen = ((pbyData[3] & 0xFF) + ((pbyData[4] & 0xFF) << 8));
                    if (pathLen <= 0 || pathLen > pbyData.length - 5) {
                        return;
                    }
                    char[] pathChars = new char[pathLen];
                    pathChars[0] = 0;
                    for (int k = 0; k < pathLen; k++) {
                        pathChars[k] = (char) ((pbyData[k + 5]) & 0xFF);
                    }
                    String strPath = String.valueOf(pathChars);
                    // Marks the transfer finished, so the file at the reported path is no longer
                    // treated as a partial download.
                    bIsCopingFile = true;
                    mbTouchPlay = false;
                    // A picture being viewed is decoded and shown in place. Anything else is a
                    // download, whose file is moved into the media folder, replacing a file of the
                    // same name.
                    if (mbPlayJpg && mCurPlayIndex == index) {
                        if (mImagePreView.getVisibility() == View.VISIBLE) {
                            Bitmap img = BitmapFactory.decodeFile(strPath);
                            mImagePreView.setImageBitmap(img);
                            findViewById(R.id.file_loading).setVisibility(View.GONE);
                            findViewById(R.id.playview_bg).setVisibility(View.GONE);
                        }
                    } else {
                        File file = new File(strPath);
                        final File dstfile = new File(MainUtils.getMediaDataPath(this) + File.separator + file.getName());
                        if (dstfile.exists()) {
                            dstfile.delete();
                        }
                        if (file.exists()) {
                            file.renameTo(dstfile);
                        }
                        // Posted: a broadcast tells the photo screens to refresh, the gallery is
                        // notified of the new file, and the progress dialog is closed.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Intent intent = new Intent("com.britelix.carcamera.ucam_ajz.UPDATE_PHOTO");
                                sendBroadcast(intent);
                                MainUtils.notificationGallery(dstfile, GpUCamFileAndPlayActivity.this);
                                if (mDownDialog != null && mDownDialog.isShowing()) {
                                    mDownDialog.dismiss();
                                    mDownDialog = null;
                                }
                            }
                        });
                    }
                    // Download over and thumbnail requests released.
                    m_i32DownlaodStatus = DownloadFlag_Completed;
                    m_bPendingGetThumbnail = false;
                } else {
                    bIsCopingFile = false;
                    // Byte 1 is the progress percentage shown on a 0-100 bar, e.g. 45 fills it to
                    // 45 %.
                    int p = (pbyData[1] & 0xFF);
                    if (mDownDialog != null) {
                        mDownDialogProgress.setProgress(p);
                    }
                    m_i32DownlaodStatus = DownloadFlag_Downloading;
                }
            }
        } else if (nCode == GPStreamAgent.E_SDCommandType_FilelistCmd) {
            // A count reply (bytes 0-1, little-endian) resets the adapter, both timeline lists,
            // the grouping state and the timeline views before any names arrive.
            if (pParameter[0] == FileTag_FileCount) {

                int count = ((pbyData[0] & 0xFF)) + ((pbyData[1] & 0xFF) << 8);
                if (count >= 0) {
                    mFileAdapter.clear();
                    mDateList.clear();
                    mDateNumList.clear();
                    mDateNumTmp = 0;
                    mLastDate = null;
                    mbLastIsSsly = false;
                    mTimelineLayout.removeAllViews();
                    mFileCount = count;
                    // With zero files there will be no name replies, so the empty view is shown
                    // and the loading dialog closed here.
                    if (mFileCount == 0) {
                        mHandler.removeMessages(HANDEL_LOADDIALOG);
                        mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                        hideOptDialog();
                    }
                }
            } else if (FileTag_FileName == pParameter[0]) {
                int index = 0;
                // A names reply carries a two-byte offset and a one-byte count; each file's
                // details are then read from the agent by position.
                int offset = (pbyData[index++] & 0xFF) + ((pbyData[index++] & 0xFF) << 8);
                int count = (pbyData[index++] & 0xFF);
                // Name batches arriving after onPause are aborted and not added.
                if (bIsStopUpdateThumbnail) {
                    GPStreamAgent.naAbortCommand((short) _i32CommandIndex);
                    return;
                }
                for (int i = offset; i < offset + count; i++) {
                    byte[] time = new byte[6];
                    GPUCamFileListItem item = new GPUCamFileListItem();

                    item.mFileIndex = GPStreamAgent.getInstance().naGetFileIndex(i);
                    item.mName = GPStreamAgent.getInstance().naGetFileName(i);
                    item.mSize = GPStreamAgent.getInstance().naGetFileSize(i);
                    GPStreamAgent.getInstance().naGetFileTime(i, time);
                    if (!TextUtils.isEmpty(item.mName)) {

                        // The six time bytes become "20yy-MM-dd HH:mm:ss", each printed with two
                        // digits. The sixth byte is printed as seconds and also read as flags: bit
                        // 0 locked, bit 1 the mbSsly flag. The shown time drops the seconds.
                        int j = 0;
                        StringBuilder sb = new StringBuilder();
                        sb.append("20");
                        for (byte b : time) {
                            sb.append(String.format("%02d", b));
                            if (j < 2) {
                                sb.append("-");
                            } else if (j == 2) {
                                sb.append(" ");
                            } else if (j < 5) {
                                sb.append(":");
                            } else if (j == 5) {
                                item.mbLock = (b & 0x01) == 0x01;
                                item.mbSsly = (b & 0x02) == 0x02;
                            }
                            j++;
                        }
                        item.mTime = sb.toString();
                        item.mShowTime = sb.substring(0, 16);

                        Date date = MainUtils.parseServerTime(item.mTime, null);

                        // Grouping gap: 8 minutes by default, 30 minutes when both this and the
                        // previous file carry mbSsly, and 0 when the flag changes, so any time
                        // difference then starts a new group.
                        int disTime = 8 * 60 * 1000;
                        if (mbLastIsSsly && item.mbSsly == mbLastIsSsly) {
                            disTime = 30 * 60 * 1000;
                        } else if (item.mbSsly != mbLastIsSsly) {
                            disTime = 0;
                        }

                        // A cached thumbnail named "Thumbnail_" plus the file name is reused only
                        // if its modification time equals the file time; otherwise it is deleted
                        // so it gets fetched again.
                        File file = new File(MainUtils.getCacheVideoPath(this) + File.separator + "Thumbnail" +
                                File.separator + "Thumbnail_" + item.mName);
                        if (file.exists()) {
                            if (file.lastModified() == date.getTime()) {
                                item.mThumPath = file.getAbsolutePath();
                            } else {
                                file.delete();
                            }
                        }

                        // Added before grouping, so the adapter count already includes this file
                        // when checking whether it is the last one.
                        mFileAdapter.addFile(item);
                        // Group start rows record their first file's time. Closing a group stores
                        // its size at the previous group's index. When the last file joins the
                        // current group, an end row with that file's time is added and the group's
                        // size is stored. Example: three files at 10:00, 10:05 and 10:20 give rows
                        // 10:00 (count 2) and 10:20 (no count).
                        if (mLastDate == null) {
                            mDateList.add(item.mTime);
                            mDateNumTmp = 0;
                        } else if (Math.abs(date.getTime() - mLastDate.getTime()) > disTime) {
                            mDateList.add(item.mTime);
                            mDateNumList.add(mDateNumTmp + "");
                            mDateNumTmp = 0;
                        } else {
                            if (mFileCount == mFileAdapter.getCount()) {
                                mDateList.add(item.mTime);
                                mDateNumList.add((mDateNumTmp + 1) + "");
                            }
                        }
                        mDateNumTmp++;
                        mLastDate = date;
                        mbLastIsSsly = item.mbSsly;
                    }
                }
                // Posted after the batch: the list is refreshed, and once all announced files are
                // present the timeline is built, ThumbThread is started if none exists, and the
                // loading dialog closes.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mFileAdapter.notifyDataSetChanged();
                        Log.e("Hz", "file name size " + mFileAdapter.getCount());
                        if (mFileCount == mFileAdapter.getCount()) {
                            mHandler.removeMessages(HANDEL_LOADDIALOG);
                            mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                            if (mThumbThread == null) {
                                mThumbThread = new ThumbThread();
                                mThumbThread.startThread();
                            }
                            hideOptDialog();
                        }
                    }
                });
            }
        } else if (nCode == GPStreamAgent.E_SDCommandType_Playback) {
            // The playback reply to a delete only closes the loading dialog.
            if (pParameter[0] == GPStreamAgent.E_Playback_Delete) {
                hideOptDialog();
            }
        }

    }

    /**
     * Adds one timeline row whose text is split at the first space: the date part keeps the space
     * and the clock part follows it. A string without a space goes wholly into the time field with
     * an empty date.
     */
    public void addTimeItem(int height, final String time, String num) {
        View view =
                LayoutInflater.from(this).inflate(R.layout.device_gpcam_item_timeline,
                        mTimelineLayout, false);

        TextView timeTextView = (TextView) view.findViewById(R.id.tv_action_time);
        TextView dateTextView = (TextView) view.findViewById(R.id.tv_action_date);
        if (!TextUtils.isEmpty(time)) {
            timeTextView.setText(time.substring(time.indexOf(" ") + 1, time.length()));
            dateTextView.setText(time.substring(0, time.indexOf(" ") + 1));
        } else {
            timeTextView.setText("");
            dateTextView.setText("");
        }
        TextView numTextView = (TextView) view.findViewById(R.id.tv_action_num);
        // An empty count hides the number, as on the trailing row.
        if (TextUtils.isEmpty(num)) {
            numTextView.setVisibility(View.GONE);
        } else {
            numTextView.setVisibility(View.VISIBLE);
            numTextView.setText(num);
        }
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == view) {
                    // Tapping a row selects the adapter position mapped to this time; positions
                    // outside the list are ignored.
                    int position = mFileAdapter.getPositionFromTime(time);
                    if (position >= 0 && position < mFileAdapter.getCount()) {
                        mFileAdapter.setSelection(position);
                        mFileListView.setSelection(position);
                    }
                }
            }
        });
        mTimelineLayout.addView(view);
        // A height of 0 leaves the row at its layout height.
        if (height > 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Single loading dialog shared by showOptDialog and hideOptDialog.
     */
    private AlertDialog m_Dialog;

    /**
     * Shows a non-cancelable loading dialog 3/4 of the screen wide, replacing any earlier one.
     * After 10 s it becomes cancelable if still showing, so the user is not stuck when no reply
     * arrives.
     */
    public void showOptDialog(String text) {
        if (m_Dialog != null && m_Dialog.isShowing()) {
            m_Dialog.dismiss();
            m_Dialog = null;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        TextView tv = (TextView) view.findViewById(R.id.dialog_msg);
        tv.setText(text);
        m_Dialog = new AlertDialog.Builder(this).create();
        m_Dialog.setCancelable(false);
        m_Dialog.show();
        m_Dialog.setContentView(view);
        WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
        lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        m_Dialog.getWindow().setAttributes(lp);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (m_bDismiss) {
                    return;
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (m_Dialog != null && m_Dialog.isShowing()) {
                            m_Dialog.setCancelable(true);
                        }
                    }
                });
            }
        }, 10000);
    }

    /**
     * Dismisses the loading dialog if showing and forgets it, so later calls do nothing.
     */
    public void hideOptDialog() {
        if (m_Dialog != null) {
            if (m_Dialog.isShowing()) {
                m_Dialog.dismiss();
            }
            m_Dialog = null;
        }
    }

    /**
     * Background loop that asks the device for missing thumbnails. Each round first walks the
     * visible rows bottom to top, then the whole list from last to first, sending one request
     * every 300 ms, and then sleeps 1 s.
     */
    class ThumbThread extends Thread {

        private volatile boolean mbExit;
        private volatile boolean mbRunning;

        ThumbThread() {
            mbExit = false;
            mbRunning = false;
        }

        @Override
        public void run() {
            mbRunning = true;
            while (!mbExit) {
                int i;
                for (i = mFileListView.getLastVisiblePosition(); i >= mFileListView
                        .getFirstVisiblePosition(); i--) {
                    // A pass ends as soon as thumbnails are stopped or held back; the next round
                    // starts after the 1 s sleep.
                    if (!bIsStopUpdateThumbnail
                            && !m_bPendingGetThumbnail) {
                        GPUCamFileListItem item = (GPUCamFileListItem) mFileAdapter.getItem(i);
                        if (item != null
                                && TextUtils.isEmpty(item.getThumPath())
                                && !item.mbThumSend
                                && !m_bPendingGetThumbnail) {
                            // The sent mark stops repeat requests; only a matching thumbnail reply
                            // clears it, so an item whose reply never arrives is not asked for
                            // again.
                            item.mbThumSend = true;
                            Log.e("Hz", "get thumb -1--- " + i + " " + item.mFileIndex);
                            GPStreamAgent.getInstance().naSendGetFileThumbnail(i);
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        break;
                    }
                }

                // Second pass over every item, so thumbnails for rows off screen are also fetched
                // once the visible ones are done.
                for (i = mFileAdapter.getCount() - 1; i >= 0; i--) {
                    if (!bIsStopUpdateThumbnail
                            && !m_bPendingGetThumbnail) {
                        GPUCamFileListItem item = (GPUCamFileListItem) mFileAdapter.getItem(i);
                        if (item != null
                                && TextUtils.isEmpty(item.getThumPath())
                                && !item.mbThumSend) {
                            item.mbThumSend = true;
                            Log.e("Hz", "get thumb -2--- " + i + " " + item.mFileIndex);
                            GPStreamAgent.getInstance().naSendGetFileThumbnail(i);
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        break;
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mbRunning = false;
        }

        /**
         * Only sets the exit flag; the loop stops after its current request or sleep, and the
         * caller does not wait for it.
         */
        public void stopThread() {
            mbExit = true;
        }

        /**
         * A Thread can be started only once, so callers create a new ThumbThread each time instead
         * of restarting a stopped one.
         */
        public void startThread() {
            mbExit = false;
            start();
        }

        /**
         * True only while run() is inside its loop and no stop has been requested.
         */
        public boolean isRunning() {
            return mbRunning && !mbExit;
        }
    }
}
