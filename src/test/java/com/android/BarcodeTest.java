/*
 * Scans through BarcodeJNI on platform "0" (Scanner2D_Soft false) and "4" (true), and drives
 * MotoSE4500Device directly. The barcode is the content of a temporary file named by the
 * scanner.file property, and symbology comes from scanner.symbology. One ScanCallBack appends raw
 * results to scans, and the device listener appends text to texts. openJni and openDevice each
 * register a closer that tearDown runs. tearDown also clears the three JVM-wide properties so no
 * test inherits them. waitFor pumps the main looper until the expected count is reached.
 */
package com.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The barcode scanner library through both stand-ins (libbarcode, the SE4500
 * reader), which read the barcode from the file named by scanner.file. Every test that touches
 * BarcodeJNI lives in this class: its native library loads in one class loader per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
	/**
	 * TemporaryFolder gives each test its own files and deletes them after the test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The callback and the test's polling both touch this list, so every access synchronizes on
	 * it.
	 */
	private final List<byte[]> scans = new ArrayList<byte[]>();
	private final List<String> texts = new ArrayList<String>();
	private final BarcodeJNI.ScanCallBack callBack = new BarcodeJNI.ScanCallBack() {
		public void onScanResults(byte[] data) {
			synchronized (scans) {
				scans.add(data);
			}
		}
	};
	private final List<Runnable> closers = new ArrayList<Runnable>();

	@After
	public void tearDown() {
		for (Runnable closer : closers) {
			closer.run();
		}
		// System properties live for the whole JVM, so a file, platform or symbology left set
		// would change the next test's scans.
		System.clearProperty("scanner.file");
		System.clearProperty("scanner.platform");
		System.clearProperty("scanner.symbology");
	}

	/**
	 * Each call creates a new file and repoints scanner.file, so a later call replaces the barcode
	 * without rewriting an earlier file.
	 */
	private void underScanner(byte[] code) throws Exception {
		File file = dir.newFile();
		Files.write(file.toPath(), code);
		System.setProperty("scanner.file", file.getPath());
	}

	/**
	 * The platform must be set before the BarcodeJNI is built and opened. The first test expects
	 * it to pick the path reported by Scanner2D_Soft.
	 */
	private BarcodeJNI openJni(String platform) {
		System.setProperty("scanner.platform", platform);
		final BarcodeJNI jni = new BarcodeJNI(callBack);
		jni.Barcode_open();
		closers.add(new Runnable() {
			public void run() {
				jni.Barcode_Close();
			}
		});
		return jni;
	}

	private MotoSE4500Device openDevice() {
		final MotoSE4500Device device = new MotoSE4500Device(callBack);
		// doOpen must succeed before a listener or start is used. The listener keeps only getData
		// text, and previews are dropped.
		assertTrue(device.doOpen());
		device.setOnScanListener(new MotoSE4500Device.OnScanListener() {
			public void getData(String barcode) {
				texts.add(barcode);
			}

			public void getPreview(Bitmap bitmap) {
			}
		});
		closers.add(new Runnable() {
			public void run() {
				device.doClose();
			}
		});
		return device;
	}

	/** Runs the main looper (and its clock) until the condition holds; fails after 10 s. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, while each round also moves the looper clock by 50 ms.
		// A device time-out measured on the looper can therefore pass within about 200 rounds.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	private byte[] lastScan() {
		synchronized (scans) {
			// Returns null when nothing has arrived yet, which makes assertArrayEquals fail
			// instead of throwing on get.
			return scans.isEmpty() ? null : scans.get(scans.size() - 1);
		}
	}

	private int scanCount() {
		synchronized (scans) {
			return scans.size();
		}
	}

	@Test
	public void scannerDeliversBarcodeOnHardAndSoftPath() throws Exception {
		byte[] code = "6901234567892".getBytes("UTF-8");
		underScanner(code);

		BarcodeJNI hard = openJni("0");
		assertFalse(hard.Scanner2D_Soft);
		// Three bytes written on the open hard path return 3. After Barcode_Close the same call
		// returns -1, as checked below.
		assertEquals(3, hard.Barcode_Write(new byte[] {0x16, 0x54, 0x0d}));
		hard.Barcode_StartScan();
		waitFor(() -> scanCount() == 1);
		assertArrayEquals(code, lastScan());
		hard.Barcode_StopScan();
		hard.Barcode_Close();
		assertEquals(-1, hard.Barcode_Write(new byte[] {0x16}));

		BarcodeJNI soft = openJni("4");
		assertTrue(soft.Scanner2D_Soft);
		soft.Barcode_StartScan();
		// scans accumulates across both scanners, so the soft path's result is the second entry.
		waitFor(() -> scanCount() == 2);
		assertArrayEquals(code, lastScan());
		soft.Barcode_StopScan();
		soft.Barcode_Close();
	}

	@Test
	public void softScannerStartsAgainAfterCloseWhileScanning() throws Exception {
		BarcodeJNI soft = openJni("4");
		soft.Barcode_StartScan();
		soft.Barcode_Close();
		soft.Barcode_open();
		// The file is written only after the reopen, so the scan that arrives must come from the
		// second start.
		underScanner("AFTER-REOPEN".getBytes("UTF-8"));
		soft.Barcode_StartScan();
		waitFor(() -> scanCount() == 1);
		assertEquals("AFTER-REOPEN", new String(lastScan(), "UTF-8"));
	}

	@Test
	public void se4500DecodesBySymbologyAndEndsOnCancelOrTimeOut() throws Exception {
		MotoSE4500Device device = openDevice();

		// others: the first length bytes reach the ScanCallBack
		underScanner("ABC-123".getBytes("UTF-8"));
		device.doStart();
		waitFor(() -> scanCount() == 1);
		assertEquals("ABC-123", new String(lastScan(), "UTF-8"));
		device.doStop();

		// 105: text for the listener, bytes for the ScanCallBack
		System.setProperty("scanner.symbology", "105");
		device.doStart();
		// With symbology 105 the result reaches both the listener and the callback, so the wait
		// needs both counts.
		waitFor(() -> texts.size() == 1 && scanCount() == 2);
		assertEquals("ABC-123", texts.get(0));
		assertEquals("ABC-123", new String(lastScan(), "UTF-8"));
		device.doStop();

		// cancel: a stop during a decode ends it and the next start decodes again
		System.clearProperty("scanner.file");
		System.setProperty("scanner.symbology", "3");
		device.doStart();
		device.doStop();
		shadowOf(Looper.getMainLooper()).idle();
		underScanner("AFTER-CANCEL".getBytes("UTF-8"));
		device.doStart();
		waitFor(() -> scanCount() == 3);
		assertEquals("AFTER-CANCEL", new String(lastScan(), "UTF-8"));
		device.doStop();

		// time-out: nothing under the scanner for 10 s ends the decode
		System.clearProperty("scanner.file");
		device.doStart();
		// Eleven seconds of looper time passes the 10 s limit, so the next start begins a new
		// decode that reads the file written after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		underScanner("AFTER-TIMEOUT".getBytes("UTF-8"));
		device.doStart();
		waitFor(() -> scanCount() == 4);
		assertEquals("AFTER-TIMEOUT", new String(lastScan(), "UTF-8"));

		// After doClose a start delivers nothing: the count is still 4 after a second of looper
		// time.
		device.doClose();
		device.doStart();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(4, scanCount());
	}

	@Test
	public void segmentsOf153AreJoined() throws Exception {
		MotoSE4500Device device = openDevice();
		System.setProperty("scanner.symbology", "153");
		String middle = new String(new char[198]).replace('\0', 'x'); // a length byte over 127
		underScanner(("AB\n" + middle + "\nCDE\n").getBytes("UTF-8"));
		device.doStart();
		waitFor(() -> scanCount() == 1);
		// data: index, count 3, then (2 bytes, length, bytes) per segment: 2 + 5 + 201 + 6 = 214 bytes
		byte[] joined = new byte[214];
		// The expected buffer holds the three segment texts without their newlines, 2 + 198 + 3 =
		// 203 bytes. It is followed by 11 zero bytes to fill the 214 bytes of raw data.
		System.arraycopy(("AB" + middle + "CDE").getBytes("UTF-8"), 0, joined, 0, 203);
		assertArrayEquals(joined, lastScan());
	}

	@Test
	public void textOf105FollowsCodingFormat() throws Exception {
		MotoSE4500Device device = openDevice();
		System.setProperty("scanner.symbology", "105");
		underScanner("条码".getBytes(Charset.forName("GBK")));
		// A format value of 2 is refused with -1. Each named constant is accepted with 0, and the
		// text only matches when the chosen format fits how the file was encoded.
		assertEquals(-1, device.setCodingFormat(2));
		assertEquals(0, device.setCodingFormat(MotoSE4500Device.CODING_FORMAT_GBK));
		device.doStart();
		waitFor(() -> texts.size() == 1);
		assertEquals("条码", texts.get(0));
		device.doStop();

		underScanner("条码".getBytes("UTF-8"));
		assertEquals(0, device.setCodingFormat(MotoSE4500Device.CODING_FORMAT_UNICODE));
		device.doStart();
		waitFor(() -> texts.size() == 2);
		assertEquals("条码", texts.get(1));
	}

	@Test
	public void startOutsideIdleHoldsUntilTheNextStop() throws Exception {
		MotoSE4500Device device = openDevice();
		device.doStart();
		device.doStart(); // still decoding: the device is marked false
		underScanner("HELD".getBytes("UTF-8"));
		// The second start had no effect, so the one scan comes from the first start.
		waitFor(() -> scanCount() == 1);
		// A start after the result still does nothing, and only the stop below lets a start decode
		// again.
		device.doStart();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, scanCount());

		device.doStop();
		device.doStart();
		waitFor(() -> scanCount() == 2);
	}
}
