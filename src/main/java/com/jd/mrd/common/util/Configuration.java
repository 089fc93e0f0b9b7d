/*
 * Holds app-wide settings as static fields with built-in defaults. A static block loads
 * config.properties from the class loader and, if the file is found, overrides the fields from it.
 * The host is replaced whenever its key is present. Each numeric limit is replaced only by a
 * positive integer. Each log flag becomes true only when its value trims to exactly "true". If the
 * file is missing, every field keeps its default.
 */
package com.jd.mrd.common.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {
    /**
     * 调试标记tag.
     */
    private static final String TAG = "Configuration";
    /**
     * 配置文件中控制日志的标记
     */
    private static final String CONFIG_LOG = "logMode";
    /**
     * Property keys are matched exactly as written, with this mix of upper and lower case, so the
     * file must use the same spelling.
     */
    private static final String CONFIG_LOG_I = "LOGMODE_I";
    private static final String CONFIG_LOG_D = "LOGMode_D";
    private static final String CONFIG_LOG_E = "LOGMode_E";
    private static final String CONFIG_LOG_W = "LOGMode_W";
    private static final String CONFIG_LOG_V = "LOGMode_V";
    /**
     * 配置文件系统域名的标记
     */
    private static final String CONFIG_HOST = "HOST";
    /**
     * 最大并发加载图片线程数
     */
    private static final String CONFIG_MAX_IMAGE_THREAD = "MAX_IMAGE_THREAD";
    /**
     * 最大并发默认加载线程数
     */
    private static final String CONFIG_MAX_DEFAULT_THREAD = "MAX_DEFAULT_THREAD";
    /**
     * 最大重试次数
     */
    private static final String CONFIG_MAX_RETRY = "MAX_RETRY";
    /**
     * 最大请求延时(超时)
     */
    private static final String CONFIG_MAX_TIME_OUT = "CONFIG_MAX_TIME_OUT";
    /**
     * 最大通讯读取延时(超时)
     */
    private static final String CONFIG_MAX_READ_TIME_OUT = "MAX_READ_TIME_OUT";
    /**
     * 最大重试的间隔时间(毫秒)
     */
    private static final String CONFIG_MAX_RETRY_TIME_MS = "MAX_RETRY_TIME_MS";
    /**
     * 是否开启日志模式.
     */
    public static boolean LOGMODE = false;
    /**
     * Per-level log switches; they stay false unless the file sets them.
     */
    public static boolean LOGMODE_I = false;
    public static boolean LOGMODE_D = false;
    public static boolean LOGMODE_E = false;
    public static boolean LOGMODE_W = false;
    public static boolean LOGMODE_V = false;
    /**
     * 最大并发加载图片线程数
     */
    public static int MAX_IMAGE_THREAD = 2;
    /**
     * 最大默认加载线程数
     */
    public static int MAX_DEFAULT_THREAD = 5;
    /**
     * 重试次数
     */
    public static int MAX_RETRY = 2;
    /**
     * 最大重试的间隔时间
     */
    public static int MAX_RETRY_TIME_MS = 2000;
    /**
     * 请求超时的时间
     */
    public static int MAX_TIME_OUT = 10000;
    /**
     * 通讯读取的时间
     */
    public static int MAX_READ_TIME_OUT = 10000;
    /**
     * Http请求成功回执码
     */
    public final static int RESPONSE_HANDLER_SUCCESS_CODE = 0;
    /**
     * 标记-Http返回数据是否需要验证通过来判断请求成功(true-需要验证,false-不验证)
     */
    public static final boolean HTTP_RESPONSE_STRING_VERIFICATION = true;
    /**
     * 保存文件的路径
     */
    public static final String SAVE_FILE_PATH = "/JDCoo";
    public static final String IMAGE_CACHE_PATH = "/JDCoo/cache/";
    /**
     * 当前服务器域名.
     */
    public static String HOST = "http://delivery.example";

    static {
        // try-with-resources closes the stream even when loading fails; a null stream means there
        // is no file, and the block then skips initConfig.
        try (InputStream in = Configuration.class.getClassLoader()
                .getResourceAsStream("config.properties")) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                initConfig(properties);
            }
        } catch (IOException ex) {
            Log.e(TAG, "建立配置失败 = " + ex.getMessage());
        }
    }


    /**
     * 系统初始化配置
     * 
     * @param properties
     */
    private static void initConfig(Properties properties) {
        String configLog = properties.getProperty(CONFIG_LOG);
        String configLogI = properties.getProperty(CONFIG_LOG_I);
        String configLogD = properties.getProperty(CONFIG_LOG_D);
        String configLogE = properties.getProperty(CONFIG_LOG_E);
        String configLogV = properties.getProperty(CONFIG_LOG_V);
        String configLogW = properties.getProperty(CONFIG_LOG_W);
        String configHost = properties.getProperty(CONFIG_HOST);
        String maxImageThread = properties.getProperty(CONFIG_MAX_IMAGE_THREAD);
        String maxDefaultThread = properties
                .getProperty(CONFIG_MAX_DEFAULT_THREAD);
        String maxRetry = properties.getProperty(CONFIG_MAX_RETRY);
        String maxTimeOut = properties.getProperty(CONFIG_MAX_TIME_OUT);
        String maxReadTimeOut = properties
                .getProperty(CONFIG_MAX_READ_TIME_OUT);
        String maxRetryTimeMS = properties
                .getProperty(CONFIG_MAX_RETRY_TIME_MS);
        // Any value for HOST, even an empty one, replaces the default.
        if (configHost != null)
            Configuration.HOST = configHost;
        // convertStringToInt gives 0 for a missing, blank or unparsable value, so the test keeps
        // the default. Example: MAX_RETRY=3 sets 3, while 0 or -1 leaves 2.
        if (convertStringToInt(maxImageThread) > 0)
            Configuration.MAX_IMAGE_THREAD = convertStringToInt(maxImageThread);
        if (convertStringToInt(maxDefaultThread) > 0)
            Configuration.MAX_DEFAULT_THREAD = convertStringToInt(maxDefaultThread);
        if (convertStringToInt(maxRetry) > 0)
            Configuration.MAX_RETRY = convertStringToInt(maxRetry);
        if (convertStringToInt(maxTimeOut) > 0)
            Configuration.MAX_TIME_OUT = convertStringToInt(maxTimeOut);
        if (convertStringToInt(maxReadTimeOut) > 0)
            Configuration.MAX_READ_TIME_OUT = convertStringToInt(maxReadTimeOut);
        if (convertStringToInt(maxRetryTimeMS) > 0)
            Configuration.MAX_RETRY_TIME_MS = convertStringToInt(maxRetryTimeMS);
        // Unlike the numbers, each log flag is overwritten whatever the file holds: a missing key
        // or a value such as "yes" sets it to false.
        if (configLog != null && configLog.trim().equals("true")) {
            Configuration.LOGMODE = true;
        } else {
            Configuration.LOGMODE = false;
        }
        if (configLogI != null && configLogI.trim().equals("true")) {
            Configuration.LOGMODE_I = true;
        } else {
            Configuration.LOGMODE_I = false;
        }
        if (configLogD != null && configLogD.trim().equals("true")) {
            Configuration.LOGMODE_D = true;
        } else {
            Configuration.LOGMODE_D = false;
        }
        if (configLogE != null && configLogE.trim().equals("true")) {
            Configuration.LOGMODE_E = true;
        } else {
            Configuration.LOGMODE_E = false;
        }
        if (configLogV != null && configLogV.trim().equals("true")) {
            Configuration.LOGMODE_V = true;
        } else {
            Configuration.LOGMODE_V = false;
        }
        if (configLogW != null && configLogW.trim().equals("true")) {
            Configuration.LOGMODE_W = true;
        } else {
            Configuration.LOGMODE_W = false;
        }
    }

    /**
     * String to int
     * 
     * @param value
     * @return
     */
    private static int convertStringToInt(String value) {
        try {
            if (value == null || value.trim().equals(""))
                return 0;
            // Only blankness is checked after a trim; the value itself is parsed untrimmed, so "
            // 5" throws NumberFormatException and falls through to 0.
            return Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return 0;
    }
}
