/*
 * Drives a BarCodeReader through open, start, stop and close, and turns its decode callbacks into
 * byte arrays for a BarcodeJNI.ScanCallBack and into strings and bitmaps for an optional
 * OnScanListener. doStart and doStop return at once while mScanEnable is false, so doOpen must
 * succeed first. The state field and mIsDecoding together allow one decode at a time: doStart
 * moves idle to STATE_DECODE, and setIdle or onDecodeComplete bring it back. onDecodeComplete
 * clears mIsDecoding for every outcome.
 */
package com.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.motorolasolutions.adc.decoder.BarCodeReader;

import java.io.UnsupportedEncodingException;

public class MotoSE4500Device implements BarCodeReader.DecodeCallback
{
	private final static String TAG = "012";

	private final static int STATE_IDLE = 0;

	private final static int STATE_DECODE = 1;

	private final static int STATE_HANDSFREE = 2;

	private final static int STATE_PREVIEW = 3;

	private final static int STATE_SNAPSHOT = 4;

	private final static int STATE_VIDEO = 5;

	private final static int STATE_FALSE = 6;

	private final static boolean DEBUG = true;

	private BarCodeReader mBarCodeReader;

	private Context mContext;

	private OnScanListener mOnScanListener;

	private boolean mScanEnable = false;

	private boolean mIsDecoding = false;

	private int trigMode = 0;

	private int state = STATE_IDLE;

	/**
	 * Counts started decodes; it is reset to 0 when a start or stop throws or when more than one
	 * code is reported.
	 */
	private long decode_count = 0;

	/**
	 * Static, so it is shared by every instance.
	 */
	private static int decCount = 0;

	/** 编码格式：UNICODE码 */
	public final static int CODING_FORMAT_UNICODE = 0;

	/** 编码格式：国标码 */
	public final static int CODING_FORMAT_GBK = 1;

	/** 解码数据格式 */
	private int mCodingFormat = CODING_FORMAT_UNICODE;

	/**
	 * Load failures are only logged, so class initialisation still succeeds.
	 */
	static
	{
		try
		{
			System.loadLibrary("IAL");
			System.loadLibrary("SDL");
			System.loadLibrary("barcodereader");
		}
		catch (UnsatisfiedLinkError ule)
		{
			Log.d(TAG, "WARNING: Could not loadLibrary");
		}
	}

	BarcodeJNI.ScanCallBack mScan;

	public MotoSE4500Device(BarcodeJNI.ScanCallBack scan)
	{
		mScan = scan;
	}

	public boolean doOpen()
	{
		if (mScanEnable)
		{
			Log.d(TAG, "already opened");
			return mScanEnable;
		}
		// The flag is set before opening so that the failure paths can reset it; true is returned
		// only when the reader opened and both parameters were written.
		mScanEnable = true;
		try
		{
			mBarCodeReader = BarCodeReader.open(1);
			if (mBarCodeReader == null)
			{
				Log.d(TAG, "open failed");
				mScanEnable = false;
				return mScanEnable;
			}

			mBarCodeReader.setDecodeCallback(this);
			doSetParam(765, 0);
			doSetParam(905, 1);

		}
		catch (Exception e)
		{
			Log.d(TAG, "open excp:" + e);
			// doClose resets both flags and releases any reader that was already obtained.
			doClose();
		}
		return mScanEnable;
	}

	public void getLastDecImage()
	{
		byte[] buf = mBarCodeReader.getLastDecImage();
		// An empty image buffer produces no preview.
		if (buf.length > 0)
		{
			Bitmap bmSnap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			if (mOnScanListener != null)
			{
				mOnScanListener.getPreview(rotated(bmSnap, 0));
			}
		}

	}

	public boolean doClose()
	{
		// setIdle runs first so any decode or preview is stopped while the reader still exists,
		// before release.
		setIdle();
		Log.d(TAG, "close");
		mScanEnable = false;
		mIsDecoding = false;

		if (mBarCodeReader != null)
		{
			mBarCodeReader.release();
			mBarCodeReader = null;
		}
		return true;
	}

	public void doStart()
	{

		if (!mScanEnable)
		{
			Log.d(TAG, "scan not opened");
			return;
		}
		// A start that arrives outside idle moves the state to STATE_FALSE; the next doStop() brings
		// it back through setIdle().
		if (state != STATE_IDLE)
		{
			Log.d(TAG, "state not STATE_IDLE");
			state = STATE_FALSE;
			return;
		}
		if (mIsDecoding)
		{
			Log.d(TAG, "decoding, please wait");
			return;
		}
		try
		{
			Log.d(TAG, "startDecode");
			// State and flag are set before startDecode, so a callback arriving during the call
			// already sees STATE_DECODE.
			state = STATE_DECODE;
			mIsDecoding = true;
			decCount = 0;
			decode_count++;
			mBarCodeReader.startDecode();
		}
		catch (Exception e)
		{
			Log.d(TAG, "excp:" + e);
			decode_count = 0;
		}

	}

	public void doStop()
	{
		Log.d(TAG, "stopDecode");
		if (!mScanEnable) {
			Log.d(TAG, "scan not open ");
			return;
		}
		// After a rejected start, setIdle takes its default branch, which only resets the state
		// and does not touch the reader.
		if (state == STATE_FALSE)
		{
			setIdle();
			return;
		}

		if (!mIsDecoding)
		{
			Log.d(TAG, "not Decoding");
			return;
		}
		setIdle();
	}

	void resetTrigger()
	{
		// trigMode 0 makes isHandsFree (7) and isAutoAim (9) both false, so onDecodeComplete stops
		// decoding after each result.
		doSetParam(138, 0);
		trigMode = 0;
	}

	private boolean isHandsFree()
	{
		if (trigMode == 7)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isAutoAim()
	{
		if (trigMode == 9)
			return true;
		else
			return false;
	}

	/**
	 * state becomes idle before the switch, so it stays idle even if stopDecode throws. Example:
	 * from STATE_DECODE it calls stopDecode and returns 1; from STATE_SNAPSHOT or an unknown state
	 * it returns STATE_IDLE.
	 */
	private int setIdle()
	{
		int stateH = state;
		int ret = state;

		state = STATE_IDLE;
		switch (stateH)
		{
		case STATE_DECODE:
		case STATE_HANDSFREE:
			try
			{
				decCount = 0;
				mBarCodeReader.stopDecode();
				Log.d(TAG, "stopDecode");
			}
			catch (Exception e)
			{
				Log.d(TAG, "excp:" + e);
				decode_count = 0;
			}
			break;
		case STATE_PREVIEW:
			mBarCodeReader.stopPreview();
			mBarCodeReader.takePicture(null);
			break;
		case STATE_SNAPSHOT:
			ret = STATE_IDLE;
			break;
		case STATE_VIDEO:
			mBarCodeReader.stopPreview();
			break;
		default:
			ret = STATE_IDLE;
			break;
		}
		return ret;
	}

	public int doGetParam(int num)
	{
		// -1 is returned only for NumberFormatException; any other exception reaches the caller.
		int param = -1;
		try
		{
			param = mBarCodeReader.getNumParameter(num);
		}
		catch (NumberFormatException e)
		{
			Log.d(TAG, "get param Exception:" + e);
			param = -1;
		}
		return param;
	}

	public int doSetParam(int num, int val)
	{
		int ret = -1;
		try
		{
			ret = mBarCodeReader.setParameter(num, val);
		}
		catch (NumberFormatException e)
		{
			Log.d(TAG, "set param Exception:" + e);
		}
		return ret;
	}

	public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader)
	{

		byte[] BytesData;
		// length -3: symbology carries the number of decoded codes
		if (length == -3)
		{
			decCount = symbology;
		}
		Log.d(TAG, "decCount:" + decCount);
		if (decCount > 1)
		{
			Log.d(TAG, "decCount>1");
			decode_count = 0;
		}
		// Example: decCount 0 or 1 in STATE_DECODE returns to idle so the next doStart is
		// accepted; decCount 2 leaves STATE_DECODE set.
		if ((decCount <= 1) && (state == STATE_DECODE))
		{
			state = STATE_IDLE;
		}
		if (length > 0)
		{
			if (DEBUG)
			{
				getLastDecImage();
			}
			if (!isHandsFree() && !isAutoAim())
			{
				mBarCodeReader.stopDecode();
			}
			// Symbology 105 goes to the string listener as text and to mScan as bytes.
			if (symbology == 105)
			{
				if (mOnScanListener != null)
				{
					mOnScanListener.getData(decodeByteToString(data));
				}
				if (mScan != null)
				{
					// copyOf trims the buffer to the reported length.
					mScan.onScanResults(java.util.Arrays.copyOf(data, length));
				}
				mIsDecoding = false;
			}
			else if (symbology == 153)
			{
				// Segmented data: joins the segment payloads into one buffer
				byte index = data.length > 0 ? data[0] : 0;
				int separator_count = data.length > 1 ? data[1] & 0xff : 0;
				int j = 2;
				int dataPos = 0;
				// The output is sized to the whole input, and the check len >= BytesData.length -
				// dataPos keeps one slot free for the terminator written below.
				BytesData = new byte[data.length];
				int i = 0;
				// The layout is data[0]=index, data[1]=segment count, then for each segment 2
				// skipped bytes, 1 length byte and the payload. For example, count 1 with bytes
				// [_,_,3,'a','b','c'] after the header gives "abc". The count and lengths are read
				// as unsigned bytes (0 to 255).
				for (i = 0; i < separator_count; i++)
				{
					j += 2;
					if (j >= data.length)
					{
						break;
					}
					int len = data[j++] & 0xff;
					// The loop stops at the first segment whose length would reach past the input.
					if (len < 0 || len > data.length - j || len >= BytesData.length - dataPos)
					{
						break;
					}
					System.arraycopy(data, j, BytesData, dataPos, len);

					j += len;
					dataPos += len;
				}

				// Callers get the full data.length buffer, with a zero after the joined payloads
				// rather than a trimmed array.
				if (dataPos < BytesData.length)
				{
					BytesData[dataPos] = 0;
				}
				if (mScan != null)
				{
					mScan.onScanResults(BytesData);
				}
				mIsDecoding = false;
			}
			else
			{
				BytesData = new byte[length];
				System.arraycopy(data, 0, BytesData, 0, length);
				if (mScan != null)
				{
					mScan.onScanResults(BytesData);
				}
				mIsDecoding = false;

			}
		}
		else
		{
			// -1 is logged as cancelled and 0 as timed out; any other negative length only resets
			// the flags.
			switch (length)
			{
			case -1:
				Log.d(TAG, "decode cancelled");
				mIsDecoding = false;
				decCount = 0;
				break;
			case 0:
				Log.d(TAG, "decode timed out");
				mIsDecoding = false;
				decCount = 0;
				break;
			default:
				mIsDecoding = false;
				decCount = 0;
			}
		}
	}

	public void onEvent(int event, int info, byte[] data, BarCodeReader reader)
	{
		switch (event)
		{

		}
	}

	public void onVideoFrame(int format, int width, int height, byte[] buf, BarCodeReader reader)
	{
		Bitmap bmSnap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
		// decodeByteArray returns null for bytes it cannot decode, so such frames are dropped.
		if (bmSnap == null)
		{
			return;
		}
		if (mOnScanListener != null)
		{
			mOnScanListener.getPreview(rotated(bmSnap, 0));
		}
	}

	public void setOnScanListener(OnScanListener listener)
	{
		mOnScanListener = listener;
	}

	/**
	 * 设置解码数据输出时的编码格式。
	 */
	public int setCodingFormat(int format)
	{
		// Returns 0 when the format is accepted and -1 otherwise, leaving the current format
		// unchanged.
		if (format == CODING_FORMAT_UNICODE)
		{
			mCodingFormat = CODING_FORMAT_UNICODE;
		}
		else if (format == CODING_FORMAT_GBK)
		{
			mCodingFormat = CODING_FORMAT_GBK;
		}
		else
		{
			return -1;
		}
		return 0;
	}

	/**
	 * 将解码得到的字节数组，转换成上层使用的字符串
	 */
	private String decodeByteToString(byte[] barcode)
	{
		String strGBK = null;
		// new String(byte[]) uses the platform default charset; GBK falls back to it when that
		// charset is unsupported.
		if (mCodingFormat == CODING_FORMAT_UNICODE)
		{
			strGBK = new String(barcode);
		}
		else if (mCodingFormat == CODING_FORMAT_GBK)
		{
			try
			{
				strGBK = new String(barcode, "GBK");
			}
			catch (UnsupportedEncodingException e)
			{
				strGBK = new String(barcode);
			}
		}
		else
		{
			strGBK = new String(barcode);
		}
		return strGBK;
	}

	private Bitmap rotated(Bitmap bitmapOrg, int orientation)
	{
		Matrix matrix = new Matrix();
		if (matrix == null)
		{
			return bitmapOrg;
		}

		// Both callers pass 0, so the copy is created without rotation.
		matrix.postRotate(orientation);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);

		if (resizedBitmap == null)
		{
			return bitmapOrg;
		}

		return resizedBitmap;

	}

	/**
	 * getData receives only symbology 105 results as text; getPreview receives the last decode
	 * image and video frames.
	 */
	public static interface OnScanListener
	{
		public void getData(String barcode);

		public void getPreview(Bitmap bitmap);
	}
}
