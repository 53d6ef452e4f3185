/*
 * Holds process-wide settings as mutable public static fields; RequestUrlConfig reads sIsTest
 * once, when it first loads, to pick test or production endpoints.
 */
package com.renvanex.display.und.config;

/**
 * des: 应用的一些基本配置
 */

public final class AppConfig {

    private AppConfig() {
    }

    public static String SDK_VERSION = "1.2.0";
    public static boolean sIsDebug = false;      // 调试模式
    public static boolean sIsTest = false;      // 测试模式
    public static String sSD_FilePath = "";     // SDCard 存放目录
    public static String sAppRootFilePath = "";     // 应用安装目录
    public static String sAppId = "";     // 应用ID
    public static String sCpId = "";     // CPID

}
