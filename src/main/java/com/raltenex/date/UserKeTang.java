/*
 * Extends TheteacherActivity with one static method that returns an empty string whatever id it
 * gets.
 */
package com.raltenex.date;

import com.raltenex.TheteacherActivity;

public class UserKeTang extends TheteacherActivity {
	/**
	 * 用户课堂
	 */
	public static String initKeTangding(String aid) {

		return "";
	}

}
