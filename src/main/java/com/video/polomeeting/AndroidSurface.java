/*
 * A SurfaceView that registers a SurfaceHolder callback from each of its constructors, so that
 * mSurfaceHolder points at the live surface while it exists. The holder is stored when the surface
 * is created and cleared when it is destroyed. Context-menu and key-down events are only logged
 * before the default SurfaceView handling runs.
 */
package com.video.polomeeting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidSurface extends SurfaceView {
	/**
	 * Null before the surface is first created and again after it is destroyed, so readers must
	 * check it before use.
	 */
	public SurfaceHolder mSurfaceHolder;
	private Context mContext;

	private native void surfaceRelease();

	// Implement this interface to receive information about changes to the surface.
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback(){
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
			Log.d("surfaceCreate", "surface create");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceHolder = null;
		}
	};


	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		Log.d("log", "menu");
		super.onCreateContextMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("log", "surface onKeyDown");
		return super.onKeyDown(keyCode, event);
	}

	public AndroidSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView(context);
	}

	public AndroidSurface(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initVideoView(context);
	}

	public AndroidSurface(Context context) {
		super(context);
		initVideoView(context);
	}

	/**
	 * Each constructor ends here, so holder tracking starts as soon as the view is built.
	 */
	private void initVideoView(Context context) {
		Log.d("surface", "initVideoView");
		mContext = context;
		getHolder().addCallback(mSHCallback);
	}
}
