package org.cocos2dx.cpp.common.util;

public class StringUtil {

	/** null, empty or only whitespace **/
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** null-safe equals **/
	public static boolean equals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}
}
