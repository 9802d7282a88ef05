/*
 * Offers emptiness checks that also treat the four-character text "null" as empty.
 */
package com.jalvotec.fun.util;

public class StringUtils {

	public static boolean isEmpty(CharSequence cs) {
		// Uses equals on the CharSequence, so only an actual String "null" matches; a
		// StringBuilder holding "null" does not.
		return (cs == null) || (cs.length() == 0) || (cs != null && cs.equals("null"));
	}
	
	public static boolean isNotEmpty(CharSequence cs) {
		return !isEmpty(cs);
	}
	
	
}
