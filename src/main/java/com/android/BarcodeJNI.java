/*
 * Puts one open, start, stop and close API over two scanners: the native "barcode" library and,
 * when GetPlatform() returns 4, a MotoSE4500Device. Barcode_open sets Scanner2D_Soft, and every
 * later call branches on that flag, so it must run first; until then calls go to the native
 * methods. Results from both paths reach the same ScanCallBack: the device gets mScanCB when it is
 * built, and ScanResults forwards to it.
 */
package com.android;

import android.content.Context;
import android.hardware.Camera;

public class BarcodeJNI {
	public interface ScanCallBack {
		void onScanResults(byte[] ScanData);
	}

	boolean Scanner2D_Soft = false;
	private int IO_STATE_HIGH = 3;
	private int IO_STATE_LOW = 4;

	// 最近一次扫码数据
	byte[] mScanCode = null;

	// 扫描标志位
	private static boolean bScanning = false;

	ScanCallBack mScanCB;

	boolean bScaning = false;
	
	/**
	 * True only when the soft scanner opened and the system reports at least one camera.
	 */
	public boolean isScanner2D_Soft(){
		int executescan = android.hardware.Camera.getNumberOfCameras();
		if ( Scanner2D_Soft && (executescan != 0)){
			return true;
		}
		else {
			return false;
		}
	}
	
	public void Barcode_open() {
		// 打开SE4500软2D
		if (GetPlatform() == 4 ) {  //摩托罗拉
			if (mScanner == null) {
				mScanner = new MotoSE4500Device(mScanCB);
			}
			// doOpen returns false when the reader cannot be opened, and the native scanner is
			// then switched on instead.
			Scanner2D_Soft  =   mScanner.doOpen();
			if ( !Scanner2D_Soft){
				setScannerOn();
			}
		} else {
			Scanner2D_Soft = false;
			setScannerOn(); // 打开硬2D
		}
	}

	public void Barcode_Close() {

		if (Scanner2D_Soft) {
			if (mScanner==null) {
				mScanner = new MotoSE4500Device(mScanCB);
			
			}
			mScanner.doClose();
			// Dropping the device means the next open builds a fresh one with the current mScanCB.
			mScanner = null;
			bScaning = false;
		  
		} else {
			setScannerOff(); // 关闭硬2D
		}
	}

	public void Barcode_StartScan() {
		if (Scanner2D_Soft) {
			// bScaning stops repeated starts from reaching the device twice; Barcode_StopScan and
			// Barcode_Close clear it.
			if (!bScaning){
				if (mScanner == null) {
					mScanner = new MotoSE4500Device(mScanCB);
				}
				mScanner.doStart();
				bScaning =  true;
				
			}
		} else{
			SetScannerStart();//启动扫码
		} 
		
	}

	public void Barcode_StopScan() {
		
		if (Scanner2D_Soft) {
			if (bScaning) {
				if(mScanner==null) {
					mScanner  =  new MotoSE4500Device(mScanCB);
				}
				mScanner.doStop();
				bScaning = false;
			}
		} else{
			SetScannerStop();//停止扫码
		}

	}

	public native void setScannerFlg(int values); // 设置IO电平

	public native void setScannerOn(); // 打开设备

	public native void setScannerOff(); // 关闭设备

	public native int GetPlatform(); // 获取平台类型

	public native int setScannerParameter(int id, int value); // 设置参数

	static {
		// Runs once when the class is initialised; a load failure is not caught here.
		System.loadLibrary("barcode");
	}

	public native int write(byte[] data); // 发送数据

	private native void SetScannerStart(); // 打开扫码

	private native void SetScannerStop(); // 停止扫码

	public BarcodeJNI(ScanCallBack scanCallBack) {
		setmScanCB(scanCallBack);
	}

	// 回调接口设置
	public void setmScanCB(ScanCallBack mScanCB) {
		this.mScanCB = mScanCB;
	}

	// 扫码数据回调
	public void ScanResults(byte[] ScanData) {

		// The latest result is kept in mScanCode even when no callback is set.
		mScanCode = ScanData;
		if (mScanCB != null) {
			mScanCB.onScanResults(mScanCode);
		}
	}

	public int Barcode_Write(byte[] data) {
		return write(data);
	}

	MotoSE4500Device mScanner = null;// SE4500
	int mScanModel = 1;
	Context m_contextContext = null;

}
