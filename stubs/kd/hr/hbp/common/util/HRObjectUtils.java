/*
 * Stand-in for the HR layer's object utilities.
 */
package kd.hr.hbp.common.util;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object object) {
        return object == null;
    }
}
