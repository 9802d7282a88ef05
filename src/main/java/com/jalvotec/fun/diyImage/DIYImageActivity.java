/*
 * Scan screen behind the login gate. A button launches the camera, and the returned thumbnail is
 * run through ZXing's QR reader. The decoded text goes as diy_id to AudioActivity, and any failure
 * shows a rescan prompt. The header user button opens UserActivity.
 */
package com.jalvotec.fun.diyImage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalvotec.fun.LoginBaseActivity;
import com.jalvotec.fun.R;
import com.jalvotec.fun.audio.AudioActivity;
import com.jalvotec.fun.user.UserActivity;

/**
 * 扫描页面：用相机拍下DIY图片，识别其中二维码（图片的diy_id）并打开音频页面
 */
public class DIYImageActivity extends LoginBaseActivity {

	/**
	 * Request code that onActivityResult matches to recognise its own capture.
	 */
	private static final int REQUEST_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diyimage);

		findViewById(R.id.head_user).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DIYImageActivity.this, UserActivity.class));
			}
		});
		findViewById(R.id.index_scan_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No output URI is given, so the camera returns only a small bitmap in the "data"
				// extra.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other requests, cancelled captures and results without extras.
		if (requestCode != REQUEST_CAPTURE || resultCode != RESULT_OK || data == null
				|| data.getExtras() == null) {
			return;
		}
		// A missing bitmap gives null, and the exception that follows is handled by the catch
		// below.
		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// One ARGB int per pixel; a 160×120 thumbnail needs 19200 ints.
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			// HybridBinarizer turns luminance into black and white. decode throws when no QR code
			// is found, which leads to the rescan prompt.
			String diyId = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
			Intent intent = new Intent(this, AudioActivity.class);
			intent.putExtra("diy_id", diyId);
			startActivity(intent);
		} catch (Exception e) {
			showMSG(getString(R.string.rescan_remind));
		}
	}
}
