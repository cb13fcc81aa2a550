/*
 * Backs each SurfaceView's holder with a bitmap the size of the view, and sends surfaceCreated,
 * surfaceChanged and surfaceDestroyed from updateSurface. Unlike a device, lockCanvas takes no
 * lock, and unlockCanvasAndPost does nothing because the drawing already lands in the bitmap that
 * getBitmap returns.
 */
package com.video.polomeeting.stubs;

import java.util.ArrayList;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a device's display surface, which Robolectric lacks: each SurfaceView's holder is
 * backed by a bitmap of the view's size, made (surfaceCreated, surfaceChanged) once the view has its
 * size, as a device does, and dropped (surfaceDestroyed) when the view leaves its window. What is
 * drawn through lockCanvas stays in the bitmap.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final BitmapHolder holder = new BitmapHolder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** SurfaceView calls this when its frame or visibility changes, and when it leaves its window. */
	@Implementation
	protected void updateSurface() {
		int width = view.getWidth(), height = view.getHeight();
		Bitmap old = holder.bitmap;
		if (old != null && !ReflectionHelpers.<Boolean>getField(view, "mAttachedToWindow")) {
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				callback.surfaceDestroyed(holder);
			holder.bitmap = null;
			return;
		}
		if (width == 0 || height == 0 || old != null && old.getWidth() == width && old.getHeight() == height)
			return;
		holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (old == null)
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
	}

	/** The picture on the surface. */
	public Bitmap getBitmap() {
		return holder.bitmap;
	}

	private static class BitmapHolder extends FakeSurfaceHolder {
		Bitmap bitmap;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			Canvas canvas = new Canvas(bitmap);
			if (dirty != null)
				canvas.clipRect(dirty);
			return canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}
}
