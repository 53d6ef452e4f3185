/*
 * Holds a web ad's id, name, icon and URL, read by Gson from the adWebId, adWebName, adWebIcon and
 * adWebUrl keys. It serves both the web and the link order types in AdOrderInfo, which take their
 * content id, title and fallback shortcut icon from it.
 */
package com.renvanex.display.und.vo;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 网页实体类
 */
public class AdWebInfo implements Serializable {
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * 激活状态常量
     */
    public static final int ACTIVE_STATUS_OPEN = 1; // 网页打开
    // ///////////////////////////////////////////////////////////////////////////

    @SerializedName("adWebId")
    private String mWebId;

    @SerializedName("adWebName")
    private String mWebName;

    @SerializedName("adWebIcon")
    private String mWebIcon;

    @SerializedName("adWebUrl")
    private String mWebUrl;

    /**
     * Has no annotated key, and AdOrderInfo does not copy its order id here, so the field is null
     * after parsing unless it is set through setAdOrderId or a key named mAdOrderId.
     */
    private String mAdOrderId;

    public AdWebInfo() {
    }

    public String getAdOrderId() {
        return mAdOrderId;
    }

    public String getWebIcon() {
        return mWebIcon;
    }

    public String getWebId() {
        return mWebId;
    }

    public String getWebName() {
        return mWebName;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public void setAdOrderId(String adOrderId) {
        mAdOrderId = adOrderId;
    }

    public void setWebIcon(String webIcon) {
        mWebIcon = webIcon;
    }

    public void setWebId(String webId) {
        mWebId = webId;
    }

    public void setWebName(String webName) {
        mWebName = webName;
    }

    public void setWebUrl(String webUrl) {
        mWebUrl = webUrl;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
