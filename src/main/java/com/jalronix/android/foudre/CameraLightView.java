package com.jalronix.android.foudre;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview that measures the light of every frame (the sum of its luminance bytes) and
 * reports a flash when a frame's light passes the threshold. In photo-only mode the flash frame
 * and the next four are kept before the flash is reported.
 */
public class CameraLightView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnLightListener {
        void onLightDetected();
    }

    private Camera camera;
    private int width, height;
    private long localMax;
    // No frame is a flash until PhotosoundActivity has computed a threshold.
    private float seuil = Float.MAX_VALUE;
    private boolean photoOnly;
    private Bitmap bitmap;
    private Bitmap[] savedBitmaps = new Bitmap[5];
    private int savedCount;
    private OnLightListener lightListener;

    public CameraLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The size must be read before the preview starts, because onPreviewFrame and toBitmap
        // index by it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback is cleared before release so that no frame reaches a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Only the first width*height bytes, the luminance plane, count. A 640x480 frame tops out at
     * 307200 * 255 = 78336000, well inside a long.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {
        long light = 0;
        for (int i = 0; i < width * height; i++)
            light += data[i] & 0xFF;
        if (light > localMax)
            localMax = light;
        // This is checked before the threshold so that frames inside a capture are stored, not
        // taken as new flashes.
        if (savedCount > 0) {
            // Photo-only: the frames after the flash, until five are held.
            savedBitmaps[savedCount++] = toBitmap(data);
            if (savedCount == savedBitmaps.length) {
                // The count is reset before the listener runs, so the next frame is tested against
                // the threshold again.
                savedCount = 0;
                lightListener.onLightDetected();
            }
        } else if (light > seuil) {
            bitmap = toBitmap(data);
            if (photoOnly) {
                // A fresh array each time leaves any array already handed out by getbitmapsaved
                // with its own frames.
                savedBitmaps = new Bitmap[5];
                savedBitmaps[savedCount++] = bitmap;
            } else {
                // The listener must be set before any frame passes the threshold.
                lightListener.onLightDetected();
            }
        }
    }

    /** NV21 frame (luminance plane, then interleaved V and U at half resolution) to ARGB. */
    private Bitmap toBitmap(byte[] data) {
        int[] pixels = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = data[j * width + i] & 0xFF;
                // Each 2x2 pixel block shares one V,U pair. With width 4 and height 2, pixel (3,1)
                // reads 8 + 0*4 + 2 = 10.
                int uv = width * height + (j / 2) * width + (i & ~1);
                int v = (data[uv] & 0xFF) - 128;
                int u = (data[uv + 1] & 0xFF) - 128;
                // The sums can leave 0..255, so every channel is clamped before it is packed.
                pixels[j * width + i] = 0xFF000000 | clamp(y + 1.402f * v) << 16
                        | clamp(y - 0.344f * u - 0.714f * v) << 8 | clamp(y + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Each call returns the brightest frame since the previous call and starts a new peak.
     */
    public long getlocalmax() {
        long max = localMax;
        localMax = 0;
        return max;
    }

    public void setseuil(float seuil) {
        this.seuil = seuil;
    }

    public void setphotoonly(boolean photoOnly) {
        this.photoOnly = photoOnly;
    }

    public void setOnLightListener(OnLightListener listener) {
        this.lightListener = listener;
    }

    public Bitmap getbitmap() {
        return bitmap;
    }

    public Bitmap[] getbitmapsaved() {
        return savedBitmaps;
    }

    public int getwidth() {
        return width;
    }

    public int getheight() {
        return height;
    }
}
