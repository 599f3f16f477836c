// Stand-in for QRCodeReaderView's com.dlazaro66.qrcodereaderview.QRCodeReaderView: a camera preview whose frames ZXing decodes.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the first back camera's preview and passes one preview frame at a time to a single
 * background ZXing decoder; frames that arrive during a decode are dropped. A decoded text and its
 * points reach the listener on the main thread, and only while decoding is still enabled. The
 * camera opens once startCamera has been called and the surface exists, and closes when either
 * goes.
 */
@SuppressWarnings("deprecation")
public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "qr-decoder");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean decodingFrame = new AtomicBoolean();
    private final QRCodeReader reader = new QRCodeReader();
    private final Runnable focusTask = () -> {
        forceAutoFocus();
        scheduleAutoFocus();
    };
    private volatile OnQRCodeReadListener listener;
    private volatile boolean decodingEnabled = true;
    private long autofocusInterval = 5000L;
    private Camera camera;
    private boolean cameraWanted;
    private boolean surfaceReady;

    public QRCodeReaderView(Context context) {
        this(context, null);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        decodingEnabled = enabled;
    }

    public void setAutofocusInterval(long intervalMillis) {
        autofocusInterval = intervalMillis;
        scheduleAutoFocus();
    }

    public void forceAutoFocus() {
        if (camera != null) {
            try {
                camera.autoFocus(null);
            } catch (RuntimeException ignored) {
                // focusing is best effort
            }
        }
    }

    public void startCamera() {
        cameraWanted = true;
        openCamera();
    }

    public void stopCamera() {
        cameraWanted = false;
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (!decodingEnabled || listener == null || data == null || !decodingFrame.compareAndSet(false, true)) {
            return;
        }
        Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            decodingFrame.set(false);
            return;
        }
        int w = size.width;
        int h = size.height;
        // Points are only scaled by view size over preview size, with no turn for the 90-degree
        // display orientation; the library rotates and mirrors them into view coordinates.
        float sx = getWidth() > 0 ? getWidth() / (float) w : 1f;
        float sy = getHeight() > 0 ? getHeight() / (float) h : 1f;
        decoder.execute(() -> {
            try {
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false))));
                ResultPoint[] rp = result.getResultPoints();
                PointF[] points = new PointF[rp == null ? 0 : rp.length];
                for (int i = 0; i < points.length; i++) {
                    points[i] = new PointF(rp[i].getX() * sx, rp[i].getY() * sy);
                }
                main.post(() -> {
                    OnQRCodeReadListener l = listener;
                    if (l != null && decodingEnabled) {
                        l.onQRCodeRead(result.getText(), points);
                    }
                });
            } catch (ReaderException | RuntimeException ignored) {
                // no code in this frame
            } finally {
                reader.reset();
                decodingFrame.set(false);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseCamera();
        super.onDetachedFromWindow();
    }

    private void openCamera() {
        if (!cameraWanted || !surfaceReady || camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
            scheduleAutoFocus();
        } catch (Exception e) {
            releaseCamera();
        }
    }

    private void releaseCamera() {
        main.removeCallbacks(focusTask);
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (RuntimeException ignored) {
                // already released
            }
            camera = null;
        }
    }

    private void scheduleAutoFocus() {
        main.removeCallbacks(focusTask);
        if (camera != null && autofocusInterval > 0) {
            main.postDelayed(focusTask, autofocusInterval);
        }
    }
}
