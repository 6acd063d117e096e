/*
 * Backs a list of files on a camera device. It holds UCamFileListItem rows, binds them to row
 * views, and tracks one highlighted row plus per-item selection flags in a multi-select mode. Lock
 * and delete actions send a file command to UCamDevice, then update the local list and name to
 * match. Thumbnails come from ImageMemoryCache; a cache miss in getView queues the item for a
 * background worker, which decodes the thumbnail file or asks the device for it. The worker then
 * posts a handler message that refreshes the list, and startThumThread and stopThumThread bound
 * its life.
 */
package com.britelix.ucam_ajz.device.carcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.ucam_ajz.R;
import com.britelix.utils.Deque;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.view.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UCamFileListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    
    /**
     * Rows in display order; getView, the click listeners and the highlight all use positions into
     * this list.
     */
    private List<UCamFileListItem> mUCamFileListItems = new ArrayList<UCamFileListItem>();
    /**
     * When true, taps toggle per-item selection flags and the bulk actions work on the selected
     * items; when false they work on the highlighted row.
     */
    private boolean mbMultSelect = false;
    /**
     * Set only by setSelectAll; setMultSelect clears the items' flags but leaves this value as it
     * was.
     */
    private boolean mbSelectAll = false;
    /**
     * Index of the highlighted row, or -1 once setHighLightPosition clamps against an empty list;
     * the single-row actions check for -1 before indexing.
     */
    private int mHighLightPosition = 0;
    /**
     * Device file mode sent with every command and built into thumbnail paths; the two video modes
     * also get the lock icon in getView.
     */
    private int mFileMode;
    
    /**
     * Takes the four characters just before the first dot, the same rule as
     * UCamFileListItem.getId: a name ending in 0042.MP4 gives 0042. A name with no dot, or a first
     * dot before index 4, makes substring throw.
     */
    public static String getIdByName(String name){
        if(name != null){
            return name.substring(name.indexOf(".")-4, name.indexOf("."));
        }
        return null;
    }
    
    public UCamFileListAdapter(Context context, int filemode){
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mFileMode = filemode;
    }
    
    /**
     * Empties the list and resets highlight and multi-select mode; mbSelectAll keeps its value.
     */
    public void cleanFiles(){
        mUCamFileListItems.clear();
        mHighLightPosition = 0;
        mbMultSelect = false;
        
        updateView();
    }

    /**
     * Keeps the items and their selection flags, and only moves the highlight back to the first
     * row and leaves multi-select mode.
     */
    public void cleanStatus(){
        mHighLightPosition = 0;
        mbMultSelect = false;

        updateView();
    }
    
    /**
     * Appends without refreshing, so callers can add a batch and call updateView once.
     */
    public void addFile(UCamFileListItem item){
        mUCamFileListItems.add(item);
    }
    
    public boolean isEmpty(){
        return (mUCamFileListItems.size() == 0);
    }
    
    public void updateView(){
        notifyDataSetChanged();
    }
    
    /**
     * Applies one flag to every item and remembers it for isSelectAll.
     */
    public void setSelectAll(boolean isal){
        mbSelectAll = isal;
        for(int i = 0 ; i < mUCamFileListItems.size(); i++){
            UCamFileListItem item = mUCamFileListItems.get(i);
            item.setSelect(isal);
        }
        
        updateView();
    }
    
    /**
     * Entering or leaving multi-select always starts with no item selected.
     */
    public void setMultSelect(boolean isMult){
        mbMultSelect = isMult;
        for(int i = 0 ; i < mUCamFileListItems.size(); i++){
            UCamFileListItem item = mUCamFileListItems.get(i);
            item.setSelect(false);
        }
        
        updateView();
    }
    
    public boolean isSelectAll(){
        return mbSelectAll;
    }

    /**
     * Toggles the lock of the row at pos. After the command, the LOCK and MOVI prefixes are
     * swapped in the local name, and because isProtected reads that prefix the row's icon flips on
     * the next draw. The id is parsed from the name, so a non-numeric id throws
     * NumberFormatException.
     */
    public void protectedFile(int pos){
        UCamFileListItem item = mUCamFileListItems.get(pos);
        if(item != null){
            boolean isProt  = item.isProtected();
            int id          = Integer.parseInt(item.getId());
            // 21 locks the file, 22 unlocks it
            int cmd         = isProt? 22 : 21;

            UCamDevice.get().sendFileCmd(mFileMode, cmd, id, null, false);

            if(isProt){
                item.setName(item.getName().replace("LOCK", "MOVI"));
            }else{
                item.setName(item.getName().replace("MOVI", "LOCK"));
            }
            
            updateView();
        }
    }

    /**
     * In multi-select mode this acts only when exactly one item is selected, then clears that
     * item's flag; with none or several selected nothing is sent. Otherwise it toggles the
     * highlighted row, if there is one.
     */
    public void protectedSelectFile(){
        if(mbMultSelect){
            List<UCamFileListItem> protectList = new ArrayList<UCamFileListItem>();
            for(int i = 0; i < mUCamFileListItems.size(); i++){
                UCamFileListItem item = mUCamFileListItems.get(i);
                if(item != null && item.isSelect()){
                    protectList.add(item);
                }
            }

            if(protectList.size() == 1){
                UCamFileListItem item = protectList.get(0);
                if(item != null){
                    boolean isProt  = item.isProtected();
                    int id          = Integer.parseInt(item.getId());
                    int cmd         = isProt? 22 : 21;

                    UCamDevice.get().sendFileCmd(mFileMode, cmd, id, null, false);

                    if(isProt){
                        item.setName(item.getName().replace("LOCK", "MOVI"));
                    }else{
                        item.setName(item.getName().replace("MOVI", "LOCK"));
                    }
                    
                    // The list stays in multi-select mode, now with nothing selected.
                    item.setSelect(false);
                    
                    updateView();
                }
            }
        }else{
            // -1 means the list was empty when the highlight was last clamped.
            if(mHighLightPosition != -1 && mUCamFileListItems.size() != 0){
                UCamFileListItem item = mUCamFileListItems.get(mHighLightPosition);
                if(item != null){
                    boolean isProt  = item.isProtected();
                    int id          = Integer.parseInt(item.getId());
                    int cmd         = isProt? 22 : 21;

                    UCamDevice.get().sendFileCmd(mFileMode, cmd, id, null, false);

                    if(isProt){
                        item.setName(item.getName().replace("LOCK", "MOVI"));
                    }else{
                        item.setName(item.getName().replace("MOVI", "LOCK"));
                    }
                    
                    updateView();
                }
            }
        }
    }

    /**
     * Locked rows are left alone. The command is sent first, then the cached bitmap under the
     * thumbnail path is evicted and the item is removed; the highlight is not moved here.
     */
    public void deleteFile(int pos){
        UCamFileListItem item = mUCamFileListItems.get(pos);
        if(item.isProtected()) return;

        int id      = Integer.parseInt(item.getId());
        
        UCamDevice.get().sendFileCmd(mFileMode, 20, id, null, false);
        
        ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath(mContext, mFileMode));
        
        mUCamFileListItems.remove(item);
        
        updateView();
    }
    
    /**
     * Multi-select mode deletes every selected unlocked item and then leaves multi-select;
     * otherwise the highlighted row is deleted unless it is locked.
     */
    public void deleteSelectFile(){
        if(mbMultSelect){
            if(mUCamFileListItems.size() != 0){
                
                // Items are gathered first and removed in a second loop, so removals do not shift
                // the indices the first loop is still walking.
                List<UCamFileListItem> deleteList = new ArrayList<UCamFileListItem>();
                for(int i = 0; i < mUCamFileListItems.size(); i++){
                    UCamFileListItem item = mUCamFileListItems.get(i);
                    if(item != null && !item.isProtected() && item.isSelect()){
                        deleteList.add(item);
                    }
                }

                for(int i = 0; i < deleteList.size(); i++){
                    UCamFileListItem item = deleteList.get(i);
                    int id      = Integer.parseInt(item.getId());
                    
                    UCamDevice.get().sendFileCmd(mFileMode, 20, id, null, false);
                    
                    ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath(mContext, mFileMode));
                    
                    mUCamFileListItems.remove(item);
                }
                
                updateView();
            }
            
            // Runs even when the list was empty, so the mode is always left.
            setMultSelect(false);
        }else{
            if(mHighLightPosition != -1 && mUCamFileListItems.size() != 0){
                UCamFileListItem item = mUCamFileListItems.get(mHighLightPosition);
                if(item.isProtected()) return;
                int id          = Integer.parseInt(item.getId());
                
                UCamDevice.get().sendFileCmd(mFileMode, 20, id, null, false);
                
                ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath(mContext, mFileMode));
                mUCamFileListItems.remove(item);
                
                updateView();
                // Moves the highlight to the previous row: deleting row 0 clamps back to 0, and
                // emptying the list sets -1.
                setHighLightPosition(mHighLightPosition - 1);
            }
        }
    }
    
    @Override
    public int getCount() {
        return mUCamFileListItems.size();
    }

    @Override
    public Object getItem(int position) {
        if(position < 0 || position >= mUCamFileListItems.size()) return null;
        
        return mUCamFileListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift when items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // IndexOutOfBoundsException is swallowed, so a position past the end of the list returns
        // the row view without its data bound.
        try {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as tag, so the child views are looked
            // up only once per inflated row.
            if(convertView == null){
                convertView = mLayoutInflater.inflate(R.layout.device_usbcam_filelist_item, parent, false);
                
                holder = new ViewHolder();
                
                holder.mThumbImage = (RoundImageView)convertView.findViewById(R.id.usbcam_item_thumb);
                holder.mThumbImage.setRoundMode(2);
                holder.mThumbImage.setRound(10);
                holder.mStatusImage = (ImageView)convertView.findViewById(R.id.usbcam_item_icon);
                holder.mFileName = (TextView)convertView.findViewById(R.id.usbcam_item_name);
                holder.mFileData = (TextView)convertView.findViewById(R.id.usbcam_item_datetime);
                
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            UCamFileListItem item = mUCamFileListItems.get(position);

            // The video modes get the video placeholder and the lock icon, the picture modes the
            // picture placeholder. The placeholder is always set first so a recycled row never
            // shows the previous item's thumbnail.
            if (mFileMode != UCamDevice.FILE_MODE_FRONT_VIDEO && mFileMode != UCamDevice.FILE_MODE_REAR_VIDEO){
                holder.mThumbImage.setImageResource(R.drawable.ic_nopicture);
            } else{
                holder.mThumbImage.setImageResource(R.drawable.ic_novideo);
            }

            // On a cache miss the item goes to the head of the load queue, so the rows drawn most
            // recently are decoded first; the worker's refresh then redraws them from the cache.
            if (UCamDevice.get().isSupportThumb()){
                Bitmap bm = ImageMemoryCache.get().getBitmapFromMemory(item.getThumPath(mContext, mFileMode));
                if (bm != null){
                    holder.mThumbImage.setImageBitmap(bm);
                } else{
                    addToLoadQueue(item, true);
                }
            }

            holder.mFileName.setText(item.getFileName());
            // The click listeners read this position to know which item was pressed.
            holder.mFileName.setTag(position);
            holder.mFileData.setText(item.getDataTime());
            
            // 文件加锁状态显示
            if (mFileMode != UCamDevice.FILE_MODE_FRONT_VIDEO && mFileMode != UCamDevice.FILE_MODE_REAR_VIDEO){
                holder.mStatusImage.setVisibility(View.GONE);
            } else{
                if(item.isProtected()){
                    holder.mStatusImage.setImageResource(R.drawable.ic_thum_item_videolock);
                } else{
                    // Clearing the image matters because a recycled row may still show the lock
                    // icon of another item.
                    holder.mStatusImage.setImageBitmap(null);
                }

                holder.mStatusImage.setVisibility(View.VISIBLE);
            }
            
            // The row's selected state marks the highlighted position.
            if (position == mHighLightPosition){
                convertView.setSelected(true);
            } else{
                convertView.setSelected(false);
            }
        } catch (IndexOutOfBoundsException e) {
        }

        return convertView;
    }
    
    /**
     * Clamps into the list: with three items, 5 becomes 2 and -1 becomes 0; on an empty list the
     * result is -1.
     */
    public void setHighLightPosition(int pos){
        mHighLightPosition = pos;
        if(mHighLightPosition < 0){
            mHighLightPosition = 0;
        }
        if(mHighLightPosition >= mUCamFileListItems.size()){
            mHighLightPosition = mUCamFileListItems.size() - 1;
        }
        
        updateView();
    }
    
    /**
     * Expects v to be a row whose tag is the ViewHolder from getView; the position comes from the
     * name view's tag.
     */
    View.OnClickListener mItemClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            int pos = (Integer) holder.mFileName.getTag();
            
            if(mbMultSelect){
                selectItem(pos);
            }else{
                setHighLightPosition(pos);
            }
        }
    };
    
    /**
     * setMultSelect(true) clears all flags first, so the pressed item ends up the only one
     * selected. Returning true consumes the event, so no click follows to toggle it back.
     */
    View.OnLongClickListener mItemLongClick = new View.OnLongClickListener() {
        
        @Override
        public boolean onLongClick(View v) {
            setMultSelect(true);
            
            ViewHolder holder = (ViewHolder) v.getTag();
            int pos = (Integer) holder.mFileName.getTag();
            
            selectItem(pos);
            
            return true;
        }
    };
    
    /**
     * Besides toggling the flag, this moves the highlight to the pressed row.
     */
    public void selectItem(int pos){
        UCamFileListItem item = mUCamFileListItems.get(pos);
        item.setSelect(!item.isSelect());
        setHighLightPosition(pos);
    }
    
    /**
     * Joins the file names with & and no trailing separator; an empty list gives an empty string.
     */
    private String getAllFilesName(){
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < mUCamFileListItems.size(); i++){
            if(i == mUCamFileListItems.size() - 1){
                buf.append(mUCamFileListItems.get(i).getFileName());
            }else{
                buf.append(mUCamFileListItems.get(i).getFileName() + "&");
            }
        }
        
        return buf.toString();
    }
    
    /**
     * Same join for ids: ids 0001 and 0002 give 0001&0002.
     */
    private String getAllFilesId(){
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < mUCamFileListItems.size(); i++){
            if(i == mUCamFileListItems.size() - 1){
                buf.append(mUCamFileListItems.get(i).getId());
            }else{
                buf.append(mUCamFileListItems.get(i).getId() + "&");
            }
        }
        
        return buf.toString();
    }

    /**
     * Child views of one row, stored as the row's tag.
     */
    static class ViewHolder{
        RoundImageView mThumbImage;
        ImageView mStatusImage;
        TextView mFileName;
        TextView mFileData;
    }
    
    /**
     * Pending thumbnail items; its own monitor guards it and mRunningCount, and the worker waits
     * on it.
     */
    private Deque<UCamFileListItem> mDeque;
    /**
     * Items queued or being processed: raised on each add, lowered when the worker finishes one or
     * when a head insert drops the tail.
     */
    private int mRunningCount;
    private static final int UPDATE_ITEM = 1;
    /**
     * Cap on mRunningCount for head inserts; addToLoadQueue returns early when it is -1.
     */
    private int mMaxDeque = 15;
    private MediaAdapterThread mAdapterThread = null;
    /**
     * Created with the adapter, so its messages run on the looper of the thread that constructs
     * the adapter.
     */
    private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);

    /**
     * Static class holding the adapter it refreshes; each UPDATE_ITEM message becomes one
     * notifyDataSetChanged.
     */
    public static class MediaAdapterHandler extends Handler{
        protected BaseAdapter mAdapterBase;

        MediaAdapterHandler(BaseAdapter adapterBase){
            mAdapterBase = adapterBase;
        }

        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
            case UPDATE_ITEM:
                mAdapterBase.notifyDataSetChanged();
                break;
            }
        }
    }

    private final class MediaAdapterThread extends Thread{
        private volatile boolean mbExit = false;

        public MediaAdapterThread() {
            super("MediaAdapterThread");
        }

        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try{
                UCamFileListItem item;
                while(true){
        	        
                    if (mbExit){
                        return;
                    }

                    // Waits until an item arrives or exit is requested; the notify in
                    // addToLoadQueue wakes it.
                    synchronized (mDeque){
                        for (item = mDeque.pollFirst(); item == null && !mbExit;
                                item = mDeque.pollFirst()){
                            mDeque.wait();
                        }
                    }

                    // Dropping pending refreshes before each item keeps at most one queued, so a
                    // burst of decodes ends in one redraw rather than one per item.
                    mHandler.removeMessages(UPDATE_ITEM);

                    if (mbExit || item == null){
                        break;
                    }
                    
                    // A decoded thumbnail refreshes at once; a miss schedules a refresh 500 ms
                    // later, which the next item cancels, and rows still without a thumbnail are
                    // queued again by getView.
                    if (doWithDequeItem(item)){
                        mHandler.sendEmptyMessage(UPDATE_ITEM);
                    } else {
                        mHandler.sendEmptyMessageDelayed(UPDATE_ITEM, 500);
                    }

                    // Lowered under the deque lock because addToLoadQueue reads and changes the
                    // count there.
                    synchronized (mDeque){
                        --mRunningCount;
                    }

                }
        	}catch(InterruptedException e){
        	}
        }

        /**
         * Sets the flag and interrupts the thread, so one blocked on the deque ends at once.
         */
        public void stopThread(){
            mbExit = true;
            interrupt();
        }
    }

    /**
     * Must run before addToLoadQueue, which locks on the deque created here. A cap below 2 is
     * raised to 16. Later calls empty the same deque, which a running worker waits on.
     */
    public void startThumThread(){
        if (mMaxDeque < 2) mMaxDeque = 16;
        if (mDeque == null) mDeque = new Deque<UCamFileListItem>(mMaxDeque);
        synchronized (mDeque){
            while (mDeque.pollFirst() != null);
            mRunningCount = 0;
        }

        // Only one worker runs; a second call reuses it.
        if(mAdapterThread == null){
            mAdapterThread = new MediaAdapterThread();
            mAdapterThread.start();
        }
    }

    /**
     * The next startThumThread starts a fresh worker on the same deque.
     */
    public void stopThumThread(){
        if(mAdapterThread != null){
            mAdapterThread.stopThread();
            mAdapterThread = null;
        }
    }

    /**
     * Head inserts keep the queue bounded: with the cap at 15 and 15 counted, the tail item is
     * dropped (count 14) before the count goes back to 15. Tail inserts are not bounded. Each
     * insert wakes one waiting worker.
     */
    protected void addToLoadQueue(UCamFileListItem item, boolean bHead){
        if(mMaxDeque == -1) return;
        
        synchronized(mDeque){
            if (bHead){
                mDeque.addFirst(item);
                if(mRunningCount >= mMaxDeque){
                    mDeque.pollLast();
                    --mRunningCount;
                }
            } else{
                mDeque.addLast(item);
            }

            mDeque.notify();
            ++mRunningCount;
        }
    }

    /**
     * Runs on the worker thread and returns true only when a bitmap was decoded and cached under
     * the item's thumbnail path.
     */
    private boolean doWithDequeItem(UCamFileListItem item){
        if(item == null) return false;

        boolean backState = false;

        if (TextUtils.isEmpty(item.getThumPath(mContext, mFileMode))) return backState;

        // The target is 320 by 180 density-independent pixels; at density 2 that is 640 by 360.
        float density = mContext.getResources().getDisplayMetrics().density;

        Bitmap bitmap = createPictureThumbnail(
                item.getThumPath(mContext, mFileMode), (int) (320 * density), (int) (180 * density));
        // When no bitmap could be made, the device is asked only while it is neither recording nor
        // playing, and the delayed refresh later redraws the row.
        if (bitmap != null){
            ImageMemoryCache.get().addBitmapToMemory(item.getThumPath(mContext, mFileMode), bitmap);
            backState = true;
        } else if (!UCamDevice.get().isRecord() && !UCamDevice.get().isPlay()){
            // ask the device for the missing thumbnail
            UCamDevice.get().sendFileThumbCmd(
                    mFileMode, 57, Integer.parseInt(item.getId()));
        }

        return backState;
    }

    /**
     * Reads the size first with inJustDecodeBounds, then decodes once, subsampled by the longer
     * side: a 1920 by 1080 file with width 640 gives a sample size of 3. RGB_565 stores two bytes
     * per pixel. Returns null when the file is missing.
     */
    public Bitmap createPictureThumbnail(String path, int width, int height){
        if (!(new File(path).exists())) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;

        if (options.outWidth > options.outHeight){
            options.inSampleSize = options.outWidth / width;
        } else{
            options.inSampleSize = options.outHeight / height;
        }

        return BitmapFactory.decodeFile(path, options);
    }

}
