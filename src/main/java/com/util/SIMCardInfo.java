/*
 * Wraps TelephonyManager to read the device's own number and its carrier name. Both methods return
 * "" instead of null, and both catch any exception, such as one thrown when the app lacks the
 * needed permission.
 */
package com.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 手机卡信息：服务商和本机号码（没有卡或没有权限时为空）。
 */
public class SIMCardInfo {
	private TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 本机号码，取不到时为 ""
	 */
	public String getNativePhoneNumber() {
		try {
			String number = telephonyManager.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 服务商名称：中国移动、中国联通、中国电信，没有卡时为 ""
	 */
	public String getProvidersName() {
		String providersName = "";
		try {
			String imsi = telephonyManager.getSubscriberId();
			if (imsi == null) {
				return providersName;
			}
			// The carrier is chosen from the first five characters of the subscriber ID; a prefix
			// that matches none of the listed ones leaves the empty name.
			if (imsi.startsWith("46000") || imsi.startsWith("46002")
					|| imsi.startsWith("46007")) {
				providersName = "中国移动";
			} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
				providersName = "中国联通";
			} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
				providersName = "中国电信";
			}
		} catch (Exception e) {
			return "";
		}
		return providersName;
	}
}
