package com.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the barcode scanner library (README). Put a barcode under the scanner, a file whose
 * bytes are the barcode, and name it with scanner.file:
 *   printf 6901234567892 > /tmp/barcode.txt
 *   mvn -q test -Dtest=BarcodeExample -Dscanner.file=/tmp/barcode.txt
 * It scans once on the hard path (platform 0, libbarcode) and once on the soft SE4500 path
 * (platform 4, BarCodeReader) and prints what reached the ScanCallBack. Not a test: surefire
 * leaves it out unless it is named.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeExample {

	@Test
	public void scan() throws Exception {
		for (String platform : new String[] {"0", "4"}) {
			System.setProperty("scanner.platform", platform);
			final byte[][] result = new byte[1][];
			BarcodeJNI scanner = new BarcodeJNI(new BarcodeJNI.ScanCallBack() {
				public void onScanResults(byte[] data) {
					result[0] = data;
				}
			});
			scanner.Barcode_open();
			scanner.Barcode_StartScan();
			for (long end = System.currentTimeMillis() + 3000; result[0] == null && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
			scanner.Barcode_StopScan();
			scanner.Barcode_Close();
			System.out.println("platform " + platform + (scanner.Scanner2D_Soft ? " (SE4500)" : " (libbarcode)") + ": "
					+ (result[0] == null ? "nothing under the scanner" : new String(result[0], "UTF-8")));
		}
	}
}
