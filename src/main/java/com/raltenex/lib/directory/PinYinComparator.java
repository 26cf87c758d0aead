/*
 * Orders address-book rows. Rows whose sort letter starts with A–Z come before all others, and an
 * empty sort letter counts as a non-letter. Rows are then ordered by sort letter, and finally by
 * the pinyin of the name.
 */
package com.raltenex.lib.directory;

import com.raltenex.lib.directory.pinyin.PinYin;

import java.util.Comparator;

/**
 * 按拼音首字母排序（A-Z 在前，其他字符在后），同一字母内按名字的拼音排序。
 */
public class PinYinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		String l1 = o1.getSortLetter().toUpperCase();
		String l2 = o2.getSortLetter().toUpperCase();
		boolean a1 = isLetter(l1);
		boolean a2 = isLetter(l2);
		if (a1 != a2) {
			// Example: sort letters "b" and "#" give "B", which is a letter, against "#", which is
			// not, so the first row sorts first.
			return a1 ? -1 : 1;
		}
		int c = l1.compareTo(l2);
		if (c != 0) {
			return c;
		}
		// Ties on the sort letter fall back to the names' pinyin, lowercased so that case does not
		// affect the order.
		return PinYin.getPinYin(o1.getName()).toLowerCase()
				.compareTo(PinYin.getPinYin(o2.getName()).toLowerCase());
	}

	private static boolean isLetter(String letter) {
		return letter.length() > 0 && letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z';
	}
}
