/*
 * Connects a native streaming library, loaded as GPStream, to a device link and the app's UI
 * Handlers. Outgoing commands go through native na* methods, and naSendSettings packs a setting
 * id, index and byte payload into one text string for naSendSetSettings. Public callback methods
 * take incoming data: StreamData counts frames and hands them to ffmpegWrapper, StatusChange and
 * SettingChange post Handler messages, and DeviceInfo stores parsed JSON. Link status, the device
 * object and the flags parsed from setting strings are static, so every instance shares them,
 * while getInstance returns the most recently constructed agent.
 */
package com.tortenia.gpstreamlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.britelix.utils.ActivityManager;
import com.britelix.video.ffmpegWrapper;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GPStreamAgent {

	private static final String TAG = "GPStreamAgent";

	public static final String ConfigFileName = "GPDualVideoConf.ini";
	public static final String SaveLogFileName = "GPDualVideoCmdLog";

	public static final int E_DeviceMode_Filelist = 0x00;
	public static final int E_DeviceMode_MainFront = 0x01;
	public static final int E_DeviceMode_MainRear = 0x02;
	public static final int E_DeviceMode_HalfHalf = 0x03;
	public static final int E_DeviceMode_USB = 0x04;

	public static final int E_SDCommandType_AuthDevice = 0;
	public static final int E_SDCommandType_DeviceInfo = 1;
	public static final int E_SDCommandType_StreamingData = 2;
	public static final int E_SDCommandType_GetSettings = 3;
	public static final int E_SDCommandType_SetSettings = 4;
	public static final int E_SDCommandType_UploadFile = 5;
	public static final int E_SDCommandType_DownloadFile = 6;
	public static final int E_SDCommandType_FilelistCmd = 7;
	public static final int E_SDCommandType_SetMode = 8;
	public static final int E_SDCommandType_Playback = 9;
	public static final int E_SDCommandType_VendorCommnad = 0xFFFF;
	public static final int GPFILEFLAG_AVISTREAMING = 0x00000001;
	public static final int GPFILEFLAG_JPGSTREAMING = 0x00000002;
	public static final String GPFILECALLBACKTYPE_FILEFLAG = "FileFlag";
	public static final String GPFILECALLBACKTYPE_FILEINDEX = "FileIndex";
	public static final String GPFILECALLBACKTYPE_FILETOTALTIME = "FileTotalTime";
	public static final String GPFILECALLBACKTYPE_FILEURL = "FileURL";
	public static final String GPCALLBACKSTATUSTYPE_CMDID = "CmdID";
	public static final String GPCALLBACKSTATUSTYPE_CMDMODE = "CmdMode";
	public static final String GPCALLBACKSTATUSTYPE_CMDINDEX = "CmdIndex";
	public static final String GPCALLBACKSTATUSTYPE_CMDTYPE = "CmdType";
	public static final String GPCALLBACKSTATUSTYPE_DATA = "Data";
	public static final String GPCALLBACKSTATUSTYPE_DATASIZE = "DataSize";
	public static final int E_Playback_Start = 0x00;
	public static final int E_Playback_Pause = 0x01;
	public static final int E_Playback_Stop = 0x02;
	public static final int E_Playback_Seek = 0x03;
	public static final int E_Playback_Delete = 0x04;
	public static final int E_Playback_Exit = 0x05;
    public static final int E_Playback_Lock = 0x06;

	public static final int STATUS_STOPPED = 0;
	public static final int STATUS_WAITING = 1;
	public static final int STATUS_READY = 2;
	public static final int STATUS_STARTTRANSFER = 3;

	/**
	 * Shared by all instances; StatusChange sets it, Connect can reset it to STOPPED, and isOK
	 * reads it.
	 */
	private static int m_Status = STATUS_STOPPED;
	private static GPStreamAgent m_Instance;
	private static StreamDeviceInterface m_DeviceInterface;
	private JSONObject m_DevInfo;

	private long m_FrameCount = 0;

	private CommandInterface m_CommandInterface;

	public static boolean m_bHasSD = false;
	public static boolean m_bRecord = false; //是否录像
	public static boolean m_bLock = false;
	public static boolean m_bSDError = false;
	public static boolean m_bSDFull = false;  //内存卡是否满
	public static boolean m_bMic = false;  //是否支持声音
	public static boolean m_bDoubleCam= false;  //是否双摄像头
	public static boolean m_bHasGsensor= false; //是否支持Gsensor
	public static boolean m_bSsly= false; //是否延时摄影
	public static int m_ires = 0;//分辨率
	public static int m_istamp = 0;//时间戳
	public static int m_imic = 0;//声音
	public static int m_irectime = 0;//录像长度
	public static int m_igsensor = 0;//感应灵敏度
	public static int m_isdsize = 0;//卡多大
	public static int m_iroate = 0;//镜像
	public static String m_strVer = "";
	public static int m_isslyqyzl = 0;
	public static int m_isslygjsj = 0;
	public static boolean m_bIgnoreData = false;
	private static Handler m_NowViewHandler;
	private static Handler m_SettingChangeHandler;

	public static native boolean naStart();

	public static native boolean naStop();

	public static native boolean naIsRunning();

	public static native int naSendSetMode(int mode);

	public static native short naSendSetSettings(int id, String data);

	public static native short naSendGetSettings(int id);

	public static native short naSendStreamingDataCommand(int status, int index);

	public static native short naSendVendorCommand(byte[] guid, byte[] data);

	public static native boolean naAbortCommand(short cmdID);

	/**
	 * Parses setting strings shaped like "key=value;key=value" into the static flags. Entries
	 * without exactly one '=' and unknown keys are skipped, and a non-numeric value for an integer
	 * key throws NumberFormatException out of handleMessage.
	 */
	private static Handler m_StatusHandler = new Handler() {
		public void handleMessage(Message mesg) {
			super.handleMessage(mesg);
			String str = (String) mesg.obj;
			Log.e(TAG, "m_AOASettingHandler: " + str);
			String[] data = str.split(";");

			for (int i = 0; i < data.length; i++) {
				String[] sub = data[i].split("=");
				if (sub.length == 2) {
					if ("Sta".equals(sub[0])) {
						// Each bit sets one flag and clears it when absent; for example Sta=67
						// (64+2+1) sets m_bHasSD, m_bRecord and m_bDoubleCam and clears all the
						// others.
						int nstatus = Integer.valueOf(sub[1]);
						if ((nstatus & 1) != 0) {
							m_bHasSD = true;
						} else {
							m_bHasSD = false;
						}
						if ((nstatus & 2) != 0) {
							m_bRecord = true;
						} else {
							m_bRecord = false;
						}
						if ((nstatus & 4) != 0) {
							m_bLock = true;
						} else {
							m_bLock = false;
						}
						if ((nstatus & 8) != 0) {
							m_bSDError = true;
						} else {
							m_bSDError = false;
						}
						if ((nstatus & 16) != 0) {
							m_bSDFull = true;
						} else {
							m_bSDFull = false;
						}
						if ((nstatus & 32) != 0) {
							m_bMic = true;
						} else {
							m_bMic = false;
						}
						if ((nstatus & 64) != 0) {
							m_bDoubleCam = true;
						} else {
							m_bDoubleCam = false;
						}
						if ((nstatus & 0x1000) != 0) {
							m_bHasGsensor = true;
						} else {
							m_bHasGsensor = false;
						}
						if ((nstatus & 0x2000) == 0x2000) {
							m_bSsly = true;
						} else {
							m_bSsly = false;
						}
					} else if ("res".equals(sub[0])) {
						m_ires = Integer.valueOf(sub[1]);
					} else if ("stamp".equals(sub[0])) {
						m_istamp = Integer.valueOf(sub[1]);
					} else if ("mic".equals(sub[0])) {
						m_imic = Integer.valueOf(sub[1]);
					} else if ("rec_time".equals(sub[0])) {
						m_irectime = Integer.valueOf(sub[1]);
					} else if ("gsensor".equals(sub[0])) {
						m_igsensor = Integer.valueOf(sub[1]);
					} else if ("card".equals(sub[0])) {
						m_isdsize = Integer.valueOf(sub[1]);
					} else if ("rotate".equals(sub[0])) {
						m_iroate = Integer.valueOf(sub[1]);
					} else if ("version".equals(sub[0])) {
						m_strVer = sub[1];
					} else if ("timelaps".equals(sub[0])) {
						m_isslyqyzl = Integer.valueOf(sub[1]);
					} else if ("auto_off".equals(sub[0])) {
						m_isslygjsj = Integer.valueOf(sub[1]);
					}
				}
			}
		}
	};


	public static enum OpenStatus
	{
		CONNECTED(0), REQUESTING_PERMISSION(1), UNKNOWN_ACCESSORY(2), NO_ACCESSORY(3), NO_PARCEL(4);

		private final int value;

		private OpenStatus(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}

		/**
		 * Returns null when no constant has the given value, so callers must handle null.
		 */
		public static OpenStatus fromInt(int raw)
		{
			for (OpenStatus e : values()) {
				if (e.getValue() == raw) {
					return e;
				}
			}
			return null;
		}
	}

	public static enum E_StreamStatus
	{
		E_StreamStatus_Start(0), E_StreamStatus_Pause(1), E_StreamStatus_Stop(2);

		private final int value;

		private E_StreamStatus(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}
	}

	public void setCommandInterface(CommandInterface cb)
	{
		m_CommandInterface = cb;
	}

	/**
	 * Each construction replaces the static instance, so getInstance returns the latest agent, or
	 * null before the first one.
	 */
	public GPStreamAgent()
	{
		m_Instance = this;
	}

	public static GPStreamAgent getInstance()
	{
		return m_Instance;
	}

	public void SetViewHandler(Handler viewHandler){
		m_NowViewHandler = viewHandler;
	}

	public void SetSettingChangeHandler(Handler viewHandler){
		m_SettingChangeHandler = viewHandler;
	}

	public JSONObject GetDeviceInfo()
	{
		return m_DevInfo;
	}

	public long GetFrameCount()
	{
		return m_FrameCount;
	}

	public void ResetFrameCount()
	{
		m_FrameCount = 0;
	}

	public native byte[] naGetFileExtraInfo(int index);

	public native int naGetFileIndex(int index);

	public native String naGetFileName(int index);

	public native int naGetFileSize(int index);

	public native boolean naGetFileTime(int index, byte[] time);

	public native int naSendDownloadFile(int index, int type);

	public native int naSendGetFullFileList();

	public native int naSendPlayback(int cmd, int index, long param);

	public native void naSetDownloadPath(String path);

	public int naSendGetFileThumbnail(int index)
	{
		return naSendDownloadFile(index, 0);
	}

	public int naSendGetFileRawData(int index)
	{
		return naSendDownloadFile(index, 1);
	}

	public int naSendStartPlayback(int index)
	{
		return naSendPlayback(E_Playback_Start, index, 0L);
	}

	public int naSendPausePlayback(int index)
	{
		return naSendPlayback(E_Playback_Pause, index, 0L);
	}

	public int naSendExitPlayback(int index)
	{
		return naSendPlayback(E_Playback_Exit, index, 0L);
	}

	public int naSendStopPlayback(int index)
	{
		return naSendPlayback(E_Playback_Stop, index, 0L);
	}

	public int naSendSeekPlayback(int index, long pos)
	{
		return naSendPlayback(E_Playback_Seek, index, pos);
	}

	public int naSendDeleteFile(int index)
	{
		return naSendPlayback(E_Playback_Delete, index, 0L);
	}

	/**
	 * Sends 0 as the parameter when lock is true and 1 when it is false.
	 */
	public int naSendLockFile(int index, boolean lock)
	{
	    return naSendPlayback(E_Playback_Lock, index, lock ? 0l:1l);
	}

	private static String format(int value)
	{
		return String.format("%02d", value);
	}

	/**
	 * Builds "cmd:NN;par:NN;" and, for a non-empty payload, "data:" plus each byte as unsigned
	 * decimal of at least two digits and ";". For example id 2, index 0, data {24,5,7} gives
	 * "cmd:02;par:00;data:240507;". A byte above 99 takes three digits, so fields are not fixed
	 * width. The string always goes out with settings id 0, and the short result is widened to
	 * int.
	 */
	public int naSendSettings(int id, int index, byte[] data)
	{
		StringBuilder buf = new StringBuilder();

		buf.append("cmd:").append(format(id)).append(";");
		buf.append("par:").append(format(index)).append(";");
		if ((data != null) && (data.length > 0)) {
			buf.append("data:");
			for (int i = 0; i < data.length; i++) {
				buf.append(format(data[i] & 0xFF));
			}
			buf.append(";");
		}

		return naSendSetSettings(0, buf.toString());
	}

	public void naSendUpdatetime(){
		Calendar mCalendar = Calendar.getInstance();
		// The year goes out as its offset from 2000, and MONTH is zero-based in Calendar, hence
		// the +1; a clock at 13:05:09 puts 13, 5, 9 in the last three bytes.
		int year = mCalendar.get(Calendar.YEAR) - 2000;
		int month = mCalendar.get(Calendar.MONTH) + 1;
		int day = mCalendar.get(Calendar.DATE);
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = mCalendar.get(Calendar.MINUTE);
		int sec = mCalendar.get(Calendar.SECOND);

		naSendSettings(2, 0, new byte[] { (byte)(year & 0xFF), (byte)(month & 0xFF), (byte)(day & 0xFF),
				(byte)(hour & 0xFF), (byte)(minute & 0xFF), (byte)(sec & 0xFF) });
	}

	public void naSendLock()
	{
		naSendSettings(3, 0, null);
	}

	public void naSendTakeShot()
	{
		naSendSettings(4, 0, null);
	}

	public void naSendStartRec()
	{
		naSendSettings(5, 0, null);
	}

	public void naSendStopRec()
	{
		naSendSettings(6, 0, null);
	}

	public void naSendFormat()
	{
		naSendSettings(11, 0, null);
	}

	/**
	 * 恢复默认设置
	 * */
	public void naSendSetDefaultSettings()
	{
		naSendSettings(12, 0, null);
	}
	 /**
     * 设置声音
     * */
	public void naSendSetMic(int index){
	    naSendSettings(13, index, null);
	}
	/**
     * 录像时长
     * */
    public void naSendSetRecTime(int index){
        naSendSettings(14, index, null);
    }
    /**
     * 时间戳
     * */
    public void naSendSetTimestamp(int index){
        naSendSettings(22, index, null);
    }
    /**
     * 镜像
     * */
    public void naSendRoateImage(int index){
        naSendSettings(23, index, null);
    }
    /**
     * 灵敏度
     * */
    public void naSendSetGsensor(int index){
        naSendSettings(24, index, null);
    }
    /**
     * 延时摄影时间间隔
     * */
    public void naSendSetSslyFps(int index){
        naSendSettings(25, index, null);
    }
    /**
     * 延时摄影自动关机时间
     * */
    public void naSendSetSslyGjsj(int index){
        naSendSettings(26, index, null);
    }

	public int DeviceRequest(int cmdID, int cmdIndex, byte[] cmdType, byte[] cmdMode, byte[] data, int datasize)
	{
		return 0;
	}

	public int VendorAck(int paramInt1, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, byte[] paramArrayOfByte3, int paramInt2)
	{
		return 0;
	}

	/**
	 * Forwards to the registered CommandInterface and returns 0 when none has been set.
	 */
	public int CommandCallBack(int cmdID, int cmdIndex, byte[] cmdType, byte[] cmdMode, int nmode, byte[] data, int datasize)
	{
		if (m_CommandInterface != null) {
			return m_CommandInterface.CommandCallBack(cmdID, cmdIndex, cmdType, cmdMode, nmode, data, datasize);
		}
		return 0;
	}

	public int CommandFailed(int cmdId, int errorCode)
	{
		return 0;
	}

	/**
	 * Counts a buffer as a frame only if the marker ends within its last 100 bytes, and then
	 * passes the whole buffer on, bytes after the marker included. A buffer with no marker there
	 * is dropped without a count or callback.
	 */
	public int StreamData(int streamId, byte[] data, int size, long timestamp)
	{
		if (size == 0) {
			return 0;
		}
		// look for the JPEG end-of-image marker (FF D9) near the end of the buffer
		for (int i = 1; i < 100; i++) {
			// Stops before the index size-i-1 goes negative; with size 10 and FF D9 at bytes 8 and
			// 9, the first pass (i=1) matches.
			if (size - i < 1) {
				break;
			}
			if ((((data[(size - i - 1)] & 0xFF) == 255) && ((data[(size - i)] & 0xFF) == 217)))
			{
				m_FrameCount += 1;

				// m_bIgnoreData blocks only the push; the frame count and the time callback still
				// happen.
				if (!m_bIgnoreData) {
					ffmpegWrapper.getInstance().naPushCustomPacket(data, size, 0, timestamp);
				}

				if (m_CommandInterface != null) {
					m_CommandInterface.TimeCallBack(timestamp);
				}
				break;
			}
		}

		return 0;
	}

	public int DeviceInfo(byte[] data)
	{
		try
		{
			// Decodes the bytes with the platform default charset; on a parse failure the previous
			// m_DevInfo stays in place.
			m_DevInfo = new JSONObject(new String(data));
		}
		catch (JSONException e) {
			Log.w(TAG, "Exception when reading device info", e);
		}

		return 0;
	}

	public int StatusChange(int status)
	{
		m_Status = status;
		// A stop clears device info and closes the current activity before the view handler is
		// told.
		if (status == STATUS_STOPPED) {
			m_DevInfo = null;
			ActivityManager.get().finishActivity();
		}

		// The status value itself is sent as Message.what, so the view handler switches on the
		// STATUS_* constants.
		if(m_NowViewHandler!=null){
			Message msg=new Message();
			msg.what=status;
			m_NowViewHandler.sendMessage(msg);
		 }

		return 0;
	}

	public boolean isOK()
	{
		// True only in the READY and STARTTRANSFER states; WAITING and STOPPED report not OK.
		return (m_Status == STATUS_READY) || (m_Status == STATUS_STARTTRANSFER);
	}

	public int SettingChange(int id, String data)
	{
		// Two separate Message objects are built because one Message cannot be queued twice; the
		// static parser gets every non-empty string even when no setting handler is registered.
		if (!TextUtils.isEmpty(data)) {
			Message msg = new Message();
			msg.what = id;
			msg.obj = data;
			m_StatusHandler.sendMessage(msg);
		}
		if (m_SettingChangeHandler!=null &&!TextUtils.isEmpty(data)) {
			Message msg = new Message();
			msg.what = id;
			msg.obj = data;
			m_SettingChangeHandler.sendMessage(msg);
		}

		return 0;
	}

	/**
	 * Any existing device is closed and replaced. A context given earlier through setContext went
	 * to the old object, and the new one receives only this permission string.
	 */
	public void SetPremission(String premission)
	{
		if (m_DeviceInterface != null) {
			m_DeviceInterface.CloseDevice();
			m_DeviceInterface = null;
		}
		m_DeviceInterface = new AOADevice();
		m_DeviceInterface.SetPremission(premission);
	}

	public void setContext(Context context)
	{
		// Creates the device lazily so setContext and Connect work in either order.
		if (m_DeviceInterface == null) {
			m_DeviceInterface = new AOADevice();
		}
		m_DeviceInterface.setContext(context);
	}

	public int Connect()
	{
		if (m_DeviceInterface == null) {
			m_DeviceInterface = new AOADevice();
		}

		int ret = m_DeviceInterface.Connect();

		// A lost accessory or parcel while the agent reports OK sets the status to STOPPED
		// directly. It bypasses StatusChange, so the view handler is not told and m_DevInfo is
		// kept.
		if ((isOK()) && ((ret == OpenStatus.NO_PARCEL.getValue()) || (ret == OpenStatus.NO_ACCESSORY.getValue()))) {
			m_Status = STATUS_STOPPED;
		}

		return ret;
	}

	public int CloseDevice()
	{
		// With no device object this and the next three delegates return 0, which callers cannot
		// tell apart from a real zero result.
		if (m_DeviceInterface == null) {
			return 0;
		}
		return m_DeviceInterface.CloseDevice();
	}

	public int WriteData(byte[] data, int offset, int size)
	{
		if (m_DeviceInterface == null) {
			return 0;
		}
		return m_DeviceInterface.WriteData(data, offset, size);
	}

	public int ReadData(byte[] data, int offset, int size)
	{
		if (m_DeviceInterface == null) {
			return 0;
		}
		return m_DeviceInterface.ReadData(data, offset, size);
	}

	public int GetLastError()
	{
		if (m_DeviceInterface == null) {
			return 0;
		}
		return m_DeviceInterface.GetLastError();
	}

	/**
	 * A load failure is only logged, so the class still initialises and the first native call then
	 * throws UnsatisfiedLinkError.
	 */
	static
	{
		try
		{
			Log.i(TAG, "Trying to load GPStream.so ...");
			System.loadLibrary("GPStream");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Cannot load GPStream.so ...");
			e.printStackTrace();
		}
	}
}
