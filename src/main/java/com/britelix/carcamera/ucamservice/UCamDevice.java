/*
 * Wraps a native car-camera library for Java callers and turns its callbacks into listener calls.
 * One shared instance from get() forwards commands, state queries, rendering and log setup to
 * private native methods. The private static on...Native methods have no Java callers here and fan
 * native events out to the registered status, file, media and download listeners. All listener
 * lists, the audio queue and the accumulated file list are static, so every caller shares them.
 * File listings build up across callbacks until sendFileCmd is called with isclean set, which
 * resets the list and its id range.
 */
package com.britelix.carcamera.ucamservice;

import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class UCamDevice {
	/**
	 * Gates only the verbose logging; the "init failed" message in the constructor is logged
	 * whatever this is set to.
	 */
	private static boolean DEBUG = false;
	private static final String SICA_LICENSE = "028CA7224FBD68782D4106D796C396054191EA56CD7CD61A74";
    static final String TAG = "Hz-server";
	
    public static final int SD_STATE_NULL = 0;
    public static final int SD_STATE_NORMAL = 1;
    public static final int SD_STATE_FULL = 2;
    public static final int SD_STATE_ERROR = 3;
    
    public static final int TCP_USER_SETTINGS = 70020;
    public static final int TCP_USER_SENDFILE = 70021;
    public static final int TCP_USER_VIEWSTATUS = 70022;
    public static final int TCP_USER_GETFILE = 70023;
    public static final int TCP_USER_DOWNMEDIA = 70024;
    public static final int TCP_USER_SENDMEDIA = 70025;
    public static final int TCP_USER_VIDEMODE = 70026;
    public static final int TCP_USER_ASKDOWNFILE = 70027;
    public static final int TCP_USER_ANSDOWNFILE = 70028;
    public static final int TCP_USER_ASKDELFILE = 70029;
    public static final int TCP_USER_ANSDELFILE = 70030;
    
    public static final int FILE_MODE_FRONT_VIDEO = 0;
    public static final int FILE_MODE_FRONT_IMAGE = 1;
    public static final int FILE_MODE_REAR_VIDEO = 2;
    public static final int FILE_MODE_REAR_IMAGE = 3;
    
	static {
		// Runs once when the class loads, so every native method below depends on this library
		// being present; a missing library fails at class load rather than at first use.
		System.loadLibrary("ucamserver3_jni");
	}
	
	public static boolean mbPlay = false;
	public static boolean mbUpgradeFirmware = false;
	private static String mDeviceName;
	
	/**
	 * Status listeners in registration order; each native status event is delivered to all of them
	 * on the thread that raised it.
	 */
	private static ArrayList<UCamDevcieStatusCallback> mStatusCallbackList = new ArrayList<UCamDevcieStatusCallback>();
	private static UCamDevcieFileCallback mFileCallback;
	private static UCamDevcieMediaCallback mMediaCallback;
	/**
	 * FIFO of audio chunks filled by onAudioDataNative and drained one chunk at a time by
	 * getAudioBuffer; it grows until read or cleared with clearAudioBuffer.
	 */
	private static Queue<byte[]> mAudioList = new LinkedList<byte[]>();
	/**
	 * Accumulates file lines across several onFileListNative calls and is handed to the file
	 * listener as the list object itself.
	 */
	private static List<String> mFileList = new ArrayList<String>();
	
	/**
	 * Highest and lowest file numbers accepted so far; the starting values make the first parsed
	 * id always count as new, since a four-character number can never exceed 9999.
	 */
	private static int mFileMaxId = 0;
	private static int mFileMinId = 99999;
	
	/**
	 * Download listeners; addDownLoadCallback rejects null and duplicates.
	 */
	private static ArrayList<UCamDevcieDownLoadCallback> mDownLoadCallbackList =
		new ArrayList<UCamDevice.UCamDevcieDownLoadCallback>();
	
	/**
	 * Lazily created by get() and cleared by destoryUCamDevice, so a later get() builds a new
	 * instance and runs native init again.
	 */
	private static UCamDevice mUCamDevice = null;
	
	public interface UCamDevcieStatusCallback{
		public abstract void onUpdateStatus(int status);
		public abstract void onVersion();
		public abstract void onBegin();
		public abstract void onEnd();
		public abstract void onCurBattery(float bat);
		public abstract void onConnectClientBegin();
		public abstract void onConnectClientEnd();
		public abstract void onConnectClientReady();
		public abstract void onClientChanged(String ip);
		public abstract void onUpdateUserStatus(int type,int id,String xml);
	}
	public interface UCamDevcieMediaCallback{
		public abstract void onUpdateAudioTotalTime(int time);
		public abstract void onUpdateAudioSeekTime(int time);
	}
	public interface UCamDevcieFileCallback{
		public abstract void onFileList(final List<String> list,int pmode);
		public abstract void onDownFile(int type,int size);
	}
	
	public interface UCamDevcieDownLoadCallback{
		public abstract void onDownMediaFile(String filename,int type,int size);
		public abstract void onDownLoad(String filename,int state);
	}
	
	//callback from native
	private static void onStartNative(){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice onStartNative");
		
		// Each on...Native event method below follows the same pattern: an optional log line, then
		// a plain indexed loop over the matching listener list or a null check on the single
		// listener.
		for (int i=0;i<mStatusCallbackList.size();i++)
			mStatusCallbackList.get(i).onBegin();
	}
	
	private static void onStopNative(){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice onStopNative");
		
		for (int i=0;i<mStatusCallbackList.size();i++)
			mStatusCallbackList.get(i).onEnd();
	}
	
	private static void onVersionNative(){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice onVersionNative");
		
		for (int i=0;i<mStatusCallbackList.size();i++)
			mStatusCallbackList.get(i).onVersion();
	}
	
	private static void onStatusChangeNative(int state){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice onStatusChangeNative "+state);
		
		for (int i=0;i<mStatusCallbackList.size();i++)
			mStatusCallbackList.get(i).onUpdateStatus(state);
	}
	
	/**
	 * Handles a newline-separated batch of file names for one file mode. A batch holding ".avi" or
	 * ".jpg" is parsed and merged into mFileList. A batch holding only "done" re-sends the current
	 * list. Anything else, and an empty string, is ignored.
	 */
	private static void onFileListNative(String list,int pmode){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice onFileListNative "+list);
		if (TextUtils.isEmpty(list)) 
			return ;
		if (list.contains(".avi")||list.contains(".jpg")){
			String[] filelist = list.split("\n");
			int cnt=0;
			for(int i=0;i<filelist.length;i++){
				String temp = filelist[i];
				if (TextUtils.isEmpty(temp)) 
					continue;
				// The file number is the four characters just before the first dot, e.g.
				// "REC0123.avi" gives 123; a line with fewer than four characters before its dot,
				// or with non-digits there, is skipped.
				int id;
				try {
					id = Integer.valueOf(temp.substring(temp.indexOf(".")-4,temp.indexOf(".")));
				} catch (IndexOutOfBoundsException | NumberFormatException e) {
					continue;
				}
				// Only ids outside the range already seen are kept, so the list grows at both ends
				// without repeats. Example: after ids 100 to 200, a line numbered 150 is dropped,
				// while 201 is added and raises the maximum to 201.
				if (id>mFileMaxId||id<mFileMinId) {
					mFileList.add(temp);
					mFileMaxId = Math.max(mFileMaxId, id);
					mFileMinId = Math.min(mFileMinId, id);
					cnt++;
				}
			}
			// The listener receives the whole accumulated list, not only this batch, each time a
			// batch is parsed.
			if (mFileCallback!=null) 
				mFileCallback.onFileList(mFileList,pmode);
			// When one batch adds 124 or more new entries, command 5 with value 0 is sent again
			// for the same mode, with isclean false so the next batch appends to the current list.
			if (cnt>=124) {
				get().sendFileCmd(pmode, 5, 0, null, false);
			}
		}else if(list.contains("done")){
			if (mFileCallback!=null) 
				mFileCallback.onFileList(mFileList,pmode);
		}
	}
	
	private static void onAudioDataNative(byte[] buffer,int size){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice onAudioDataNative "+size);
		// A size of zero or less drops the chunk. Otherwise only the first size bytes are copied
		// into a new array, so each queued entry keeps its own bytes.
		if (size>0) {
			byte[] data = new byte[size];
			System.arraycopy(buffer, 0, data, 0, size);
			mAudioList.offer(data);
		}
	}
	
	private static void onAudioTotalTimeNative(int time){
		if (DEBUG)
		    Log.e(TAG, "--UCamDevice onAudioTotalTimeNative "+time);
		if (mMediaCallback!=null) {
			mMediaCallback.onUpdateAudioTotalTime(time);
		}
	}
	
	private static void onAudioSeekTimeNative(int time){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice onAudioSeekTimeNative "+time);
		if (mMediaCallback!=null) {
			mMediaCallback.onUpdateAudioSeekTime(time);
		}
	}
	
	private static void onDownFileSizeNative(int type,int size){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice onDownFileSizeNative "+size);
		if (mFileCallback!=null) {
			mFileCallback.onDownFile(type,size);
		}
	}
	
	private static void onDownFileBeginNative(String filename,int type, int fileSize){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice onDownFileBeginNative type "+type+" data "+fileSize);
		for (int i=0;i<mDownLoadCallbackList.size();i++)
			mDownLoadCallbackList.get(i).onDownMediaFile(filename,type,fileSize);
	}
	
	private static void onConnectClientBeginNative(){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice onConnectClientBeginNative");
		for (int i=0;i<mStatusCallbackList.size();i++)
			mStatusCallbackList.get(i).onConnectClientBegin();
	}
	
	private static void onConnectClientReadyNative(){
		if (DEBUG)
		    Log.d(TAG, "--UCamDevice onConnectClientReadyNative");
		for (int i=0;i<mStatusCallbackList.size();i++)
			mStatusCallbackList.get(i).onConnectClientReady();
	}
	
	private static void onConnectClientEndNative(){
		if (DEBUG)
		    Log.d(TAG, "--UCamDevice onConnectClientEndNative");
		for (int i=0;i<mStatusCallbackList.size();i++)
			mStatusCallbackList.get(i).onConnectClientEnd();
	}
	
	private static void onClientChangedNative(String ip){
		if (DEBUG)
		    Log.d(TAG, "--UCamDevice onClientChangedNative");
		for (int i=0;i<mStatusCallbackList.size();i++)
			mStatusCallbackList.get(i).onClientChanged(ip);
	}
	
	private static void onUserStatusChangeNative(int type, int id, String xml){
		if (DEBUG)
		    Log.d(TAG, "--UCamDevice onUserStatusChangeNative");
		for (int i=0;i<mStatusCallbackList.size();i++)
			mStatusCallbackList.get(i).onUpdateUserStatus(type, id, xml);
	}
	
	private static void onDownLoadNative(String filename, int type) {
		if (DEBUG)
		    Log.d(TAG,"--UCamDevice onDownLoadNative "+filename+" type "+type);
		for (int i=0;i<mDownLoadCallbackList.size();i++)
			mDownLoadCallbackList.get(i).onDownLoad(filename,type);
	}
	
	private static void onCurBatInfoNative(int bat){
		if (DEBUG)
		    Log.d(TAG, "--UCamDevice onCurBatInfoNative  bat "+bat);
		// Converts the raw value before delivery: for example, bat 25 becomes 10 + 25/10.0 = 12.5.
		for (int i=0;i<mStatusCallbackList.size();i++)
			mStatusCallbackList.get(i).onCurBattery(10+bat/10.0f);
	}
	private static void onGetJPGNative(int size) { }
	private static void onUpdateCameraNative() { }
	
	//end of callback
	
	public static UCamDevice get(){
		// Creates the instance on first call only. Native init failure is logged in the
		// constructor but still leaves an instance, so callers cannot tell from get() whether init
		// worked.
		if (mUCamDevice == null) {
			mUCamDevice = new UCamDevice();
			if (DEBUG)
				Log.d(TAG,"UCamDevice new!");
		}
		return mUCamDevice;
	}
	
	/**
	 * Package-private so outside code goes through get(); runs native init with the fixed key
	 * string.
	 */
	UCamDevice(){
		if(!init(SICA_LICENSE)){
			Log.d(TAG,"UCamDevice init failed!");
		}
	}
	
	private native boolean init(String key);//初始化车卡摄像机
	private native void uninit();//释放车卡摄像机
	
	//LOG
	public void setLogLevel(int level){
		setloglevel(level);
	}
	private native void setloglevel(int level);
	public void sendLog(int level,String tag,String msg){
		sendlog(level,tag,msg);
	}
	private native void sendlog(int level,String tag,String msg);
	public boolean startNetLog(int serverip,String clientip){
		return initnetlog(serverip,clientip);
	}
	public void stopNetLog(){
		uninitnetlog();
	}
	public boolean startFileLog(String path){
		return initfilelog(path);
	}
	public void stopFileLog(){
		uninitfilelog();
	}
	
	private native boolean initnetlog(int serverip,String clientip);
	private native void uninitnetlog();
	private native boolean initfilelog(String log);
	private native void uninitfilelog();

	//释放车卡摄像机
	public void destoryUCamDevice(){
		// Native resources are released first, then the reference is dropped so the next get()
		// reinitialises.
		uninit();
		mUCamDevice =null;
	}
	
	//注册设备状态回调
	public void addStatusCallback(UCamDevcieStatusCallback callback){
		// Null and already-registered listeners are ignored. A newly added listener gets
		// onUpdateStatus(0) straight away, before any native event arrives.
		if(callback == null)
			return ;
		if(mStatusCallbackList.contains(callback))
			return ;
		if(mStatusCallbackList.add(callback)){
			if (DEBUG)
			    Log.v(TAG, "--UCamDevice addStatusCallback "+callback.toString());
			callback.onUpdateStatus(0);
		}
	}
		
	//反注册设备回调
	public void removeStatusCallback(UCamDevcieStatusCallback callback){
		if(callback == null)
			return ;
		mStatusCallbackList.remove(callback);
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice removeStatusCallback "+callback.toString());
	}
	
	//文件列表回调
	public void setFileCallback(UCamDevcieFileCallback callback){
		// Only one file listener is kept, so setting a new one replaces the old; passing null
		// stops file-list and download-size delivery.
		mFileCallback = callback;
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice setFileCallback "+(mFileCallback!=null?callback.toString():"null"));
	}
	
	//多媒体回调
	public void setMediaCallback(UCamDevcieMediaCallback callback){
		mMediaCallback = callback;
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice setMediaCallback "+(mMediaCallback!=null?callback.toString():"null"));
	}
	
	//下载文件回调
	public void addDownLoadCallback(UCamDevcieDownLoadCallback callback){
		if (DEBUG)
		    Log.v(TAG, "--UCamDevice addDownLoadCallback "+(callback!=null?callback.toString():"null"));
		if (callback ==null) {
			return ;
		}
		// Duplicates are skipped so a listener is not called twice per download event.
		if (!mDownLoadCallbackList.contains(callback))
			mDownLoadCallbackList.add(callback);
	}

	public void removeDownLoadCallback(UCamDevcieDownLoadCallback callback){
		if (callback ==null) {
			return ;
		}
		mDownLoadCallbackList.remove(callback);
		if (DEBUG)
		    Log.d(TAG, "--UCamDevice removeDownLoadCallback "+callback.toString());
	}
	
	//启动车卡摄像机，
	//url: 设备路径, coppath: 文件拷贝路径
	public boolean startUcam(String url,String coppath){
		// An empty or null url returns false without reaching native code.
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		// The device name is the text after the last slash, for example "/dev/video0" gives
		// "video0". A url without a slash, or whose only slash is at index 0, leaves the previous
		// name in place, which may still be null.
		int index = url.lastIndexOf("/");
		if (index>0) 
			mDeviceName = url.substring(index+1);
		return startdevice(url,coppath);
	}
	public String getDeviceName(){
		return mDeviceName;
	}
	private native boolean startdevice(String url, String coppath);

	//停止车卡摄像机
	public void stopUcam(){
		// Stops the native device and then clears the surface, so the next frame starts from a
		// cleared surface.
		stopdevice();
		cleansurface();
	}
	private native void stopdevice();

	//车卡摄像机是否已开启
	public boolean isStartedUcam(){
		return isstarteddevice();
	}
	private native boolean isstarteddevice();
	
	//发送命令
	public void sendCmdData(int cmd,int value,String args){
		sendcommand(cmd,value,args);
		if (DEBUG)
			Log.d(TAG,"sendCmdData "+cmd+" - "+value+" / "+args);
	}
	public void sendCmdData(int cmd,int value){
		sendCmdData(cmd, value, null);
	}
	private native void sendcommand(int cmd,int value,String args);
	
	//升级命令
	public int  upgradebin(String url){
		// Returns -1 without reaching native code when the file does not exist; otherwise returns
		// whatever the native upgrade call reports.
		if (!new File(url).exists()) {
			return -1;
		}
		return sendupgrade(url);
	}
	private native int sendupgrade(String info);
	
	//开启本地socket服务
	public boolean startServer(){
		if (DEBUG) {
			Log.e(TAG, "StartServer ");
		}
		return startserver();
	}
	public void stopServer(){
		stopserver();
	}
	public boolean isStartedServer(){
		return isstartedserver();
	}
	public int getServerPort(){
		return getserverport();
	}
	private native boolean startserver();
	private native void stopserver();
	private native boolean isstartedserver();
	private native int getserverport();
	//是否已连接
	public boolean isStartServerClient(){
		return isstartedserverclient();
	}
	private native boolean isstartedserverclient();
	public void stopServerClient(){
		stopserverclient();
	}
	private native void stopserverclient();
	
	public void restSurface(){
		cleansurface();
	}
	/**
	 * Only the size reaches native code; the renderer argument is not passed on.
	 */
	public void onSurfaceChanged(int width,int height, GLSurfaceView.Renderer renderer){
		setupsurface(width,height);
	}
	public boolean onDrawFrame(GLSurfaceView.Renderer renderer){
		// Returns false without rendering while the device is not started, so a draw loop can call
		// this unconditionally.
		if(!isstarteddevice())
			return false;
		return rendersurface();
	}
	
	private native void setupsurface(int width,int height);
	private native void cleansurface();
	private native boolean rendersurface();
	
	public void restTwoSurface(){
		cleantwosurface();
	}
	public void setupTwoSurface(int width,int height){
		setuptwosurface(width,height);
	}
	public boolean onTwoDrawFrame(){
		if(!isstarteddevice())
			return false;
		return rendertwosurface();
	}
	
	private native void setuptwosurface(int width,int height);
	private native void cleantwosurface();
	private native boolean rendertwosurface();
	
	
	//getJpegData
	public int getJpegData(byte[] datas,int[] args){
		// Both JPEG getters share one native call and differ only in the recode flag, false here
		// and true in getReCodeJpegData.
		return getjpegdata(datas,args,false);
	}
	//getReCodeJpegData
	public int getReCodeJpegData(byte[] datas,int[] args){
		return getjpegdata(datas,args,true);
	}
	//getYuvData
	public int getYuvData(byte[] datas,int[] args){
		return getyuvdata(datas,args);
	}
	
	private native int getjpegdata(byte[] datas,int[] args,boolean recode );
	private native int getyuvdata(byte[] datas,int[] args);
	//getVersion
	public String getVersion(){
		return getversion();
	}
	private native String getversion();
	
	public String getDeviceId(){
		return getdeviceid();
	}
	private native String getdeviceid();
	
	//是否是双路摄像头
	public boolean isDoubleCamera(){
		return isdoublecamera();
	}
	private native boolean isdoublecamera();
	
	//文件是否锁定
	public boolean isLockFile(){
		return islockfile();
	}
	private native boolean islockfile();
	
	//是否插入SD卡
	public boolean isHasSD(){
		return ishassd();
	}
	private native boolean ishassd();
	
	//SD卡状态
	public int getSDStatus(){
		return getsdstatus();
	}
	private native int getsdstatus();
	
	//SD卡容量
	public int getSDSize(){
		return getsdsize();
	}
	private native int getsdsize();
	
	//是否是录制状态
	public boolean isRecord(){
		return isrecord();
	}
	private native boolean isrecord();
	
	//是否是回放状态。
	public void setPlay(boolean isPlay){
		// The play flag is kept purely in Java in a public static field and is never passed to
		// native code in this class.
		mbPlay = isPlay;
	}
	public boolean isPlay(){
		return mbPlay;
	}
	
	//是否开启MIC
	public boolean isMic(){
		return ismic();
	}
	private native boolean ismic();
	
	//是否是前路摄像头
	public boolean isFrontCamera(){
		return isfrontcamera();
	}
	private native boolean isfrontcamera();
	public boolean isLdwWarning() {
		return isldwwarning();
	}
	private native boolean isldwwarning();
	
	public boolean isPZTXWarning() {
		return ispztxwarning();
	}
	private native boolean ispztxwarning();
	public boolean isKDPrompt() {
		return islightdarkwarning();
	}
	private native boolean islightdarkwarning();
	
	public boolean isShowAdas() {
		return isshowadas();
	}
	private native boolean isshowadas();
	
	public boolean isOperateFile() {
		return isprocessfile();
	}
	public boolean isDaoCheTip(){
		return isdaoche();
	}
	private native boolean isdaoche();
	private native boolean isprocessfile();
	
	//G-Sensor
	public boolean isGsensor(){
		return isgsensor();
	}
	private native boolean isgsensor();
	
	public boolean isLdwLeftWarning() {
		return isldwleftwarning();
	}
	private native boolean isldwleftwarning();
	
	public boolean isLdwRightWarning() {
		return isldwrightwarning();
	}
	private native boolean isldwrightwarning();
	
	public boolean isTimelapsevideo() {
		return istlvssly();
	}
	private native boolean istlvssly();
	
	public boolean isBatterySsly() {
		return isbatssly();
	}
	private native boolean isbatssly();
	public int getBatteryInfo(byte[] info){
		return getsslybatinfo(info);
	}
	private native int getsslybatinfo(byte[] info);
	
	//是否同屏设备
	public boolean isSameScreen(){
		return issamescreen();
	}
	private native boolean issamescreen();
	
	public boolean isSupportThumb(){
		return issupportthumb();
	}
	private native boolean issupportthumb();
	
	public boolean isSupportFBL(){
		return issupportfbl();
	}
	private native boolean issupportfbl();
	
	public boolean isSupportViewFBL(){
		return issupportviewfbl();
	}
	private native boolean issupportviewfbl();
	
	public boolean isSupport1080(){
		return issupport1080();
	}
	private native boolean issupport1080();
	
	public boolean isCurFBL(int view,int value){
		return iscurimgwh(view,value);
	}
	private native boolean iscurimgwh(int view,int value);

	public byte[] getAudioBuffer() {
		try{
			// poll returns null when the queue is empty, so callers must treat null as "no audio
			// yet".
			return mAudioList.poll();
		}catch(Exception e){
			return null;
		}
	}

	public void clearAudioBuffer() {
		mAudioList.clear();
	}
	
	/**
	 * Encodes the file mode in the top two bits of value: front video adds nothing, rear video ORs
	 * 0x4000, front image 0x8000 and rear image 0xC000. For example, rear image with value 3 sends
	 * 0xC003. A value already using those bits would merge with the mode bits. An unknown mode
	 * sends nothing, though isclean still resets the list and id range.
	 */
	public void sendFileCmd(int pmode,int cmd, int value, String args, boolean isclean){
		if (isclean) {
			mFileList.clear();
			mFileMaxId = 0;
			mFileMinId = 99999;
		}
		if (pmode == FILE_MODE_FRONT_VIDEO) {
			sendCmdData(cmd, value, args);
		}else if(pmode == FILE_MODE_REAR_VIDEO){
			sendCmdData(cmd, 0x4000|value, args);
		}else if (pmode == FILE_MODE_FRONT_IMAGE) {
			sendCmdData(cmd,0x8000|value, args);
		}else if (pmode == FILE_MODE_REAR_IMAGE) {
			sendCmdData(cmd, 0xC000|value, args);
		}
	}
	
	/**
	 * Same mode-bit encoding as sendFileCmd, but it never touches the accumulated file list or id
	 * range and passes no string argument.
	 */
	public void sendFileThumbCmd(int pmode,int cmd,int value){
		if (pmode == FILE_MODE_FRONT_VIDEO) {
			sendCmdData(cmd, value);
		}else if(pmode == FILE_MODE_REAR_VIDEO){
			sendCmdData(cmd, 0x4000|value);
		}else if (pmode == FILE_MODE_FRONT_IMAGE) {
			sendCmdData(cmd,0x8000|value);
		}else if (pmode == FILE_MODE_REAR_IMAGE) {
			sendCmdData(cmd, 0xC000|value);
		}	
	}
	
	public void switchCamera(){
		// Sends command 34 with 1 when native code reports the front camera is active, otherwise
		// 0.
		if (isFrontCamera()) {
			sendCmdData(34,1);
		}else{
			sendCmdData(34,0);
		}
	}
	
    public void setAdas(boolean isOpenAdas) {
		// Command 38 carries the on/off choice as 1 or 0.
		if (isOpenAdas){
			sendCmdData(38,1);
		}else{
	        sendCmdData(38,0);
		}
    }
    
    public void setImageFbl(short value) {
		// The short is widened to int unchanged and sent as the value of command 11;
		// setImageViewFbl does the same with command 61.
		sendCmdData(11,value);
    }
    public void setImageViewFbl(short value) {
		sendCmdData(61,value);
    }
}
