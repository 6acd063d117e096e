/*
 * Backs a list view with camera file items, tracks edit mode, check marks and one highlighted row,
 * and loads thumbnails in the background. getView shows a placeholder and pushes any item whose
 * bitmap is not in the shared memory cache onto the front of a bounded deque. A single worker
 * thread takes items from the front, decodes the local thumbnail file into the cache and posts
 * UPDATE_ITEM to a Handler, which refreshes the list on the thread that built the adapter.
 * startThumThread must run before the first getView, since the deque is created there. A thumbnail
 * file is kept only while its modification time, formatted to seconds, equals the item's mTime;
 * otherwise it is deleted.
 */
package com.britelix.ucam_ajz.device.gpusbcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import com.britelix.ucam_ajz.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.ImageMemoryCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * GPUSB文件列表适配器
 */
@SuppressLint("ResourceAsColor") 
public class GPUCamFileListAdapter extends BaseAdapter {

	/**
	 * List order is display order; every position passed to getItem, getView and setSelection
	 * indexes this list.
	 */
	private List<GPUCamFileListItem> mFileListItems = new ArrayList<GPUCamFileListItem>();
	private LayoutInflater	mLayoutInflater;
	private Context			mContext;
	
	private boolean			mbEdit;
	private boolean			mbSelectAll;
	
	/**
	 * Position of the highlighted row; -1 means no row is highlighted.
	 */
	private int 			mDefaultSelection = -1;
	
	//请求队列数
	private int 					mRunningCount;
	private final static int 		UPDATE_ITEM = 1;
	/**
	 * Capacity of the deque and the limit for head insertions; -1 turns off queuing in
	 * addToLoadQueue, but startThumThread replaces any value below 2, including -1, with 16.
	 */
	private int 					mMaxDeque = 15;
	private GpCamMediaAdapterThread mAdapterThread = null;
	private MediaAdapterHandler		mHandler = new MediaAdapterHandler(this);
	/**
	 * Shared between the UI thread and the worker and guarded by its own monitor, which also
	 * guards mRunningCount; null until startThumThread.
	 */
	private Deque<GPUCamFileListItem> mDeque;
	
	/**
	 * 构造函数
	 * @param context
	 */
	public GPUCamFileListAdapter(Context context){
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		mbEdit = false;
		mbSelectAll = false;
	}
	
	/**
	 * 添加文件
	 * @param item
	 */
	public void addFile(GPUCamFileListItem item){
		mFileListItems.add(item);
	}
	
	/**
	 * 删除文件
	 * @param item
	 */
	public void delFile(GPUCamFileListItem item){
		// The row leaves the list before the refresh, then the cached bitmap and the local
		// thumbnail file are dropped.
		mFileListItems.remove(item);
		
		notifyDataSetChanged();
		
		if(item != null && !TextUtils.isEmpty(item.getThumPath())){
			ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath());
			new File(item.getThumPath()).delete();
		}
	}
	
	/**
	 * 清空列表
	 */
	public void clear(){
		mFileListItems.clear();
		// setEdit(false) also resets the select-all flag and refreshes the now empty list.
		setEdit(false);
	}
	
	/**
	 * 根据文件时间获取文件在列表的位置
	 * @param time
	 * @return
	 */
	public int getPositionFromTime(String time){
		if(TextUtils.isEmpty(time))
			return -1;
		
		for(int i = 0; i < mFileListItems.size(); i ++){
			// Returns the first item whose mTime equals time exactly, or -1 when none does.
			if(time.equals(mFileListItems.get(i).mTime))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * 设置编辑状态
	 * @param bEdit
	 */
	public void setEdit(boolean bEdit){
		mbEdit = bEdit;
		
		// Leaving edit mode clears every check mark, so the next edit session starts with nothing
		// selected; entering it keeps the current marks.
		if(!mbEdit) {
			for(int i = 0; i < mFileListItems.size(); i ++){
				GPUCamFileListItem item = mFileListItems.get(i);
				item.setCheck(false);
			}
			
			mbSelectAll = false;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * 获取当前编辑状态
	 * @return
	 */
	public boolean isEdit(){
		return mbEdit;
	}
	
	/**
	 * 设置选择所有
	 */
	public void selectAll(){
		// Toggles on the mbSelectAll flag, not on the actual marks: after the user checks every
		// row by hand the flag is still false, so the first call checks all and only a second call
		// clears them.
		if(mbSelectAll){
			for(int i = 0; i < mFileListItems.size(); i ++){
				GPUCamFileListItem item = mFileListItems.get(i);
				item.setCheck(false);
			}
			
			mbSelectAll = false;
			
			notifyDataSetChanged();
		}else {
			for(int i = 0; i < mFileListItems.size(); i ++){
				GPUCamFileListItem item = mFileListItems.get(i);
				item.setCheck(true);
			}
			
			mbSelectAll = true;
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 判断选择项是否为空
	 * @return true:为空
	 */
	public boolean isSelectEmpty(){
		// True when no non-null item is checked, which includes an empty list.
		List<GPUCamFileListItem> listTemp = new ArrayList<GPUCamFileListItem>();
		
		for(int i = 0; i < mFileListItems.size(); i ++){
			GPUCamFileListItem item = mFileListItems.get(i);
			if(item != null && item.isChecked()){
				listTemp.add(item);
			}
		}
		
		return listTemp.isEmpty();
	}
	
	/**
	 * 删除选中项
	 */
	public void delSelect(){
		List<GPUCamFileListItem> listTemp = new ArrayList<GPUCamFileListItem>();
		
		for(int i = 0; i < mFileListItems.size(); i ++){
			GPUCamFileListItem item = mFileListItems.get(i);
			if(item != null){
				// Locked items stay in the list even when checked, and keep their check mark.
				if(!item.isProtected() && item.isChecked()){
					listTemp.add(item);
				}
			}
		}
		
		// Each removal drops the cached bitmap and the thumbnail file and then sleeps 500 ms on
		// the calling thread, so removing 4 items blocks for about 2 s.
		for(int i = 0; i < listTemp.size(); i ++){
			GPUCamFileListItem item = listTemp.get(i);
			ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath());
			new File(item.getThumPath()).delete();
			
			mFileListItems.remove(item);
			
			try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * 切换选中项的锁定状态
	 */
	public void lockSelect(){
		for(int i = 0; i < mFileListItems.size(); i ++){
			GPUCamFileListItem item = mFileListItems.get(i);
			if(item != null){
				if(item.isChecked()){
					// Flips the lock: a checked locked item becomes unlocked and an unlocked one
					// locked, which also swaps MOVI and LOCK in its display name.
					item.mbLock = !item.isProtected();
					
					Integer.parseInt(item.getId());
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * 获取所有文件名称
	 * @return
	 */
	public String getAllFilesName(){
		StringBuffer	buffer = new StringBuffer();
		
		// Joins names with "&" between them and none at the end: names a, b, c give "a&b&c"; an
		// empty list gives "".
		for(int i = 0; i < mFileListItems.size(); i ++){
			if(i == mFileListItems.size() - 1)
				buffer.append(mFileListItems.get(i).mName);
			else 
				buffer.append(mFileListItems.get(i).mName+"&");
		}
		
		return buffer.toString();
	}
	
	/**
	 * 获取所有文件ID
	 * @return
	 */
	public String getAllFilesId(){
		StringBuffer buffer = new StringBuffer();
		
		// Same joining as getAllFilesName, but over mFileIndex values, e.g. 3, 5 give "3&5".
		for(int i = 0; i < mFileListItems.size(); i ++){
			if(i == mFileListItems.size() - 1)
				buffer.append(mFileListItems.get(i).mFileIndex);
			else 
				buffer.append(mFileListItems.get(i).mFileIndex+"&");
		}
		
		return buffer.toString();
	}
	
	/**
	 * 获取指定索引的下一项
	 * @param index
	 * @return
	 */
	public GPUCamFileListItem getNextItem(int index){
		// Looks for the item whose mFileIndex is index + 1, e.g. 7 finds index 8; when none
		// matches it wraps to the first item, and an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		for(int i = 0; i < mFileListItems.size(); i ++){
			GPUCamFileListItem item = mFileListItems.get(i);
			if(item.mFileIndex == index + 1){
				return item;
			}
		}
		
		return mFileListItems.get(0);
	}
	
	/**
	 * 清除缩略图发送标志
	 */
	public void cleanThumSend(){
		// Resets mbThumSend on every item; startThumThread calls this before it empties the queue.
		for(int i = 0; i < mFileListItems.size(); i ++){
			GPUCamFileListItem item = mFileListItems.get(i);
			item.mbThumSend = false;
		}
	}
	
	@Override
	public int getCount() {	return mFileListItems.size(); }

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null, and getView then leaves the row's content unbound.
		if(position >= 0 && position <= mFileListItems.size() - 1)
			return mFileListItems.get(position);
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift when rows are removed.
		return position;
	}
	
	public void setSelection(int id){
		// An out-of-range id is ignored and the previous highlight stays.
		if(id >= 0 && id <= mFileListItems.size() - 1){
			mDefaultSelection = id;
			
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// New rows are inflated once and their child views kept in a ViewHolder tag; recycled rows
		// reuse it.
		if(convertView == null){
			convertView = mLayoutInflater.inflate(R.layout.device_gpcam_file_list_item, parent, false);
			
			holder = new ViewHolder();
			holder.mThum			= (ImageView)convertView.findViewById(R.id.gpcam_item_thumb);
			holder.mIcon			= (ImageView)convertView.findViewById(R.id.gpcam_item_icon);
			holder.mName			= (TextView)convertView.findViewById(R.id.gpcam_item_name);
			holder.mDataTime		= (TextView)convertView.findViewById(R.id.gpcam_item_datetime);
			
			holder.mOptFrame		= convertView.findViewById(R.id.gpcam_item_opt_frame);
			holder.mIconCheck		= (ImageView)convertView.findViewById(R.id.gpcam_item_opt_check);
			
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		GPUCamFileListItem item = (GPUCamFileListItem)getItem(position);
		if(item != null){
			holder.mName.setText(item.getDisplayName());
			holder.mDataTime.setText(item.mShowTime);
			
			// The placeholder goes on first, so a recycled row does not keep the previous item's
			// thumbnail.
			if(item.isVideo()) holder.mThum.setImageResource(R.drawable.ic_novideo);
			else holder.mThum.setImageResource(R.drawable.ic_nopicture);
			
			if(item.isVideo()){
				//普通，锁定，SSLY
				if(item.isSsly()){
					if(item.isProtected()) holder.mIcon.setImageResource(R.drawable.ic_thum_item_videosslylock);
					else holder.mIcon.setImageResource(R.drawable.ic_thum_item_videossly);

				} else {
					if(item.isProtected()) holder.mIcon.setImageResource(R.drawable.ic_thum_item_videolock);
					else holder.mIcon.setImageResource(R.drawable.ic_thum_item_video);
				}
				
				holder.mIcon.setVisibility(View.VISIBLE);
			}else {
				holder.mIcon.setVisibility(View.GONE);
			}
			
			//显示帧缩略图
			Bitmap bitmapThum = null;
			if(!TextUtils.isEmpty(item.getThumPath())){
				File fileThum = new File(item.getThumPath());
				if(fileThum.exists()){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String strModifyTime = sdf.format(new Date(fileThum.lastModified()));
					// A file whose modification time differs from mTime is deleted here, so the
					// item falls through to the load queue.
					if(strModifyTime.equals(item.mTime)){
						bitmapThum = ImageMemoryCache.get().getBitmapFromMemory(item.getThumPath());
					}else {
						fileThum.delete();
					}
				}
			}
			
			// Each bind without a cached bitmap pushes the item to the front, so the rows shown
			// most recently load first.
			if(bitmapThum != null) holder.mThum.setImageBitmap(bitmapThum);
			else addToLoadQueue(item, true);
			
			if(mbEdit){
				holder.mOptFrame.setVisibility(View.VISIBLE);
				if(item.isChecked())
					holder.mIconCheck.setImageResource(R.drawable.ic_check_yes);
				else 
					holder.mIconCheck.setImageResource(R.drawable.ic_check_no);
			}else {
				holder.mOptFrame.setVisibility(View.GONE);
			}
		}
		// Recycled rows need the background cleared explicitly, or an old highlight would stay on
		// another position.
		if(position == mDefaultSelection)
			convertView.setBackgroundColor(Color.parseColor("#801DA9FF"));
		else 
			convertView.setBackground(null);

		return convertView;
	}
	
	static class ViewHolder {
		ImageView				mThum;			//缩略图
		ImageView				mIcon;			//类型图标
		TextView				mName;			//文件名称
		TextView				mDataTime;		//文件时间
		
		View					mOptFrame;		//编辑状态框
		ImageView				mIconCheck; 	//是否选中
	}
	
	/**
	 * 开启缩略图加载线程
	 */
	public void startThumThread(){
		// Resets the send flags and empties the queue. It must run before any getView call,
		// because mDeque is created here and addToLoadQueue locks on it. A running worker keeps
		// waiting on the same queue.
		cleanThumSend();
		
		if(mMaxDeque < 2) mMaxDeque = 16;
		if(mDeque == null) mDeque = new Deque<GPUCamFileListItem>(mMaxDeque);
		synchronized (mDeque) {
			while(mDeque.pollFirst() != null);
			mRunningCount = 0;
		}
		
		// Only one worker is started; later calls reuse it until stopThumThread drops it.
		if(mAdapterThread == null){
			mAdapterThread =  new GpCamMediaAdapterThread();
			mAdapterThread.start();
		}
	}
	
	/**
	 * 停止缩略图加载线程
	 */
	public void stopThumThread(){
		if(mAdapterThread != null) {
			// Sets the exit flag and interrupts the worker, so one waiting on an empty queue ends
			// at once.
			mAdapterThread.stopThread();
			// Dropping the reference lets the next startThumThread start a new worker; a worker
			// busy decoding finishes that item and then sees the exit flag.
			mAdapterThread = null;
		}
	}
	
	//请求队列
	protected void addToLoadQueue(GPUCamFileListItem item, boolean bHead){
		if(mMaxDeque == -1){
			return;
		}
		
		synchronized (mDeque) {
			// Head insertions are capped: with mMaxDeque 15 and 14 counted, adding makes 15, so
			// the last item is dropped and the count returns to 14. Tail insertions only add to
			// the count.
			if(bHead){
				mDeque.addFirst(item);
				mRunningCount ++;
				if(mRunningCount >= mMaxDeque) {
					mDeque.pollLast();
					mRunningCount --;
				}
			}else {
				mDeque.addLast(item);
				mRunningCount ++;
			}
			
			// Wakes the worker if it is waiting on an empty queue.
			mDeque.notify();
		}
	}
	
	/**
	 * 队列回调(线程)
	 */
	public static class MediaAdapterHandler extends Handler{
		/**
		 * Holds the adapter to refresh; messages are handled on the Looper of the thread that
		 * created the handler.
		 */
		protected BaseAdapter mAdapterBase;
		MediaAdapterHandler(BaseAdapter adapterBase){
			mAdapterBase = adapterBase;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == UPDATE_ITEM){
				mAdapterBase.notifyDataSetChanged();
			}
		}
	}
	
	private final class GpCamMediaAdapterThread extends Thread {
		private volatile boolean mbExit = false;
		private volatile boolean mbRunning = false;
		
		public GpCamMediaAdapterThread(){
			super("GpCamMediaAdapterThread");
		}
		
		@Override
		public void run() {
			mbRunning = true;
			
			// Background priority keeps decoding from competing with the UI thread.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			
			// An interrupt from stopThread while waiting leaves the loop through the catch.
			try {

				while(mbExit == false){//如果没有退出
					GPUCamFileListItem item;
					synchronized (mDeque) {
						// Rechecks after every wake, so a spurious wakeup waits again, and an exit
						// request breaks out with item null.
						while(true) {
							item = mDeque.pollFirst();
							if(item != null || mbExit)
								break;
							mDeque.wait();
						}
					}

					// Decoding runs outside the lock, so the UI thread can enqueue meanwhile; the
					// list refreshes only when a new bitmap entered the cache.
					boolean isUpdateItem = doWithDequeItem(item);
					if(isUpdateItem) {
						mHandler.sendEmptyMessage(UPDATE_ITEM);
					}
					
					synchronized (mDeque) {
						// mRunningCount covers queued and in-progress items, so it drops only
						// after the item is done, null items included.
						mRunningCount --;
					}
				}
			} catch(InterruptedException e) {
			}
			
			mbRunning = false;
		}
		
		public void stopThread(){
			mbExit = true;
			interrupt();
		}
		
		public boolean isRunning() {
			return mbRunning;
		}
	}
	
	//对队列数据处理
	private boolean doWithDequeItem(GPUCamFileListItem item){
		// Returns true only when a new bitmap was put into the memory cache; every other path
		// returns false.
		if(item == null)
			return false;
		
		if(TextUtils.isEmpty(item.getThumPath()))
			return false;

		File fileThum = new File(item.getThumPath());
		// A stale or missing file leaves mbThumSend false, so the item reads as having no
		// thumbnail request outstanding.
		if(fileThum.exists()){//检查缩略图修改时间是否与文件时间一致
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strModifyTime = sdf.format(new Date(fileThum.lastModified()));
			if(strModifyTime.equals(item.mTime)){
				
			}else {
				fileThum.delete();
				
				//强制再发送一次
				item.mbThumSend = false;
				return false;
			}
		}else {
			item.mbThumSend = false;
			return false;
		}
		
		// The target is 320 dp in pixels: density 2.0 gives 640 by 640.
		int nThumWidth = (int)(320 * mContext.getResources().getDisplayMetrics().density);
		int nThumHeight = (int)(320 * mContext.getResources().getDisplayMetrics().density);
		Bitmap bitmapThum = createPictureThumbnail(item.getThumPath(), nThumWidth, nThumHeight);
		if(bitmapThum != null){
			ImageMemoryCache.get().addBitmapToMemory(item.getThumPath(), bitmapThum);
			return true;
		}else {
			// A file that cannot be decoded is deleted, so the next bind does not retry it.
			if(fileThum.exists())
				fileThum.delete();
		}
		
		return false;
	}
	
	//生成缩略图
	public Bitmap createPictureThumbnail(String filepath, int width, int height){
		File file = new File(filepath);
		if(!file.exists())
			return null;
		
	    // The first decode reads only the image size; the sample size comes from the longer side,
	    // e.g. 1920 by 1080 with width 640 gives 3, which BitmapFactory rounds down to a power of
	    // two, 2. Images smaller than the target give 0, treated as 1.
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filepath, options);
	    options.inJustDecodeBounds = false;
	    
	    int outWidth = options.outWidth;
	    int outHeight = options.outHeight;
	    if(outWidth > outHeight)
	    	 options.inSampleSize = options.outWidth / width;
	    else 
	    	options.inSampleSize = options.outHeight / height;
	    
        Bitmap backDrawBitmap = BitmapFactory.decodeFile(filepath, options);
        // Corners are rounded with a radius of 20 pixels.
        backDrawBitmap = BitmapUtils.getRoundedCornerBitmap(backDrawBitmap, 20);
        
        return backDrawBitmap;
	}
}
