/*
 * Stand-in for CaptureActivity, the QR code scanner of ZXing's Barcode Scanner app (not served
 * as a library; the camera scanner is a device and is not rebuilt): a plain activity that says
 * no scanner is present.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("QR scanner stand-in: no camera scanner in this build");
        setContentView(text);
    }
}
