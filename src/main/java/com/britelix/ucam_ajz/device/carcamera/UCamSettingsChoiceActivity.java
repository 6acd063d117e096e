/*
 * Full-screen list for picking one setting value. The datatype extra chooses which: 1 record time
 * level, 2 image rotation, 3 collision sensor level. Any other value, or no intent, finishes the
 * activity. ChoiceListAdapter holds the items and the highlighted index. A row tap moves the
 * highlight, then calls the listener set in onCreate, which reads the highlight back. If the
 * device is started and the index differs from the stored one, the listener sends the matching
 * command and stores the index. Both font-scale overrides pin the scale to 1 as in the settings
 * screen.
 */
package com.britelix.ucam_ajz.device.carcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

import java.util.ArrayList;
import java.util.List;

public class UCamSettingsChoiceActivity extends Activity implements
        View.OnClickListener {

    private static boolean DEBUG = false;
    private static final String TAG = "Hz-server";

    private ListView mListView;
    private ChoiceListAdapter mChoiceListAdapter;
    private UCamPreference mPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ucam_setting_choice);

        // 绑定自定义标题栏
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.GONE);

        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this,
                getResources().getColor(R.color.app_style_bg));

        mPreference = new UCamPreference(this);
        mListView = (ListView) findViewById(R.id.message_list);
        // The adapter is attached while still empty; setArray later notifies the list to redraw.
        mChoiceListAdapter = new ChoiceListAdapter(this);
        mListView.setAdapter(mChoiceListAdapter);

        TextView titleview = (TextView) findViewById(R.id.app_title);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as 0 and falls to the default branch, which finishes the
            // activity.
            int type = intent.getIntExtra("datatype", 0);
            switch (type) {
                case 1: // 录像
                    // The items must be set before the highlight, because setHighLightPosition
                    // clamps against the current list size. On an empty list a stored 2 would
                    // become -1.
                    mChoiceListAdapter.setArray(getResources().getStringArray(
                            R.array.recoder_time_level));
                    mChoiceListAdapter.setHighLightPosition(mPreference
                            .getRecordTimeLevel());
                    titleview.setText(R.string.settings_record_title);
                    mChoiceListAdapter
                            .setClickDialogItemListener(new OnClickChoiceItemListener() {

                                @Override
                                public void onItem(int position) {

                                    // When the device is not started, the highlight has already
                                    // moved to the tapped row but nothing is stored, so the
                                    // settings screen's label keeps the old value on return.
                                    if (!UCamDevice.get().isStartedUcam()) {
                                        Toast.makeText(
                                                UCamSettingsChoiceActivity.this,
                                                R.string.ucam_device_notconnect,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        // This reads the highlight, not the position argument. The
                                        // row click has already moved the highlight to the tapped
                                        // row, clamped to the list. The row is stored; the
                                        // camera gets row + 1.
                                        int pos = mChoiceListAdapter
                                                .getHighLightPosition();
                                        // For example, tapping the third row with level 0 stored
                                        // sends command 12 with 3 and stores 2; tapping the stored
                                        // row sends nothing.
                                        if (mPreference.getRecordTimeLevel() != pos) {
                                            UCamDevice.get().sendCmdData(
                                                    12,
                                                    (pos + 1));
                                            mPreference.setRecordTimeLevel(pos);
                                        }
                                    }

                                }
                            });
                    break;
                case 2: // 翻转
                    mChoiceListAdapter.setArray(getResources().getStringArray(
                            R.array.image_rotate_op));
                    mChoiceListAdapter.setHighLightPosition(mPreference
                            .getImageStatus());
                    titleview.setText(R.string.settings_rotate_title);
                    mChoiceListAdapter
                            .setClickDialogItemListener(new OnClickChoiceItemListener() {

                                @Override
                                public void onItem(int position) {

                                    if (!UCamDevice.get().isStartedUcam()) {
                                        Toast.makeText(
                                                UCamSettingsChoiceActivity.this,
                                                R.string.ucam_device_notconnect,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        int pos = mChoiceListAdapter
                                                .getHighLightPosition();
                                        if((pos >= 0)||(pos <= 1)) {
                                            // Here the preference is written before command 37 is
                                            // sent, and the row index is sent as is, not plus one.
                                            if(mPreference.getImageStatus() != pos) {
                                                mPreference.setImageStatus(pos);
                                                UCamDevice.get().sendCmdData(37, pos);
                                            }
                                        }
                                    }

                                }
                            });
                    break;
                case 3: // GSensor
                    mChoiceListAdapter.setArray(getResources().getStringArray(
                            R.array.gsensor_level));
                    mChoiceListAdapter.setHighLightPosition(mPreference
                            .getSensorLevle());
                    titleview.setText(R.string.settings_collision_title);
                    mChoiceListAdapter
                            .setClickDialogItemListener(new OnClickChoiceItemListener() {

                                @Override
                                public void onItem(int position) {

                                    if (!UCamDevice.get().isStartedUcam()) {
                                        Toast.makeText(
                                                UCamSettingsChoiceActivity.this,
                                                R.string.ucam_device_notconnect,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        int pos = mChoiceListAdapter
                                                .getHighLightPosition();
                                        // Command 26 gets the row index itself; the index is
                                        // stored after the send.
                                        if (mPreference.getSensorLevle() != pos) {
                                            UCamDevice.get()
                                                    .sendCmdData(
                                                            26,
                                                            pos);
                                            mPreference.setSensorLevle(pos);
                                        }
                                    }

                                }
                            });
                    break;
                default:
                    // Finishing from onCreate closes the screen before it is shown; the empty list
                    // and blank title never appear.
                    finish();
                    break;
            }

        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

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
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Command 2 with argument 0 is sent only while the device reports recording, matching the
        // settings screen.
        if (UCamDevice.get().isRecord()) {
            UCamDevice.get().sendCmdData(2, 0);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Inner class, so it can reach the activity; the list view renders its items and the row
     * clicks update the highlight.
     */
    public class ChoiceListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        /**
         * setArray appends to this list rather than replacing it, so calling it twice shows every
         * item twice.
         */
        private List<String> mListItems = new ArrayList<String>();
        /**
         * Index of the row drawn with the choice icon; it is -1 when clamped against an empty
         * list.
         */
        private int mHighLightPosition = 0;
        private OnClickChoiceItemListener mDialogItemListener = null;

        public ChoiceListAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        public void addString(String string) {
            mListItems.add(string);
            notifyDataSetChanged();
        }

        public void setArray(String[] items) {
            for (int i = 0; i < items.length; i++) {
                mListItems.add(items[i]);
            }
            notifyDataSetChanged();
        }

        /**
         * The lower bound is checked before the upper. With 3 items, 5 becomes 2 and -1 becomes 0;
         * with no items any value ends at -1.
         */
        public void setHighLightPosition(int position) {
            mHighLightPosition = position;
            if (mHighLightPosition < 0)
                mHighLightPosition = 0;
            if (mHighLightPosition >= mListItems.size())
                mHighLightPosition = mListItems.size() - 1;
            notifyDataSetChanged();
        }

        public int getHighLightPosition() {
            return mHighLightPosition;
        }

        public void setClickDialogItemListener(OnClickChoiceItemListener listener) {
            mDialogItemListener = listener;
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, as the list has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // If position is past the list, the IndexOutOfBoundsException from get is swallowed
            // and the row comes back with the text and tag it last had.
            try {
                ViewHolder viewHolder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.activity_ucam_setting_choice_item, parent,
                            false);
                    // The click listener is attached only when a row is first inflated; recycled
                    // rows keep it. It reads the position from mName's tag, which every bind
                    // resets, so it always reports the row now shown.
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            ViewHolder holder = (ViewHolder) v.getTag();
                            // The tag holds a boxed Integer set during binding and is unboxed
                            // here.
                            int choicepos = (Integer) holder.mName.getTag();
                            setHighLightPosition(choicepos);

                            // The highlight moves even when no listener is set; the listener sees
                            // the new highlight already in place.
                            if (mDialogItemListener != null) {
                                mDialogItemListener.onItem(choicepos);
                            }
                        }
                    });
                    viewHolder = new ViewHolder();
                    viewHolder.mName = (TextView) convertView
                            .findViewById(R.id.message_name);
                    viewHolder.mSelect = (ImageView) convertView
                            .findViewById(R.id.message_select);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                String name = mListItems.get(position);
                viewHolder.mName.setText(name);
                viewHolder.mName.setTag(position);

                // Exactly one row gets the choice icon, or none when the highlight is -1.
                if (position == mHighLightPosition) {
                    viewHolder.mSelect.setImageResource(R.drawable.ic_item_choice);
                } else {
                    viewHolder.mSelect.setImageResource(R.drawable.ic_item_unchoice);
                }
            } catch (IndexOutOfBoundsException e) {
            }

            return convertView;
        }

        class ViewHolder {
            TextView mName;
            ImageView mSelect;
        }

    }

    /**
     * onItem receives the tapped row's position; the three listeners in onCreate ignore it and
     * read the adapter's highlight instead.
     */
    public interface OnClickChoiceItemListener {
        public void onItem(int id);
    }
}
