/*
 * Picks every request endpoint from one of two private tables, the production set in FormalUrl or
 * the test set in TestUrl. The choice depends on AppConfig.sIsTest. Each public field uses a
 * ternary on a non-final field, so it is not a compile-time constant. It is evaluated once, when
 * RequestUrlConfig is first initialized. Setting sIsTest after that point leaves these endpoints
 * unchanged, so the flag has to be set before any code touches this class. Callers only see the
 * six public fields; which table they came from cannot be seen at run time.
 */
package com.renvanex.display.und.config;

/**
 * des: 请求接口配置地址,区分测试环境和正式环境
 */

public final class RequestUrlConfig {

    private RequestUrlConfig() {
    }

    /**
     * Production endpoints, one per public field below. URL_APP_LAUNCH and URL_WEB_LAUNCH feed the
     * fields named URL_SHORTCUT_APP and URL_SHORTCUT_WEB.
     */
    private static final class FormalUrl {

        /** 接口获取广告源地址 */
        public final static String URL_GET_ADSOURCE = "http://b.service.example/api/getPriorAdSource.do";
        /** 接口获取广告列表地址 */
        public final static String URL_GET_ADLIST = "http://b.service.example/api/getAdList.do";
        /** 信息上报接口地址 */
        public final static String URL_EVENT_REPORT = "http://b.service.example/api/eventReport.do";
        /** 接口获取配置包名 */
        public final static String URL_GET_ADAPPINFO = "http://b.service.example/api/getAdOrderInfo.do";
        /** 应用跳转 */
        public final static String URL_APP_LAUNCH = "http://b.service.example/launchApp.html";
        /** 网页跳转 */
        public final static String URL_WEB_LAUNCH = "http://b.service.example/redirect.html";
    }


    /**
     * Test endpoints with the same names as FormalUrl, used when AppConfig.sIsTest was true at
     * class initialization. A new endpoint has to be added to both tables and to a matching public
     * field.
     */
    private static final class TestUrl {

        /** 接口获取广告源地址 */
        public final static String URL_GET_ADSOURCE = "http://testb.service.example/api/getPriorAdSource.do";
        /** 接口获取广告列表地址 */
        public final static String URL_GET_ADLIST = "http://testb.service.example/api/getAdList.do";
        /** 信息上报接口地址 */
        public final static String URL_EVENT_REPORT = "http://testb.service.example/api/eventReport.do";
        /** 接口获取配置包名 */
        public final static String URL_GET_ADAPPINFO = "http://testb.service.example/api/getAdOrderInfo.do";
        /** 应用跳转 */
        public final static String URL_APP_LAUNCH = "http://testb.service.example/launchApp.html";
        /** 网页跳转 */
        public final static String URL_WEB_LAUNCH = "http://testb.service.example/redirect.html";
    }

    /** 接口获取广告源地址*/
    public final static String URL_GET_ADSOURCE = AppConfig.sIsTest ?
            TestUrl.URL_GET_ADSOURCE : FormalUrl.URL_GET_ADSOURCE;

    /** 接口获取广告列表地址*/
    public final static String URL_GET_ADLIST = AppConfig.sIsTest ?
            TestUrl.URL_GET_ADLIST : FormalUrl.URL_GET_ADLIST;

    /** 信息上报接口地址*/
    public final static String URL_EVENT_REPORT = AppConfig.sIsTest ?
            TestUrl.URL_EVENT_REPORT : FormalUrl.URL_EVENT_REPORT;

    /** 接口获取配置包名*/
    public final static String URL_GET_ADAPPINFO = AppConfig.sIsTest ?
            TestUrl.URL_GET_ADAPPINFO : FormalUrl.URL_GET_ADAPPINFO;

    /** 应用跳转 */
    public final static String URL_SHORTCUT_APP = AppConfig.sIsTest ?
            TestUrl.URL_APP_LAUNCH : FormalUrl.URL_APP_LAUNCH;

    /** 网页跳转 */
    public final static String URL_SHORTCUT_WEB = AppConfig.sIsTest ?
            TestUrl.URL_WEB_LAUNCH : FormalUrl.URL_WEB_LAUNCH;


}
