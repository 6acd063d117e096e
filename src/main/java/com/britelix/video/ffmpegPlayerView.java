/*
 * A RelativeLayout that hosts the video surface for a native player reached through the
 * ffmpegWrapper singleton, with a centred loading spinner. initVideoView must run first to create
 * a GLSurfaceView or TextureView wired to the wrapper. onResumeView then registers the handler
 * through which the player reports events and, in GL mode, starts a thread that requests frames.
 * open and forceopen start playback and set mbOpen; handler events set mbPlay and clear both flags
 * on end or error. Most controls do nothing until mbOpen is true.
 */
package com.britelix.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ffmpegPlayerView extends RelativeLayout {
    /**
     * Null until initVideoView runs; it is cast to GLSurfaceView whenever mbTextureView is false.
     */
    private View mVideoView = null;
    private ProgressBar mLoadProgressBar;
    private boolean mbTextureView = false;
    private boolean mIsLive = false;
    /**
     * Set by the open methods and cleared by close and by handler events 0, 2 and 3.
     */
    private boolean mbOpen = false;
    /**
     * Set by handler event 1 and by resume; cleared by pause, close and events 2 and 3.
     */
    private boolean mbPlay = false;
    private OnVidePlayerListener mPlayerListener;
    /**
     * open compares against this URL to avoid reinitialising a stream that is already open.
     */
    private String mPlayUrl;
    public ffmpegPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ffmpegPlayerView(Context context) {
        this(context,null);
    }

    public ffmpegPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Adds child views on every call, so it should run once per view.
     */
    public void initVideoView(boolean bTextureView)
    {
        Context context = getContext();
        mbTextureView = bTextureView;
        // Devices below ICE_CREAM_SANDWICH_MR1 always get the GL path, even when bTextureView is
        // true.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
            mbTextureView = false;
        }
        //GLSurfaceView
        if( !mbTextureView )
        {
            GLSurfaceView glSurfaceView = new GLSurfaceView(context);
            //设置context版本为2.0
            glSurfaceView.setEGLContextClientVersion(2);//对于OpenGl ES2.0
            glSurfaceView.setRenderer(ffmpegWrapper.getInstance().getGLSurfaceRenderer());
            // Frames are drawn only when requestRender is called, which RenderThread does about
            // every 24 ms.
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            mVideoView = glSurfaceView;
        }
        else
        {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(ffmpegWrapper.getInstance().getSurfaceTextureListener());
            mVideoView = textureView;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mVideoView, layoutParams);

        mLoadProgressBar = new ProgressBar(context);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.addRule(CENTER_IN_PARENT);
        addView(mLoadProgressBar, layoutParams1);

        // The spinner stays hidden until the handler receives event 7.
        mLoadProgressBar.setVisibility(GONE);


    }

    public void setOnVidePlayerListener(OnVidePlayerListener listener)
    {
        mPlayerListener = listener;
    }

    /**
     * Unlike open, there is no same-URL shortcut here, so the native player is always
     * reinitialised.
     */
    public void forceopen(String url, boolean readTimeOut){
        if (TextUtils.isEmpty(url))
            return;

        mIsLive = url.startsWith("http://") && url.endsWith(".m3u8")
                || url.startsWith("rtmp://")
                || url.startsWith("rtsp://");
        mPlayUrl=url;
        ffmpegWrapper.getInstance().naSetStreaming(mIsLive);
        ffmpegWrapper.getInstance().naSetReadTimeOut(readTimeOut);
        ffmpegWrapper.getInstance().naInitAndPlay(url,"");
        mbOpen = true;
    }
    public boolean open(String url, boolean readTimeOut) {
        if (TextUtils.isEmpty(url))
            return false;
        // Reopening the open URL only calls play when it is not playing, and skips native
        // reinitialisation.
        if (!TextUtils.isEmpty(url) && url.equals(mPlayUrl) && mbOpen) {
            if (!mbPlay)
                play();
            return true;
        }
        mIsLive = url.startsWith("http://") && url.endsWith(".m3u8")
                || url.startsWith("rtmp://")
                || url.startsWith("rtsp://");
        mPlayUrl=url;
        ffmpegWrapper.getInstance().naSetStreaming(mIsLive);
        ffmpegWrapper.getInstance().naSetReadTimeOut(readTimeOut);
        ffmpegWrapper.getInstance().naInitAndPlay(url,"");
        mbOpen = true;
        return true;
    }
    /**
     * Always treated as live; mPlayUrl is left unchanged.
     */
    public void openCustomProtocol(String sdk,String userInfo,String url ){
        mIsLive = true;
        ffmpegWrapper.getInstance().naCustomProtocol(sdk,userInfo,url);
        mbOpen = true;
    }
    public boolean isOpen(){
        return mbOpen;
    }
    /**
     * Does not set mbPlay itself; that happens when the handler receives event 1. The spinner is
     * hidden here only if playback was already flagged.
     */
    public void play(){
        if( !mbOpen )
            return;
        ffmpegWrapper.getInstance().naPlay();
        if( isPlay() && mLoadProgressBar.getVisibility() == View.VISIBLE){
            mLoadProgressBar.setVisibility(GONE);
        }
        if( !mbTextureView )
            ((GLSurfaceView)mVideoView).onResume();
    }
    /**
     * pause and resume change mbPlay locally, without waiting for a handler event.
     */
    public void pause(){
        if( !mbOpen)
            return;
        if( mbPlay ){
            ffmpegWrapper.getInstance().naPause();
            mbPlay = false;
        }
    }
    public void resume(){
        if(mbOpen && !mbPlay) {
            ffmpegWrapper.getInstance().naResume();
            mbPlay = true;
        }
    }
    public void close(){
        // The flags are cleared before naStop, so controls called afterwards return early.
        mbOpen = false;
        mbPlay = false;
        ffmpegWrapper.getInstance().naStop();
    }

    public boolean isPlay(){
        return mbPlay;
    }

    public long getDuration(){
        // Queries the native player even when nothing is open, unlike getPosition, which returns
        // 0.
        return ffmpegWrapper.getInstance().naGetDuration();
    }
    public long getPosition(){
        if( !mbOpen )
            return 0;
        else
            return ffmpegWrapper.getInstance().naGetPosition();
    }
    public void seek(long seek){
        if(!mbOpen)
            return;
        ffmpegWrapper.getInstance().naSeek(seek);
    }
    public void SnapShot(String strFile){
        if(!mbOpen)
            return;
        ffmpegWrapper.getInstance().naSaveSnapshot(strFile);
    }
    public void startRecorder(String strFile){
       if(!mbOpen)
           return;
       ffmpegWrapper.getInstance().naSaveVideo(strFile);
    }
    public boolean isRecorder(){
        if(!mbOpen)
            return false;
        return  ffmpegWrapper.getInstance().naIsSaveVideo();
    }
    public void stopRecorder(){
        if(!mbOpen)
            return;
        ffmpegWrapper.getInstance().naStopSaveVideo();
    }

    /**
     * This and the MP4 methods below forward to the wrapper without checking mbOpen.
     */
    public int getVideoData(byte[] videoData, int[] head) {
        return ffmpegWrapper.getInstance().naGetVideoData(videoData, head);
    }
    public int SaveMp4(String strFile,int iWidth, int iHeight, int iVideoBitRate, int iAudioSampRate,int iAudioBitRate, int iAudioChannel,boolean bStream){
        return ffmpegWrapper.getInstance().naSaveMp4(strFile,iWidth,iHeight,iVideoBitRate,iAudioSampRate,iAudioBitRate,iAudioChannel,bStream);
    }
    public boolean IsSaveMp4() {
        return ffmpegWrapper.getInstance().naIsSaveMp4();
    }
    public boolean SaveMp4Audio( byte[] pcmData, int iSize) {
         return ffmpegWrapper.getInstance().naSaveMp4Audio(pcmData, iSize);
    }
    public int StopSaveMp4(int timeStamp) {
        return ffmpegWrapper.getInstance().naStopSaveMp4(timeStamp);
    }
    /**
     * The listener receives the handler's event code as iEvent, and iParam is always 0.
     */
    public interface OnVidePlayerListener{
        void onStatus(int iEvent, long iParam);
    }
    public void SetSilentDownload(boolean bSilent){
        ffmpegWrapper.getInstance().naSetSilentDownload(bSilent);
    }
    /**
     * Handler's no-argument constructor binds to the looper of the thread that builds this view;
     * the wrapper receives it through SetViewHandler in onResumeView.
     */
    private Handler mffmpegWrapperHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case 0: // open failed
                {
                    // Clears mbOpen but leaves mbPlay unchanged.
                    mbOpen = false;
                    if( mPlayerListener != null )
                        mPlayerListener.onStatus(msg.what,0);
                }
                break;
                // Events 7 and 8 only toggle the spinner and are not passed to the listener.
                case 8: // buffering ended
                {
                    mLoadProgressBar.setVisibility(GONE);
                }
                break;
                case 7: // buffering started
                    mLoadProgressBar.setVisibility(VISIBLE);
                    break;
                // Events 5 and 6 are only forwarded.
                case 5:
                case 6:
                if( mPlayerListener != null )
                    mPlayerListener.onStatus(msg.what,0);
                break;
                case 2:{
                    // The listener is called before the flags are cleared, so isOpen and isPlay
                    // still return true inside the callback.
                    if( mPlayerListener != null )
                        mPlayerListener.onStatus(msg.what,0);
                    mbOpen = false;
                    mbPlay = false;
                }
                break;
                case 3:{
                    if( mPlayerListener != null )
                        mPlayerListener.onStatus(msg.what,0);
                    mbOpen = false;
                    mbPlay = false;
                }
                break;
                case 1:{ // opened and playing
                    mbPlay = true;
                    // With no listener registered, a stream that reports it has started is closed
                    // at once.
                    if (mPlayerListener != null)
                        mPlayerListener.onStatus(msg.what, 0);
                    else {
                        Log.e("ffmpegJNI", "+++++++++++++++++++++++++++++++++++");
                        close();
                    }
                }
                break;
            }
        }
    };
    public void onPauseView()
    {
        // Stops only frame requests; native playback continues.
        if( !mbTextureView )
            stopRender();
    }
    public void onResumeView(){
        // Registered on every resume, so events reach this view's handler.
        ffmpegWrapper.getInstance().SetViewHandler(mffmpegWrapperHandler);
        if( !mbTextureView )
            startRender();
    }
    private RenderThread mRenderThread = null;
    public void startRender(){
        // At most one thread is kept; stopRender only sets its exit flag, and the thread ends
        // after its current sleep.
        if(mRenderThread == null) {
            mRenderThread = new RenderThread();
            mRenderThread.start();
        }
    }
    public void stopRender()
    {
        if(mRenderThread != null){
            mRenderThread.stopThread();
            mRenderThread = null;
        }
    }
    class RenderThread extends Thread {
        /**
         * volatile because these flags are written on one thread and read on another.
         */
        private volatile boolean mbRunning = false;
        private volatile boolean mbExitFlag = false;
        @Override
        public void run() {
            while (!mbExitFlag){
                mbRunning = true;
                ((GLSurfaceView)mVideoView).requestRender();
                //兼容低端机 休眠限定刷新频率
                try {
                    // About 41 render requests per second at most (1000 / 24), plus the time each
                    // requestRender takes.
                    Thread.sleep(24);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short; the loop ends only through
                    // mbExitFlag.
                    e.printStackTrace();
                }
            }
            mbRunning = false;
            // Resets the flags once the loop has ended.
            mbExitFlag = false;
        }
        public void stopThread(){
            mbExitFlag = true;
        }
        public synchronized void start() {
            super.start();
            mbExitFlag = false;
        }
        public boolean isStarted(){
            return mbRunning;
        }
    }
}
