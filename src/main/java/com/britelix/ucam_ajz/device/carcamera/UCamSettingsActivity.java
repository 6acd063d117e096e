/*
 * Settings screen for a connected camera device that shows stored preferences and sends changes to
 * the device. onCreate fills each row's label from UCamPreference. onResume refills them after
 * UCamSettingsChoiceActivity returns, which it opens with a datatype extra of 1, 2 or 3. The audio
 * switch sends a command and stores the new value only when it differs from the stored one.
 * Formatting the SD card asks for confirmation, then shows a loading dialog that a Handler message
 * closes 6 seconds later. mPopDialog is shared between the format flow and onPause, and
 * mProgressDialog between showLoadingDialog, hideProgressDialog and onDestroy.
 */
package com.britelix.ucam_ajz.device.carcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;

import java.io.File;

public class UCamSettingsActivity extends Activity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The only message code the handler acts on; other what values are ignored.
     */
    private static final int HANDEL_HIDE_PROGRESS = 1;
    private static boolean DEBUG = false;
    private static final String TAG = "Hz-server";
    private UCamPreference mPreference;
    /**
     * Format confirmation dialog, or null when none is open; every path that dismisses it also
     * resets it to null.
     */
    private AlertDialog mPopDialog = null;
    /**
     * Loading dialog from showLoadingDialog; a new call replaces it and hideProgressDialog clears
     * it.
     */
    private AlertDialog mProgressDialog = null;

    /**
     * Created with the no-argument constructor while the activity is built, so it binds to the
     * main thread's Looper and handleMessage runs on the UI thread, where dialogs may be touched.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HANDEL_HIDE_PROGRESS:
                    hideProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must come before setContentView or Android throws, and the custom
        // title layout can only be set after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ucam_settings);

        // 绑定自定义标题栏
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setOnClickListener(this);
        // The menu button gets a click listener but is hidden, so onClick never sees its id in
        // practice.
        findViewById(R.id.app_menu).setVisibility(View.GONE);
        TextView titleview = (TextView) findViewById(R.id.app_title);
        titleview.setText(R.string.opt_settings);

        // Registered here and removed again in onDestroy through finishActivity.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this,
                getResources().getColor(R.color.app_style_bg));

        mPreference = new UCamPreference(this);

        // The listener is attached before setChecked, so setting the switch to true here already
        // fires onCheckedChanged. The stored-status comparison there keeps that from sending a
        // command or showing a toast.
        Switch v = (Switch) findViewById(R.id.switch_videosound);
        v.setOnCheckedChangeListener(this);
        if (mPreference.getRecordAudioStatus() == 1) {
            v.setChecked(true);
        } else {
            v.setChecked(false);
        }

        TextView recordTV = (TextView) findViewById(R.id.record_ctrl);
        findViewById(R.id.record_ctrl_ll).setOnClickListener(this);
        // The stored level is used directly as an array index, so it must lie within the resource
        // array's bounds or this throws.
        recordTV.setText(getResources().getStringArray(
                R.array.recoder_time_level)[mPreference.getRecordTimeLevel()]);

        TextView collisionTV = (TextView) findViewById(R.id.collision_ctrl);
        findViewById(R.id.collision_ctrl_ll).setOnClickListener(this);
        collisionTV.setText(getResources().getStringArray(
                R.array.gsensor_level)[mPreference.getSensorLevle()]);
        // Only the row is hidden; its label above is still read, so the stored sensor level must
        // still be a valid index.
        if (!UCamDevice.get().isGsensor()) {
            findViewById(R.id.collision_ctrl_ll).setVisibility(View.GONE);
        }

        TextView rotateTV = (TextView) findViewById(R.id.rotate_ctrl);
        findViewById(R.id.rotate_ctrl_ll).setOnClickListener(this);
        rotateTV.setText(getResources().getStringArray(R.array.image_rotate_op)[mPreference.getImageStatus()]);

        TextView formatsdTV = (TextView) findViewById(R.id.formatsd_ctrl);
        findViewById(R.id.formatsd_ctrl_ll).setOnClickListener(this);
        formatsdTV.setText(R.string.gpcam_format_sd);

        TextView firmwareTV = (TextView) findViewById(R.id.firmwareversion_ctrl);
        // Read once, not refreshed in onResume.
        firmwareTV.setText(UCamDevice.get().getVersion());


    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Dropping the pending hide message first keeps it from running after destroy; dismissing
        // a still-showing dialog avoids a leaked-window error.
        mHandler.removeMessages(HANDEL_HIDE_PROGRESS);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        ActivityManager.get().finishActivity(this);
    }

    /**
     * Every string and array lookup in this class goes through here. On API 25 and lower, a font
     * scale above 1 is reset to 1 in the shared Configuration. For example, 1.3 becomes 1, while
     * 0.85 is left alone.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (config.fontScale > 1) {
                config.fontScale = 1;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // On API above 25 the context is rebuilt with a font scale of exactly 1, so both larger
        // and smaller system scales are undone, unlike the older-API path in getResources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Closing the confirmation here means its buttons cannot act once the screen is left; the
        // null reset lets later checks see that no dialog is open.
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        // Command 24 with argument 0 goes out on every pause. That includes opening the choice
        // screen, whose onResume runs after this pause.
        UCamDevice.get().sendCmdData(24, 0);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // 如果是录影状态
        if (UCamDevice.get().isRecord()) {
            // Command 2 with argument 0 is sent only while the device reports recording; the
            // choice screen does the same on resume.
            UCamDevice.get().sendCmdData(2, 0);
        }
        // Refreshed on every resume because the choice screen may have changed these preferences.
        TextView recordTV = (TextView) findViewById(R.id.record_ctrl);
        recordTV.setText(getResources().getStringArray(
                R.array.recoder_time_level)[mPreference.getRecordTimeLevel()]);

        TextView rotateTV = (TextView) findViewById(R.id.rotate_ctrl);
        rotateTV.setText(getResources().getStringArray(R.array.image_rotate_op)[mPreference.getImageStatus()]);

        TextView collisionTV = (TextView) findViewById(R.id.collision_ctrl);
        collisionTV.setText(getResources().getStringArray(R.array.gsensor_level)[mPreference.getSensorLevle()]);
    }

    @Override
    public void onClick(View v) {
        // The three rows open the same choice screen; only the datatype differs (1 record time, 2
        // rotation, 3 collision), and it selects the list and command used there.
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;

            case R.id.record_ctrl_ll: {
                Intent intent = new Intent();
                intent.putExtra("datatype", 1);
                intent.setClass(this, UCamSettingsChoiceActivity.class);
                // setFlags replaces every flag on the intent rather than adding to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent);
            }
            break;

            case R.id.rotate_ctrl_ll: {
                Intent intent = new Intent();
                intent.putExtra("datatype", 2);
                intent.setClass(this, UCamSettingsChoiceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent);
            }
            break;

            case R.id.collision_ctrl_ll: {
                Intent intent = new Intent();
                intent.putExtra("datatype", 3);
                intent.setClass(this, UCamSettingsChoiceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent);
            }
            break;
            case R.id.formatsd_ctrl_ll: {
                // Checks run in order: device started, then SD card present. A failed check shows
                // its toast and breaks out of the switch before any dialog is built.
                if (!UCamDevice.get().isStartedUcam()) {
                    Toast.makeText(UCamSettingsActivity.this,
                            R.string.ucam_device_notconnect, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }

                if (!UCamDevice.get().isHasSD()) {
                    Toast.makeText(UCamSettingsActivity.this,
                            R.string.ucam_file_nosd, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }

                View dialogview = LayoutInflater.from(this).inflate(
                        R.layout.message_dialog, null);

                TextView txt_title = (TextView) dialogview
                        .findViewById(R.id.dialog_title);
                TextView txt_msg = (TextView) dialogview
                        .findViewById(R.id.dialog_msg);
                TextView btn_neg = (TextView) dialogview
                        .findViewById(R.id.dialog_bt1);
                TextView btn_pos = (TextView) dialogview
                        .findViewById(R.id.dialog_bt2);
                btn_neg.setText(R.string.prompt_cancel);
                btn_pos.setText(R.string.prompt_ok);
                txt_title.setText(getResources().getString(
                        R.string.gpcam_format_sd));
                txt_msg.setText(getResources().getString(
                        R.string.gpcam_isformatsd));

                // Cancel only closes the confirmation; nothing is sent.
                btn_neg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        mPopDialog.dismiss();
                        mPopDialog = null;
                    }
                });
                btn_pos.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The loading dialog is shown before the command goes out, so it is up
                        // while the device works.
                        showLoadingDialog(getResources().getString(R.string.prompt_loading));

                        // Any earlier pending hide is removed first, so only the newest 6000 ms
                        // timer closes the dialog.
                        mHandler.removeMessages(HANDEL_HIDE_PROGRESS);
                        mHandler.sendEmptyMessageDelayed(HANDEL_HIDE_PROGRESS, 6 * 1000);

                        // Command 17 with argument 0 is sent without waiting for a reply. The
                        // loading dialog closes only on the timer, on destroy, or when
                        // showLoadingDialog replaces it.
                        UCamDevice.get().sendCmdData(17, 0);

                        // 清空内存目录
                        ImageMemoryCache.get().clearCache();
                        // 清空缩略图
                        File fdata = new File(
                                MainUtils.getDataPath(UCamSettingsActivity.this) + "/thumb");
                        // Only plain files directly inside the thumb folder are removed;
                        // subfolders stay. listFiles returns null on an I/O error, and delete
                        // results are not checked.
                        if (fdata.exists()) {
                            File[] filesdata = fdata.listFiles();
                            if (filesdata != null) {
                                for (int i = 0; i < filesdata.length; i++) {
                                    if (filesdata[i].isFile()) {
                                        filesdata[i].delete();
                                    }
                                }
                            }
                        }

                        // The confirmation is closed after starting the format so it cannot be
                        // confirmed twice.
                        mPopDialog.dismiss();
                        mPopDialog = null;
                    }
                });
                // The custom view is set after show(), because AlertDialog installs its own layout
                // when first shown, and that would replace a view set earlier.
                mPopDialog = new AlertDialog.Builder(this).create();
                mPopDialog.show();
                mPopDialog.setContentView(dialogview);

                WindowManager.LayoutParams params = mPopDialog.getWindow()
                        .getAttributes();
                // Width is 7/8 of the screen with integer math, multiplying first: 1080 px gives
                // 7560 / 8 = 945 px.
                params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                mPopDialog.getWindow().setAttributes(params);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.switch_videosound:
                // While the device is not started, changes are refused. Trace with a stored value
                // of 1: switching off gives 1 != 0, so a toast appears and setChecked(true)
                // re-enters here with true, where 1 == 1 does nothing, so there is no loop.
                if (!UCamDevice.get().isStartedUcam()) {
                    // Only a change from the stored state is refused, and the switch goes back.
                    if (mPreference.getRecordAudioStatus() != (isChecked ? 1 : 0)) {
                        Toast.makeText(UCamSettingsActivity.this,
                                R.string.ucam_device_notconnect, Toast.LENGTH_SHORT)
                                .show();
                        buttonView.setChecked(!isChecked);
                    }
                } else {
                    if (mPreference.getRecordAudioStatus() != (isChecked ? 1 : 0)) {
                        // Command 13 carries 1 for on and 0 for off, and the preference is written
                        // only after it is sent, so later calls compare against the new value.
                        UCamDevice.get().sendCmdData(
                                13,
                                (isChecked ? 1 : 0));
                        mPreference.setRecordAudioStatus(isChecked ? 1 : 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any loading dialog already showing is closed and replaced, so at most one is on screen.
     */
    private void showLoadingDialog(String msg) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        View dialogview = LayoutInflater.from(UCamSettingsActivity.this)
                .inflate(R.layout.dialog_loading, null);
        TextView txt_msg = (TextView) dialogview.findViewById(R.id.dialog_msg);
        txt_msg.setText(msg);

        mProgressDialog = new AlertDialog.Builder(this).create();
        // setCancelable(false) also ignores the back key, so the dialog closes only through the
        // calls named on the field.
        mProgressDialog.setCancelable(false); // 点空白区域窗口不消失
        mProgressDialog.show();
        mProgressDialog.setContentView(dialogview);

        WindowManager.LayoutParams params = mProgressDialog.getWindow()
                .getAttributes();
        // Width is 3/4 of the screen: 1080 px gives 3240 / 4 = 810 px.
        params.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mProgressDialog.getWindow().setAttributes(params);
    }

    /**
     * Called from the handler after the delay. While the activity is finishing it does nothing,
     * leaving the dismissal to onDestroy.
     */
    public void hideProgressDialog() {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (!this.isFinishing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

    }
}
