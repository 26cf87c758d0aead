/*
 * Holds one address-book row. All fields start as empty strings rather than null, so
 * PinYinComparator can call toUpperCase on the sort letter unless a setter has been given null.
 */
package com.raltenex.lib.directory;

/**
 * 通讯录的一行：名字、用户ID、头像、拼音首字母、是否好友（"1" 为好友）。
 */
public class SortModel {
	private String name = "";
	private String userId = "";
	private String userPhoto = "";
	private String sortLetter = "";
	private String ishy = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getSortLetter() {
		return sortLetter;
	}

	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}

	public String getIshy() {
		return ishy;
	}

	public void setIshy(String ishy) {
		this.ishy = ishy;
	}
}
