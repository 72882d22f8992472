/*
 * Case conversion and comparison helpers that delegate to Commons Lang and pass null through; the
 * list overload lower-cases each item with the single-string version into a new list.
 */
package com.vallenix.insight.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class StringHelper {

	public static String toLower(String value) {
		return StringUtils.lowerCase(value);
	}

	public static String toUpper(String value) {
		return StringUtils.upperCase(value);
	}

	/** Lower-case every item of the list into a new list. */
	public static List<String> toLower(List<String> values) {
		// A null list yields null, not an empty list; null items stay null in the result.
		if (values == null) {
			return null;
		}
		List<String> lowerValues = new ArrayList<String>();
		for (String value : values) {
			lowerValues.add(toLower(value));
		}
		return lowerValues;
	}

	public static boolean equalsIgnoreCase(String first, String second) {
		// Two nulls count as equal; null against any string is false.
		return StringUtils.equalsIgnoreCase(first, second);
	}
}
