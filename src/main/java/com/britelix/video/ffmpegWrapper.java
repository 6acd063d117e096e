package com.britelix.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Java face of the native ffmpeg player/recorder, loaded in the static block. There is one player:
 * ffmpegPlayerView drives it, GPStreamAgent pushes the camera's frames into it.
 * The native side posts its status messages (what = 0 open failed, 1 playing, 2 and 3 ended,
 * 5 and 6 events, 7 and 8 buffering start/end) to the handler set by SetViewHandler.
 */
public class ffmpegWrapper {

	private static final String TAG = "ffmpegWrapper";

	private static ffmpegWrapper mInstance;
	// Read by the native side when it posts a status message.
	private static Handler mViewHandler;

	private Surface mSurface;

	public static synchronized ffmpegWrapper getInstance(){
		if(mInstance == null){
			mInstance = new ffmpegWrapper();
		}
		return mInstance;
	}

	public void SetViewHandler(Handler handler){
		mViewHandler = handler;
	}

	private final GLSurfaceView.Renderer mRenderer = new GLSurfaceView.Renderer() {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			naSurfaceCreated();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			naSurfaceChanged(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			naDrawFrame();
		}
	};

	private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			mSurface = new Surface(surface);
			naSetSurface(mSurface);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			naSetSurface(null);
			if(mSurface != null){
				mSurface.release();
				mSurface = null;
			}
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	};

	public GLSurfaceView.Renderer getGLSurfaceRenderer(){
		return mRenderer;
	}

	public TextureView.SurfaceTextureListener getSurfaceTextureListener(){
		return mSurfaceTextureListener;
	}

	private native void naSurfaceCreated();
	private native void naSurfaceChanged(int width, int height);
	private native void naDrawFrame();
	private native void naSetSurface(Surface surface);

	public native void naSetStreaming(boolean bStreaming);
	public native void naSetReadTimeOut(boolean bReadTimeOut);
	public native void naInitAndPlay(String url, String option);
	public native void naCustomProtocol(String sdk, String userInfo, String url);
	public native void naPlay();
	public native void naPause();
	public native void naResume();
	public native void naStop();
	public native long naGetDuration();
	public native long naGetPosition();
	public native void naSeek(long position);
	public native void naSaveSnapshot(String file);
	public native void naSaveVideo(String file);
	public native boolean naIsSaveVideo();
	public native void naStopSaveVideo();
	// Copies the newest frame into videoData; head gets its width, height and kind
	// (the recorder tags it 2000000 + kind). Returns its size, 0 when there is none.
	public native int naGetVideoData(byte[] videoData, int[] head);
	public native int naSaveMp4(String file, int width, int height, int videoBitRate, int audioSampRate, int audioBitRate, int audioChannel, boolean bStream);
	public native boolean naIsSaveMp4();
	public native boolean naSaveMp4Audio(byte[] pcmData, int size);
	public native int naStopSaveMp4(int timeStamp);
	public native void naSetSilentDownload(boolean bSilent);
	// One encoded frame from the camera, shown by the player.
	public native void naPushCustomPacket(byte[] data, int size, int type, long timestamp);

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
