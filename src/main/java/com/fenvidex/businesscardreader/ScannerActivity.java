package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads a QR code from the camera preview frames.
 * Returns RESULT_OK with the extras "content" (the decoded text) and "format" ("QR_CODE").
 */
public class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String LOG_TAG = "ScannerActivity";

    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_FORMAT = "format";

    private final QRCodeReader qrCodeReader = new QRCodeReader();
    private Camera camera = null;
    private SurfaceHolder surfaceHolder = null;
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_scanner_screens);

        SurfaceView preview = (SurfaceView) findViewById(R.id.scannerPreview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (done || isFinishing()) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (Exception e) {
            Log.e(LOG_TAG, "onResume camera E: " + e.getMessage());
        }
        if (camera == null) {
            Toast.makeText(this, R.string.scr_camera_unavailable, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(LOG_TAG, "startPreview E: " + e.getMessage());
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // a preview frame in the camera's default NV21 format: its first width*height bytes are the luminance
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (done || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        Result result = decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false));
        if (result != null) {
            returnResult(result);
        }
    }

    private Result decode(LuminanceSource source) {
        try {
            return qrCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // no QR code in this frame
            return null;
        } finally {
            qrCodeReader.reset();
        }
    }

    private void returnResult(Result result) {
        done = true;
        Log.d(LOG_TAG, "returnResult format: " + result.getBarcodeFormat());
        releaseCamera();
        Intent data = new Intent();
        data.putExtra(EXTRA_CONTENT, result.getText());
        data.putExtra(EXTRA_FORMAT, result.getBarcodeFormat().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
