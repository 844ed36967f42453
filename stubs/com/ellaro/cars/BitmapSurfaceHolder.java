/*
 * Unlike a device holder, lockCanvas() never blocks or locks: it returns a new Canvas on one
 * bitmap, posting only keeps that canvas, and lockCanvas(Rect) and getSurfaceFrame() return null.
 */
package com.ellaro.cars;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stand-in for the device's screen. Robolectric's SurfaceView hands out a holder with no surface,
 * so the game is given this one instead: its Surface always reports valid and each lockCanvas()
 * gives a Canvas that draws into one Bitmap of the given size. The last canvas posted is kept, as
 * a screen keeps the last frame shown. It is not a test of anything.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
    final Bitmap bitmap;
    volatile Canvas posted;
    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            return true;
        }
    };

    public BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(bitmap);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        posted = canvas;
    }

    // The members below are not called by the game; the interface asks for them.
    @Override
    public Canvas lockCanvas(Rect dirty) {
        return null;
    }

    @Override
    public Rect getSurfaceFrame() {
        return null;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
