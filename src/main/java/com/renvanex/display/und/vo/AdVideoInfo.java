/*
 * Holds a video ad's id, name, icon and URL plus the owning order id. No field has
 * @SerializedName, so Gson maps each one by its field name, such as mVideoId. AdOrderInfo reads
 * the id, name and icon for video orders.
 */
package com.renvanex.display.und.vo;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 视频实体类
 */
public class AdVideoInfo implements Serializable {

    private String mVideoId;
    private String mVideoName;
    private String mVideoIcon;
    private String mVideoUrl;

    /**
     * AdOrderInfo never copies its order id into this object, unlike the app info, so the field
     * stays null unless setAdOrderId is called.
     */
    private String mAdOrderId;

    public AdVideoInfo() {
    }

    public String getAdOrderId() {
        return mAdOrderId;
    }

    public String getVideoIcon() {
        return mVideoIcon;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getVideoName() {
        return mVideoName;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setAdOrderId(String adOrderId) {
        mAdOrderId = adOrderId;
    }

    public void setVideoIcon(String videoIcon) {
        mVideoIcon = videoIcon;
    }

    public void setVideoId(String videoId) {
        mVideoId = videoId;
    }

    public void setVideoName(String videoName) {
        mVideoName = videoName;
    }

    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
