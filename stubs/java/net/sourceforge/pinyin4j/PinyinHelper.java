/*
 * Stand-in for pinyin4j's PinyinHelper (net.sourceforge.pinyin4j), in the
 * form this app calls it: with ReleaseResource(), which the published
 * pinyin4j lacks. The conversion is handed on to Android's own ICU
 * ("Han-Latin; Latin-ASCII" transliterator); ReleaseResource() drops the
 * transliterator, which the next conversion makes again.
 */
package net.sourceforge.pinyin4j;

import android.icu.text.Transliterator;

public class PinyinHelper {
	private static Transliterator hanToLatin;

	/**
	 * The readings of a Chinese character in lower-case pinyin without tone
	 * marks (ICU gives one), or null when the character is not Chinese.
	 */
	public static synchronized String[] toHanyuPinyinStringArray(char ch) {
		if (Character.UnicodeScript.of(ch) != Character.UnicodeScript.HAN)
			return null;
		if (hanToLatin == null)
			hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		String latin = hanToLatin.transliterate(String.valueOf(ch));
		StringBuilder py = new StringBuilder();
		for (char c : latin.toLowerCase().toCharArray()) {
			if (c >= 'a' && c <= 'z')
				py.append(c);
		}
		if (py.length() == 0)
			return null;
		// Unlike pinyin4j, this gives one reading only, with no tone digit.
		return new String[] { py.toString() };
	}

	/** Frees the conversion table; safe when none is loaded. */
	public static synchronized void ReleaseResource() {
		hanToLatin = null;
	}
}
