// Stand-in for the platform's API: string helpers.
package kd.bos.login.utils;

public class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
