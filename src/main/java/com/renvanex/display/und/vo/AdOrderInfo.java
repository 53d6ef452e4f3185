/*
 * Models one order within an ad: its titles and icons, a content type code, and up to four content
 * objects (app, web, video, music), parsed by Gson from the annotated keys. The content type in
 * mAdType decides which content object the derived getters read for the content id, the shortcut
 * title and the fallback shortcut icon, and the web and link types share the web object. The
 * channel type, channel id, flow id and handle status are set locally. The app content object gets
 * this order's id stamped into it whenever it is set or read.
 */
package com.renvanex.display.und.vo;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 订单实体类
 */
public class AdOrderInfo implements Serializable {

    // ///////////////////////////////////////////////////////////////////////////
    /**
     * 广告中各个订单类型常量
     */
    public static final int AD_TYPE_UNKNOW = 0; // 未知类型
    /**
     * Values of mAdType: app, web or link, video, and music each select a content object in the
     * derived getters, while 0 or any other value selects none.
     */
    public static final int AD_TYPE_APP = 1; // 应用
    public static final int AD_TYPE_WEB = 2; // 网页
    public static final int AD_TYPE_VIDEO = 3; // 视频
    public static final int AD_TYPE_MUSIC = 4; // 音乐
    public static final int AD_TYPE_LINK = 5; // 外链广告

    /**
     * 渠道广告内容类型
     */
    public static final int CHANNEL_AD_TYPE_BINDING = 1; // 按键绑定
    /**
     * Values for mChannelAdType, which is set locally, not from JSON.
     */
    public static final int CHANNEL_AD_TYPE_BANNER = 2; // 条幅广告
    public static final int CHANNEL_AD_TYPE_INFO_LOW = 3; // 信息流低吸
    public static final int CHANNEL_AD_TYPE_APPWALL = 4; // 应用墙
    public static final int CHANNEL_AD_TYPE_INTERSTITIAL = 5; // 插屏
    public static final int CHANNEL_AD_TYPE_CORNER = 6; // 角标


    /**
     * 激活状态
     */
    public static final int HANDLE_STATUS_DEAULT = 0;
    /**
     * Handle status codes run from 1001 to 1011; the default 0 is what mHandleStatus holds until
     * setHandleStatus is called.
     */
    public static final int HANDLE_STATUS_SHOW = 1001; // 广告展示
    public static final int HANDLE_STATUS_ADD_DOWNLOAD = 1002; // 加入下载列表

    public static final int HANDLE_STATUS_DOWNLOADED = 1003; // 下载完成

    public static final int HANDLE_STATUS_INSTALL = 1004; // 静默安装
    public static final int HANDLE_STATUS_START = 1005; // 激活（主动激活：自启动）
    public static final int HANDLE_STATUS_OPEN = 1006; // 打开（被动激活：用户触发）

    public static final int HANDLE_STATUS_PLAY = 1007; // 播放

    public static final int HANDLE_STATUS_ONCLICK = 1008; // 点击
    public static final int HANDLE_STATUS_CLOSE = 1009; // 关闭
    public static final int HANDLE_STATUS_CREATE_SHORTCUT = 1010; // 创建快捷方式
    public static final int HANDLE_STATUS_ONCLICK_INNER = 1011; // 点击后内部处理
    // ///////////////////////////////////////////////////////////////////////////

    @SerializedName("adOrderId")
    private String mAdOrderId;

    @SerializedName("adTitle")
    private String mAdOrderTitle;

    @SerializedName("adIcon")
    private String mAdIcon;

    @SerializedName("adVerticalIcon")
    private String mAdVerticalIcon;
    @SerializedName("adHorizontalIcon")
    private String mAdHorizontalIcon;
    @SerializedName("shortcutIcon")
    private String mAdShortcutIcon;

    /**
     * This is 0, the unknown type, when adContentType is absent, and then the derived getters
     * return empty or unchanged values.
     */
    @SerializedName("adContentType")
    private int mAdType;

    @SerializedName("appInstallType")
    private int mInstallType;

    /**
     * The derived getters read only the content object that matches mAdType, and they call it
     * without a null check, so that object must be present for its type.
     */
    @SerializedName("adApp")
    private AdAppInfo mAdAppInfo;

    @SerializedName("adWeb")
    private AdWebInfo mAdWebInfo;

    @SerializedName("adVideo")
    private AdVideoInfo mAdVideoInfo;

    @SerializedName("adMusic")
    private AdMusicInfo mAdMusicInfo;

    private int mChannelAdType; // 渠道广告类型（按键绑定、条幅、垫片、应用墙、插屏、角标、信息流）
    private String mChannelAdId; // 渠道广告ID
    private String mFlowId; // 本地产生的广告流程ID
    private int mHandleStatus; // 记录广告激活状态（展示、下载、安装、打开、播放）
    /**
     * Public and unannotated, so Gson writes it as isActive in toString output and fills it from
     * that key if present.
     */
    public boolean isActive;

    @SerializedName("isAutoStart")
    private int isAutoStart;
    @SerializedName("isCreateShortcut")
    private int isCreateShortcut;

    public AdOrderInfo() {
    }

    public int getIsAutoStart() {
        return isAutoStart;
    }

    public int getIsCreateShortcut() {
        return isCreateShortcut;
    }

    public AdAppInfo getAdAppInfo() {
        // The order id is copied down on every read, so the app info carries it even though the
        // parsed adApp object has no key for it.
        if (mAdAppInfo != null) {
            mAdAppInfo.setAdOrderId(mAdOrderId);
        }
        return mAdAppInfo;
    }

    public String getAdIcon() {
        return mAdIcon;
    }

    public AdMusicInfo getAdMusicInfo() {
        return mAdMusicInfo;
    }

    public String getAdOrderId() {
        return mAdOrderId;
    }

    public String getAdOrderTitle() {
        return mAdOrderTitle;
    }

    public String getAdShortcutIcon() {
        // An empty or null shortcut icon falls back to the content's own icon. For example, type 2
        // (web) with no shortcutIcon takes the web object's adWebIcon. Unknown types leave the
        // icon as it was.
        if (TextUtils.isEmpty(mAdShortcutIcon)) {
            switch (mAdType) {
                case AD_TYPE_APP:
                    mAdShortcutIcon = mAdAppInfo.getIcon();
                    break;
                case AD_TYPE_WEB:
                case AD_TYPE_LINK:
                    mAdShortcutIcon = mAdWebInfo.getWebIcon();
                    break;
                case AD_TYPE_VIDEO:
                    mAdShortcutIcon = mAdVideoInfo.getVideoIcon();
                    break;
                case AD_TYPE_MUSIC:
                    mAdShortcutIcon = mAdMusicInfo.getMusicIcon();
                    break;
            }
        }
        // The fallback is stored in the field, so later calls return it even if the content icon
        // changes; setAdShortcutIcon can still override it.
        return mAdShortcutIcon;
    }

    public int getAdType() {
        return mAdType;
    }

    public AdVideoInfo getAdVideoInfo() {
        return mAdVideoInfo;
    }

    public AdWebInfo getAdWebInfo() {
        return mAdWebInfo;
    }

    public String getChannelAdId() {
        return mChannelAdId;
    }

    public int getChannelAdType() {
        return mChannelAdType;
    }

    /**
     * 获取广告各个内容类型唯一ID
     */
    public String getContentId() {
        // Starts as the empty string, which is returned for type 0 or any value outside 1 to 5;
        // for type 5 the id comes from the web object, the same as for type 2.
        String id = "";
        switch (getAdType()) {
            case AD_TYPE_APP:
                id = mAdAppInfo.getAppId();
                break;
            case AD_TYPE_WEB:
            case AD_TYPE_LINK:
                id = mAdWebInfo.getWebId();
                break;
            case AD_TYPE_VIDEO:
                id = mAdVideoInfo.getVideoId();
                break;
            case AD_TYPE_MUSIC:
                id = mAdMusicInfo.getMusicId();
                break;
        }
        return id;
    }

    public String getFlowId() {
        return mFlowId;
    }

    public int getHandleStatus() {
        return mHandleStatus;

    }

    public int getInstallType() {
        return mInstallType;
    }

    /**
     * 获取广告各个内容类型标题或应用的名称
     */
    public String getShortCutTitle() {
        // Uses the same type selection as getContentId but returns the content's name; unknown
        // types give the empty string.
        String title = "";
        switch (getAdType()) {
            case AD_TYPE_APP:
                title = mAdAppInfo.getName();
                break;
            case AD_TYPE_WEB:
            case AD_TYPE_LINK:
                title = mAdWebInfo.getWebName();
                break;
            case AD_TYPE_VIDEO:
                title = mAdVideoInfo.getVideoName();
                break;
            case AD_TYPE_MUSIC:
                title = mAdMusicInfo.getMusicName();
                break;

        }
        return title;
    }

    public String getmAdHorizontalIcon() {
        return mAdHorizontalIcon;
    }

    public String getmAdVerticalIcon() {
        return mAdVerticalIcon;
    }

    public void setAdAppInfo(AdAppInfo adAppInfo) {
        mAdAppInfo = adAppInfo;
        // Uses the current mAdOrderId, so call setAdOrderId first if the id should be carried; the
        // argument is dereferenced here, so it must not be null.
        mAdAppInfo.setAdOrderId(mAdOrderId);
    }

    public void setAdIcon(String adIcon) {
        mAdIcon = adIcon;
    }

    public void setAdMusicInfo(AdMusicInfo adMusicInfo) {
        mAdMusicInfo = adMusicInfo;
    }

    public void setAdOrderId(String adOrderId) {
        mAdOrderId = adOrderId;
    }

    public void setAdOrderTitle(String adOrderTitle) {
        mAdOrderTitle = adOrderTitle;
    }

    public void setAdShortcutIcon(String adShortcutIcon) {
        mAdShortcutIcon = adShortcutIcon;
    }

    public void setAdType(int adType) {
        mAdType = adType;
    }

    public void setAdVideoInfo(AdVideoInfo adVideoInfo) {
        mAdVideoInfo = adVideoInfo;
    }

    public void setAdWebInfo(AdWebInfo adWebInfo) {
        mAdWebInfo = adWebInfo;
    }

    public void setChannelAdId(String channelAdId) {
        mChannelAdId = channelAdId;
    }

    public void setChannelAdType(int channelAdType) {
        mChannelAdType = channelAdType;
    }

    public void setFlowId(String flowId) {
        mFlowId = flowId;
    }

    public void setHandleStatus(int handleStatus) {
        mHandleStatus = handleStatus;
    }

    public void setInstallType(int installType) {
        mInstallType = installType;
    }

    public void setIsAutoStart(int isAutoStart) {
        this.isAutoStart = isAutoStart;
    }

    public void setIsCreateShortcut(int isCreateShortcut) {
        this.isCreateShortcut = isCreateShortcut;
    }

    public void setmAdHorizontalIcon(String mAdHorizontalIcon) {
        this.mAdHorizontalIcon = mAdHorizontalIcon;
    }

    public void setmAdVerticalIcon(String mAdVerticalIcon) {
        this.mAdVerticalIcon = mAdVerticalIcon;
    }

    @Override
    public String toString() {
        // Nested content objects are serialized too, including the order id stamped into the app
        // info.
        return new Gson().toJson(this);
    }

}
