/*
 * Shows a single-choice list for one camera setting, picked by the integer "datatype" extra of the
 * launching intent, marks the stored choice, and on a tap sends the new choice to the device
 * through the GPStreamAgent singleton before saving it in GPUCamPreference. onCreate fills the
 * inner ChoiceListAdapter from a string-array resource first and only then sets the highlight, so
 * the adapter's range clamp sees the filled list. A row click moves the adapter's highlight and
 * then calls the OnClickChoiceItemListener installed for that datatype, which reads the position
 * back from the adapter. A missing intent or an unknown datatype finishes the activity, and the
 * font scale is capped at 1.0.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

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

import com.tortenia.gpstreamlib.GPStreamAgent;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

import java.util.ArrayList;
import java.util.List;

public class GPUCamSettingsChoiceActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "Hz-server";

    /**
     * Holds the saved row index of each setting; each handler compares against it so an unchanged
     * choice is neither resent nor saved.
     */
    private GPUCamPreference mPreference;
    private ChoiceListAdapter mChoiceListAdapter;
    private ListView mListView;
    private static boolean DEBUG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this stays
        // first; the custom title layout itself is applied after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpusbcam_setting_choice);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setOnClickListener(this);
        // The menu button is hidden, so only the back button reaches onClick in practice.
        findViewById(R.id.app_menu).setVisibility(View.GONE);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this,getResources().getColor(R.color.app_style_bg));

        mPreference = new GPUCamPreference(this);

        mListView = (ListView) findViewById(R.id.message_list);
        mChoiceListAdapter = new ChoiceListAdapter(this);
        mListView.setAdapter(mChoiceListAdapter);

        TextView appTitle = (TextView)findViewById(R.id.app_title);
        Intent mIntent = getIntent();
        if(mIntent != null) {
            // A missing extra gives 0, which falls to the default branch and closes the screen; 1
            // to 5 each pick a resource array, a title and a handler.
            int type = mIntent.getIntExtra("datatype",0);

            switch(type) {
                case 1: {
                    // setArray appends, so it must run before setHighLightPosition: with an empty
                    // list the clamp would turn any stored value into -1.
                    mChoiceListAdapter.setArray(getResources().getStringArray(R.array.recoder_time_level));
                    // The stored level is a row index; an out-of-range value is clamped, so a
                    // stored 7 with four rows shows row 3 as chosen.
                    mChoiceListAdapter.setHighLightPosition(mPreference.getRecordTimeLevel());
                    appTitle.setText(R.string.settings_record_title);
                    mChoiceListAdapter.setClickDialogItemListener(new OnClickChoiceItemListener() {
                        @Override
                        public void onItem(int position) {

                            // The adapter has already moved the highlight before this callback
                            // runs, so on this early return the new row stays marked while nothing
                            // is sent or saved.
                            if(!GPStreamAgent.getInstance().isOK()){
                                Toast.makeText(GPUCamSettingsChoiceActivity.this,R.string.ucam_device_notconnect,Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The tapped index is replaced by the adapter's clamped highlight,
                            // which equals the tap for any row in the list.
                            position = mChoiceListAdapter.getHighLightPosition();
                            if(mPreference.getRecordTimeLevel() != position) {
                                // Record time goes to the device one-based: the first row (0) is
                                // sent as 1, and the third row (2) as 3. The preference keeps the row.
                                GPStreamAgent.getInstance().naSendSetRecTime(position+1);
                                mPreference.setRecordTimeLevel(position);
                            }
                        }
                    });
                }
                break;
                case 2: {
                    mChoiceListAdapter.setArray(getResources().getStringArray(R.array.image_rotate_op));
                    mChoiceListAdapter.setHighLightPosition(mPreference.getImageStatus());
                    appTitle.setText(R.string.settings_rotate_title);
                    mChoiceListAdapter.setClickDialogItemListener(new OnClickChoiceItemListener() {
                        @Override
                        public void onItem(int position) {

                            if(!GPStreamAgent.getInstance().isOK()){
                                Toast.makeText(GPUCamSettingsChoiceActivity.this,R.string.ucam_device_notconnect,Toast.LENGTH_SHORT).show();
                                return;
                            }

                            position = mChoiceListAdapter.getHighLightPosition();
                            if((position >= 0 || position <= 1) && position != mPreference.getImageStatus()) {
                                // Unlike record time, rotation is sent with the zero-based row
                                // index as is, and the same index is saved.
                                GPStreamAgent.getInstance().naSendRoateImage(position);
                                mPreference.setImageStatus(position);
                            }
                        }
                    });
                }
                break;
                case 3: {
                    mChoiceListAdapter.setArray(getResources().getStringArray(R.array.gsensor_level));
                    mChoiceListAdapter.setHighLightPosition(mPreference.getSensorLevle());
                    appTitle.setText(R.string.settings_collision_title);
                    mChoiceListAdapter.setClickDialogItemListener(new OnClickChoiceItemListener() {
                        @Override
                        public void onItem(int position) {

                            if(!GPStreamAgent.getInstance().isOK()){
                                Toast.makeText(GPUCamSettingsChoiceActivity.this,R.string.ucam_device_notconnect,Toast.LENGTH_SHORT).show();
                                return;
                            }

                            position = mChoiceListAdapter.getHighLightPosition();
                            if(mPreference.getSensorLevle() != position) {
                                // The sensor level goes to the device as the zero-based row index,
                                // the same value kept in the preference.
                                GPStreamAgent.getInstance().naSendSetGsensor(position);
                                mPreference.setSensorLevle(position);
                            }
                        }
                    });
                }
                break;
                case 4: {
                    mChoiceListAdapter.setArray(getResources().getStringArray(R.array.ssly_level));
                    mChoiceListAdapter.setHighLightPosition(mPreference.getSslyQyzlLevel());
                    appTitle.setText(R.string.settings_sslyfps_title);
                    mChoiceListAdapter.setClickDialogItemListener(new OnClickChoiceItemListener() {
                        @Override
                        public void onItem(int position) {

                            if(!GPStreamAgent.getInstance().isOK()){
                                Toast.makeText(GPUCamSettingsChoiceActivity.this,R.string.ucam_device_notconnect,Toast.LENGTH_SHORT).show();
                                return;
                            }

                            position = mChoiceListAdapter.getHighLightPosition();
                            if(mPreference.getSslyQyzlLevel() != position) {
                                // Sent and saved as the zero-based row index, as with the sensor
                                // level.
                                GPStreamAgent.getInstance().naSendSetSslyFps(position);
                                mPreference.setSslyQyzlLevel(position);
                            }
                        }
                    });
                }
                break;
                case 5: {
                    mChoiceListAdapter.setArray(getResources().getStringArray(R.array.ssly_gjsj_list));
                    mChoiceListAdapter.setHighLightPosition(mPreference.getSslyGjsj());
                    appTitle.setText(R.string.settings_sslygjsj_title);
                    mChoiceListAdapter.setClickDialogItemListener(new OnClickChoiceItemListener() {
                        @Override
                        public void onItem(int position) {
                            if(!GPStreamAgent.getInstance().isOK()){
                                Toast.makeText(GPUCamSettingsChoiceActivity.this,R.string.ucam_device_notconnect,Toast.LENGTH_SHORT).show();
                                return;
                            }
                            position = mChoiceListAdapter.getHighLightPosition();
                            if(mPreference.getSslyGjsj() != position) {
                                // Sent and saved as the zero-based row index, as with the sensor
                                // level.
                                GPStreamAgent.getInstance().naSendSetSslyGjsj(position);
                                mPreference.setSslyGjsj(position);
                            }
                        }
                    });
                }
                break;
                default :
                    // Any datatype outside 1 to 5 leaves the list empty, so the screen is closed
                    // instead of showing nothing.
                    finish();
                    break;
            }
        }else {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Keep the font scale from growing beyond 1.0 on older platforms
    @Override public Resources getResources() {
        // This runs on every getResources call, including those in onCreate, and changes the
        // returned Resources' configuration in place; on API 25, a scale of 1.3 becomes 1.0 while
        // 0.85 is left as it is.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && config.fontScale > 1.0f){
            config.fontScale = 1.0f;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Above API 25 the base context is replaced by one whose configuration has fontScale 1.0,
        // so both larger and smaller user scales are reset, unlike the getResources path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration newConfig = newBase.getResources().getConfiguration();
            newConfig.fontScale = 1.0f;
            super.attachBaseContext(newBase.createConfigurationContext(newConfig));
        }else{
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
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.app_back:
                // The back button behaves like the system back key, ending this screen.
                onBackPressed();
                break;
        }
    }


    /**
     * Keeps the row labels, one highlighted row index and a single tap listener; getView draws the
     * check mark from the highlight and routes row taps to the listener.
     */
    public class ChoiceListAdapter extends BaseAdapter {
        /**
         * Only ever appended to; onCreate fills it once, so a second setArray call would repeat
         * the rows.
         */
        private List<String> mListItems = new ArrayList<String>();
        /**
         * Row drawn with the chosen icon; starts at 0 until onCreate sets the stored value.
         */
        private int mHighLightPosition = 0;
        private OnClickChoiceItemListener mDialogItemListener = null;

        private Context mContext = null;
        private LayoutInflater mLayoutInflater;

        public ChoiceListAdapter(Context context) {
            this.mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);

        }


        public void addString(String string) {
            mListItems.add(string);
            notifyDataSetChanged();
        }

        public void setArray(String [] item) {
            final int count = item.length;
            for(int i=0;i<count;i++) {
                mListItems.add(item[i]);
            }
            notifyDataSetChanged();
        }

        /**
         * Clamps into the list: negative becomes 0 and past the end becomes the last row, so with
         * three rows a 5 becomes 2; on an empty list the result is -1 and no row is drawn as
         * chosen.
         */
        public void setHighLightPosition(int position) {
            this.mHighLightPosition = position;
            if(mHighLightPosition < 0) mHighLightPosition = 0;
            if(mHighLightPosition >= mListItems.size())
                mHighLightPosition = mListItems.size() - 1;
            notifyDataSetChanged();
        }

        public int getHighLightPosition() {
            return mHighLightPosition;
        }

        public void setClickDialogItemListener(OnClickChoiceItemListener clickItemListener) {
            this.mDialogItemListener = clickItemListener;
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
            // The row position doubles as its id, since rows are only identified by place in the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {

                ViewHolder holder;
                // The click listener is attached only when a row view is first inflated; recycled
                // views keep it and find their current row through the name view's tag, which is
                // reset on every bind.
                if(convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.activity_gpusbcam_setting_choice_item,parent,false);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHolder viewHolder = (ViewHolder) v.getTag();
                            // The tag holds the boxed position set during binding, so a reused
                            // view reports the row it now shows.
                            int index = (int)viewHolder.mName.getTag();
                            // The highlight is updated before the listener runs, because each
                            // handler reads the chosen row back from getHighLightPosition.
                            setHighLightPosition(index);

                            if(mDialogItemListener != null) {
                                mDialogItemListener.onItem(index);
                            }
                        }
                    });
                    holder = new ViewHolder();
                    holder.mName = (TextView)convertView.findViewById(R.id.message_name);
                    holder.mSelect = (ImageView) convertView.findViewById(R.id.message_select);
                    convertView.setTag(holder);
                }else {
                    holder = (ViewHolder) convertView.getTag();
                }

                String name = mListItems.get(position);
                holder.mName.setText(name);
                holder.mName.setTag(position);
                // Both branches set the icon because views are reused; a recycled view would
                // otherwise keep the previous row's check mark.
                if(mHighLightPosition == position) {
                    holder.mSelect.setImageResource(R.drawable.ic_item_choice);
                }else {
                    holder.mSelect.setImageResource(R.drawable.ic_item_unchoice);
                }

            }catch(IndexOutOfBoundsException exception){
                // position outside the current list; return the view as is
            }

            return convertView;
        }

        /**
         * Stored as the row view's tag so binding and clicks reach the child views without another
         * findViewById.
         */
        class ViewHolder {
            TextView mName;
            ImageView mSelect;
        }
    }

    /**
     * Called with the tapped row index after the adapter has moved its highlight to that row.
     */
    public interface OnClickChoiceItemListener {
        void onItem(int index);
    }

}
