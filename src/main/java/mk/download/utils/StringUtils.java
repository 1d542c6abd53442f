/*
 * Wraps Commons Lang: null, empty or whitespace-only strings are blank.
 */
package mk.download.utils;

public class StringUtils {

    public static boolean isNotBlank(String str) {
        return org.apache.commons.lang.StringUtils.isNotBlank(str);
    }
}
