package com.britelix.video;

import android.util.Log;

/**
 * Writes an .mp4 from frames handed to it, through the native ffmpeg library loaded in the static
 * block. The native side reports the saving progress through onProcessNative.
 */
public class VideoRecorder {

	private static final String TAG = "VideoRecorder";

	/**
	 * type 0: saving begins, value is the total; 1: value is the progress; 2: saving is done.
	 */
	public interface OnProcessListener {
		void onProccess(int type, int value);
	}

	private OnProcessListener mProcessListener;

	public void setProcessListener(OnProcessListener listener){
		mProcessListener = listener;
	}

	public boolean saveMp4Begin(String file, int videoBitRate, int width, int height, int audioBitRate, int audioSampleRate, int audioChannel){
		return naSaveMp4Begin(file, videoBitRate, width, height, audioBitRate, audioSampleRate, audioChannel);
	}

	/**
	 * type 3000001 is microphone PCM, 2000000 + kind a video frame of width x height.
	 */
	public void saveMp4Frame(byte[] data, int size, int type, int width, int height){
		naSaveMp4Frame(data, size, type, width, height);
	}

	/**
	 * bCancel true drops the recording (the caller deletes the file).
	 */
	public void saveMp4Finish(boolean bCancel){
		naSaveMp4Finish(bCancel);
	}

	// Called by the native side.
	private void onProcessNative(int type, int value){
		if(mProcessListener != null){
			mProcessListener.onProccess(type, value);
		}
	}

	private native boolean naSaveMp4Begin(String file, int videoBitRate, int width, int height, int audioBitRate, int audioSampleRate, int audioChannel);
	private native void naSaveMp4Frame(byte[] data, int size, int type, int width, int height);
	private native void naSaveMp4Finish(boolean bCancel);

	static
	{
		try
		{
			Log.i(TAG, "Trying to load ffmpegWrapper.so ...");
			System.loadLibrary("ffmpegWrapper");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Cannot load ffmpegWrapper.so ...");
			e.printStackTrace();
		}
	}
}
