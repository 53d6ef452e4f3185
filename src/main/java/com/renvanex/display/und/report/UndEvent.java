/*
 * Carries one analytics event: an action string plus ad identifiers, content type, result,
 * duration and channel ad type. ReportManager.reportAdEvent(Context, UndEvent) reads it through
 * the getters and maps each field to a request parameter. The ACTION_ constants are the values
 * posted as "action", and fields left unset stay null or 0.
 */
package com.renvanex.display.und.report;

public class UndEvent {

    /**
     * 启动开屏广告
     */
    public static final String ACTION_SPLASH_SHOW = "splash_show";
    /**
     * Action values are posted verbatim, so their exact spelling, including "falied" and
     * "fillter", is what the server receives, and editing a value changes the reported action.
     */
    public static final String ACTION_SPLASH_NO_AD = "no_splash_ad";
    //客户端发起请求到接收广告数据耗时
    public static final String ACTION_GET_SPLASH_DATA = "cli_req_time_consume";
    //客户端发起请求到图片下载完成耗时
    public static final String ACTION_GET_SPLASH_IMAGE = "load_img_time_consume";
    /**
     * The four list and four image constants pair with each other: start, timeout, failed and
     * success mark one stage each.
     */
    public static final String ACTION_LOAD_SPLASH_LIST_START = "load_splash_list_start";
    public static final String ACTION_LOAD_SPLASH_LIST_TIMEOUT = "load_splash_list_timeout";
    public static final String ACTION_LOAD_SPLASH_LIST_FAILED = "load_splash_list_falied";
    public static final String ACTION_LOAD_SPLASH_LIST_SUCCESS = "load_splash_list_success";
    public static final String ACTION_SPLASH_LIST_FILLTER_FAILED = "splash_list_fillter_falied";

    public static final String ACTION_SPLASH_LOAD_IMAGE_START = "load_splash_image_start";
    public static final String ACTION_SPLASH_LOAD_IMAGE_TIMEOUT = "load_splash_image_timeout";
    public static final String ACTION_SPLASH_LOAD_IMAGE_FAILED = "load_splash_image_failed";
    public static final String ACTION_SPLASH_LOAD_IMAGE_SUCCESS = "load_splash_image_success";

    public static final String ACTION_INSTALL = "install";
    public static final String ACTION_SHOW = "show";

    public static final String ACTION_OPEN = "open";
    public static final String ACTION_GAME_START = "game_start";
    public static final String ACTION_APP_START = "app_start";
    public static final String ACTION_CREATE_SHORTCUT = "create_shortcut";
    public static final String ACTION_START = "start";
    public static final String ACTION_DOWNLOADED = "downloaded";


    /**
     * The constant's name and its value differ: the value posted is "download".
     */
    public static final String ACTION_ADD_DOWNLOAD = "download";
    public static final String ACTION_ONCLICK = "onclick";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_PLAY = "play";
    /**
     * Posted as channelAdId.
     */
    private String mAdId;
    /**
     * Posted as adFlowId.
     */
    private String mAdFlowId;
    private String mAction;
    /**
     * Posted as adContentType, via String.valueOf.
     */
    private int mAdContentType;
    private int mActionResult;
    /**
     * A long, sent as its decimal string in actionDuration.
     */
    private long mActionDuration;
    /**
     * Posted as adOrderId.
     */
    private String mAdOrderId;
    /**
     * Posted as channelAdType, via String.valueOf.
     */
    private int mChannelAdType;

    public String getAction() {
        return mAction;
    }

    public long getActionDuration() {
        return mActionDuration;
    }

    public int getActionResult() {
        return mActionResult;
    }

    public int getAdContentType() {
        return mAdContentType;
    }

    public String getAdFlowId() {
        return mAdFlowId;
    }

    public String getAdId() {
        return mAdId;
    }

    public String getAdOrderId() {
        return mAdOrderId;
    }

    public int getChannelAdType() {
        return mChannelAdType;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public void setActionDuration(long actionDuration) {
        mActionDuration = actionDuration;
    }

    public void setActionResult(int actionResult) {
        mActionResult = actionResult;
    }

    public void setAdContentType(int adContentType) {
        mAdContentType = adContentType;
    }

    public void setAdFlowId(String adFlowId) {
        mAdFlowId = adFlowId;
    }

    public void setAdId(String adId) {
        mAdId = adId;
    }

    public void setAdOrderId(String adOrderId) {
        mAdOrderId = adOrderId;
    }

    public void setChannelAdType(int channelAdType) {
        mChannelAdType = channelAdType;
    }
}
