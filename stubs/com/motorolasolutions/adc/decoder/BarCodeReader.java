// Stand-in for the Motorola SE4500 imager's BarCodeReader (a device, driven by
// com.android.MotoSE4500Device), with the members that class calls. It decodes the barcode the user
// has put "under the scanner": the file named by the system property scanner.file (its bytes are the
// barcode; no property, no file or an empty file = nothing under the scanner), reported with the
// symbology number in scanner.symbology (default 3). Symbology 153 reports the file's lines as
// segments: data[0] index 0, data[1] segment count, then per segment 2 bytes (its number), a length
// byte and the bytes. Results arrive through DecodeCallback on the looper of the thread that opened
// the reader; a decode with nothing found ends after 10 s with length 0, a stopped decode with -1.
package com.motorolasolutions.adc.decoder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class BarCodeReader {
	public interface DecodeCallback {
		void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);
	}

	public interface PictureCallback {
		void onPictureTaken(byte[] data, BarCodeReader reader);
	}

	private static final int BCR_SUCCESS = 0;
	private static final int BCR_ERROR = -1;
	private static final int DECODE_STATUS_TIMEOUT = 0;
	private static final int DECODE_STATUS_CANCELED = -1;
	private static final long DECODE_TIMEOUT_MS = 10000;
	private static final long POLL_MS = 50;

	private static BarCodeReader sOpened;

	private final Handler mHandler;
	private final Map<Integer, Integer> mParams = new HashMap<Integer, Integer>();
	private DecodeCallback mDecodeCallback;
	private boolean mReleased;
	private int mSession;
	private boolean mDecoding;

	private BarCodeReader(Looper looper) {
		mHandler = new Handler(looper);
	}

	/** Opens the reader; it serves one client at a time, like the camera it is built on. */
	public static synchronized BarCodeReader open(int readerId) {
		if (sOpened != null) {
			throw new RuntimeException("Fail to connect to BarCodeReader " + readerId + ": in use");
		}
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		sOpened = new BarCodeReader(looper);
		return sOpened;
	}

	public void setDecodeCallback(DecodeCallback cb) {
		mDecodeCallback = cb;
	}

	public int setParameter(int paramNum, int paramVal) {
		checkOpen();
		mParams.put(paramNum, paramVal);
		return BCR_SUCCESS;
	}

	/** The value last set for that parameter, or BCR_ERROR for one never set. */
	public int getNumParameter(int paramNum) {
		checkOpen();
		Integer value = mParams.get(paramNum);
		return value == null ? BCR_ERROR : value;
	}

	/** Looks for a barcode under the scanner until one is found, the decode is stopped or it times out. */
	public void startDecode() {
		checkOpen();
		if (mDecoding) {
			return;
		}
		mDecoding = true;
		final int session = ++mSession;
		final long end = SystemClock.uptimeMillis() + DECODE_TIMEOUT_MS;
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDecoding || session != mSession) {
					return;
				}
				byte[] code = underScanner();
				if (code.length > 0) {
					int symbology = Integer.getInteger("scanner.symbology", 3);
					byte[] data = symbology == 153 ? segments(code) : code;
					finish(symbology, data.length, data);
				} else if (SystemClock.uptimeMillis() >= end) {
					finish(0, DECODE_STATUS_TIMEOUT, new byte[0]);
				} else {
					mHandler.postDelayed(this, POLL_MS);
				}
			}
		});
	}

	/** Stops a running decode, which then reports DECODE_STATUS_CANCELED. */
	public void stopDecode() {
		checkOpen();
		if (mDecoding) {
			mSession++;
			mHandler.post(new Runnable() {
				public void run() {
					finish(0, DECODE_STATUS_CANCELED, new byte[0]);
				}
			});
		}
	}

	/** The image of the last decode; this reader has no image sensor, so it holds none. */
	public byte[] getLastDecImage() {
		checkOpen();
		return new byte[0];
	}

	/** No preview runs on this reader: nothing to stop. */
	public void stopPreview() {
		checkOpen();
	}

	/** This reader has no image sensor: the picture it hands back is empty. */
	public void takePicture(PictureCallback cb) {
		checkOpen();
		if (cb != null) {
			cb.onPictureTaken(new byte[0], this);
		}
	}

	public void release() {
		synchronized (BarCodeReader.class) {
			mReleased = true;
			mDecoding = false;
			mSession++;
			if (sOpened == this) {
				sOpened = null;
			}
		}
	}

	private void finish(int symbology, int length, byte[] data) {
		if (!mDecoding || mReleased) {
			return;
		}
		mDecoding = false;
		if (mDecodeCallback != null) {
			mDecodeCallback.onDecodeComplete(symbology, length, data, this);
		}
	}

	private void checkOpen() {
		if (mReleased) {
			throw new RuntimeException("Method called after release()");
		}
	}

	private static byte[] underScanner() {
		String path = System.getProperty("scanner.file");
		try {
			return path == null ? new byte[0] : Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	private static byte[] segments(byte[] code) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count = 0;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int start = 0;
		for (int i = 0; i <= code.length; i++) {
			if (i == code.length || code[i] == '\n') {
				if (i > start) {
					body.write(0);
					body.write(count);
					body.write(i - start);
					body.write(code, start, i - start);
					count++;
				}
				start = i + 1;
			}
		}
		out.write(0);
		out.write(count);
		out.write(body.toByteArray(), 0, body.size());
		return out.toByteArray();
	}
}
