package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code: from the camera preview frames, or from an image given as the intent data.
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

        Uri imageUri = getIntent().getData();
        if (imageUri != null) {
            Result result = decodeImage(imageUri);
            if (result != null) {
                returnResult(result);
            } else {
                Toast.makeText(this, R.string.scr_qr_not_found, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }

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
                0, 0, size.width, size.height, false), false);
        if (result != null) {
            returnResult(result);
        }
    }

    private Result decodeImage(Uri imageUri) {
        try {
            InputStream in = getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                Log.e(LOG_TAG, "decodeImage: not an image " + imageUri);
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return decode(new RGBLuminanceSource(width, height, pixels), true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "decodeImage E: " + e.getMessage());
            return null;
        }
    }

    private Result decode(LuminanceSource source, boolean tryHarder) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (tryHarder) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        try {
            return qrCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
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
