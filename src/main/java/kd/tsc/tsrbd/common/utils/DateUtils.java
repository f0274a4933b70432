/*
 * Date helpers of the base-data part.
 */
package kd.tsc.tsrbd.common.utils;

import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    public static Date nowDateTime() {
        return new Date();
    }

    private DateUtils() {
    }
}
