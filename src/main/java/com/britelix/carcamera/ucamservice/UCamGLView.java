package com.britelix.carcamera.ucamservice;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the car camera's picture: the camera library draws each frame into this view's GL
 * surface. Drawing runs only between startRender() and stopRender(), called from the screens'
 * onResume and onPause.
 */
public class UCamGLView extends GLSurfaceView {

	private final Renderer mRenderer = new Renderer() {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			GLES20.glClearColor(0f, 0f, 0f, 1f);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			UCamDevice.get().onSurfaceChanged(width, height, this);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Nothing drawn (camera not started): show black.
			if(!UCamDevice.get().onDrawFrame(this)){
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
		}
	};

	public UCamGLView(Context context) {
		this(context, null);
	}

	public UCamGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void startRender(){
		onResume();
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	public void stopRender(){
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		onPause();
	}
}
