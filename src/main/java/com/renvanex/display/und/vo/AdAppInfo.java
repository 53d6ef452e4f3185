/*
 * Describes the app an ad order promotes: its identity, package, icon, download location, expected
 * MD5, size and download type, all read by Gson from the annotated keys of the adApp JSON object.
 * The order id and the local file path have no annotated keys and are filled in afterwards.
 * AdOrderInfo writes the order id in whenever it sets or returns this object. toString writes the
 * whole object back to JSON, local fields included.
 */
package com.renvanex.display.und.vo;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 推广应用实体类
 */
public class AdAppInfo implements Serializable {

    // 激活状态
    public static final int ACTIVE_STATUS_ADD_DOWNLOAD = 1; // 增加至下载
    /**
     * The activation codes run 1 to 5 in the order add to download, downloading, downloaded,
     * installed, started, and 10 marks a failed self-start; 6 to 9 are not defined here.
     */
    public static final int ACTIVE_STATUS_DOWNLOADING = 2; // 正在下载
    public static final int ACTIVE_STATUS_DOWNLOADED = 3; // 下载完成
    public static final int ACTIVE_STATUS_INSTALLED = 4; // 安装完成
    public static final int ACTIVE_STATUS_START = 5; // 自启动完成
    public static final int ACTIVE_STATUS_ACTIVE_FAIL = 10; // 自启动失败

    @SerializedName("adAppId")
    private String mAppId;

    @SerializedName("adAppName")
    private String mName;

    @SerializedName("adAppIcon")
    private String mIcon;

    @SerializedName("adAppChannel")
    private String mChannel;

    @SerializedName("adAppPkg")
    private String mPackageName;

    @SerializedName("adAppDetailPage")
    private String mDetailUrl;

    @SerializedName("adAppDownloadUrl")
    private String mDownloadUrl;

    @SerializedName("adAppVersionCode")
    private int mVersionCode;

    @SerializedName("adAppFileMd5")
    private String mMd5;

    /**
     * Held as a long so that sizes above Integer.MAX_VALUE bytes still fit; it is 0 when
     * adAppFileSize is absent.
     */
    @SerializedName("adAppFileSize")
    private long mSize;

    @SerializedName("adAppDownloadType")
    private int mDownloadType;

    /**
     * Has no JSON key of its own, so AdOrderInfo.getAdAppInfo and setAdAppInfo copy the owning
     * order's id into it; read it through those rather than straight after parsing.
     */
    private String mAdOrderId;
    /**
     * It has no annotated key, so it stays null after parsing unless the JSON has a key named
     * mFileFullPath; setFileFullPath supplies it.
     */
    private String mFileFullPath; // 应用文件完整本地路径

    public AdAppInfo() {
    }

    public String getAdOrderId() {
        return mAdOrderId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public int getDownloadType() {
        return mDownloadType;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getFileFullPath() {
        return mFileFullPath;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getMd5() {
        return mMd5;
    }

    public String getName() {
        return mName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public long getSize() {
        return mSize;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setAdOrderId(String adOrderId) {
        mAdOrderId = adOrderId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public void setDetailUrl(String detailUrl) {
        mDetailUrl = detailUrl;
    }

    public void setDownloadType(int downloadType) {
        mDownloadType = downloadType;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public void setFileFullPath(String fileFullPath) {
        mFileFullPath = fileFullPath;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    @Override
    public String toString() {
        // A new Gson is built on each call, and every non-static field is emitted, including the
        // local order id and file path.
        return new Gson().toJson(this);
    }
}
