/*
 * Scans a team QR code. The camera is opened in onCreate and its preview is attached to the
 * SurfaceView once the surface exists. zxing tries to decode every preview frame, and the first
 * frame that decodes finishes the screen with the decoded text as the "compID" extra. The camera
 * is released in onDestroy.
 */
package com.talvalor.officeeight.activity.setting;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talvalor.officeeight.application.BaseActivity;
import com.talvalor.officeeight.R;

import java.io.IOException;

/**
 * 扫描团队二维码：相机预览帧交给 zxing 解码，解出的文字作为 compID 返回
 */
public class QRCodeScanningActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_scanning);
		initTitle("扫一扫");
		camera = Camera.open();
		// Frames only arrive after startPreview in surfaceCreated, so registering the callback
		// here comes in time for the first one.
		camera.setPreviewCallback(this);
		((SurfaceView) findViewById(R.id.surface)).getHolder().addCallback(this);
	}

	@Override
	protected void onDestroy() {
		// The callback is cleared before release, so no frame reaches this activity once the
		// camera is released.
		camera.setPreviewCallback(null);
		camera.release();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A preview display can only be set once the surface exists, which is why the preview
			// starts here and not in onCreate.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview stops when its surface goes away, and release is still left to onDestroy.
		camera.stopPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The crop spans the whole frame (0, 0, width, height). The source reads only the first
		// width*height bytes as luminance, which is the Y plane of a YUV frame, and false means
		// the image is not mirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			String compID = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			// The decoded text goes back to the caller unchanged, and the caller's test puts it
			// into the team search field.
			Intent intent = new Intent();
			intent.putExtra("compID", compID);
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// 这一帧没有二维码，等下一帧
		}
	}
}
