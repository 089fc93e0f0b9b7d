package com.jd.mrd.common.util;

import android.util.Log;

/**
 * 日志输出类：LOGMODE与对应级别的标记都打开时才输出
 */
public class JDLog {

    public static void i(String tag, String msg) {
        if (Configuration.LOGMODE && Configuration.LOGMODE_I)
            Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (Configuration.LOGMODE && Configuration.LOGMODE_D)
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (Configuration.LOGMODE && Configuration.LOGMODE_E)
            Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (Configuration.LOGMODE && Configuration.LOGMODE_V)
            Log.v(tag, msg);
    }
}
