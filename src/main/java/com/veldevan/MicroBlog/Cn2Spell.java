package com.veldevan.MicroBlog;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Spells a name in pinyin, so the name lists can be searched by it.
 */
public class Cn2Spell {

	/**
	 * Returns the name as it is, its full pinyin and its initials, both lower
	 * case; characters that are not Chinese pass through.
	 */
	public static String[] converterToAll(String name) {
		StringBuilder full = new StringBuilder();
		StringBuilder initials = new StringBuilder();
		// A null name throws NullPointerException.
		for (char c : name.toCharArray()) {
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c);
			if (py != null) {
				// A character with several readings takes only its first one.
				full.append(py[0]);
				initials.append(py[0].charAt(0));
			} else {
				char lower = Character.toLowerCase(c);
				full.append(lower);
				initials.append(lower);
			}
		}
		return new String[] { name, full.toString(), initials.toString() };
	}
}
