/*
 * Holds a music ad's id, name, icon and URL plus the owning order id. No field has
 * @SerializedName, so Gson maps each one by its field name, such as mMusicId. AdOrderInfo reads
 * the id, name and icon for music orders.
 */
package com.renvanex.display.und.vo;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 音乐实体类
 */
public class AdMusicInfo implements Serializable {

    private String mMusicId;
    private String mMusicName;
    private String mMusicIcon;
    private String mMusicUrl;

    /**
     * AdOrderInfo never copies its order id into this object, unlike the app info, so the field
     * stays null unless setAdOrderId is called.
     */
    private String mAdOrderId;

    public AdMusicInfo() {
    }

    public String getAdOrderId() {
        return mAdOrderId;
    }

    public String getMusicIcon() {
        return mMusicIcon;
    }

    public String getMusicId() {
        return mMusicId;
    }

    public String getMusicName() {
        return mMusicName;
    }

    public String getMusicUrl() {
        return mMusicUrl;
    }

    public void setAdOrderId(String adOrderId) {
        mAdOrderId = adOrderId;
    }

    public void setMusicIcon(String musicIcon) {
        mMusicIcon = musicIcon;
    }

    public void setMusicId(String musicId) {
        mMusicId = musicId;
    }

    public void setMusicName(String musicName) {
        mMusicName = musicName;
    }

    public void setMusicUrl(String musicUrl) {
        mMusicUrl = musicUrl;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
