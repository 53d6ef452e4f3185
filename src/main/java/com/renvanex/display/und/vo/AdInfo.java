/*
 * Groups one ad's orders under a single flow id, both read by Gson from the adFlowId and adContent
 * keys.
 */
package com.renvanex.display.und.vo;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 单个广告信息
 */
public class AdInfo implements Serializable {

    @SerializedName("adFlowId")
    private String mFlowId;

    /**
     * Null when adContent is missing; the getter returns this same list, so changes made through
     * it affect this object.
     */
    @SerializedName("adContent")
    private List<AdOrderInfo> mAdOrderInfos; // 单个广告各个上架的订单

    public AdInfo() {
    }

    public List<AdOrderInfo> getAdOrderInfos() {
        return mAdOrderInfos;
    }

    public String getFlowId() {
        return mFlowId;
    }

    public void setAdOrderInfos(List<AdOrderInfo> adOrderInfos) {
        mAdOrderInfos = adOrderInfos;
    }

    public void setFlowId(String flowId) {
        mFlowId = flowId;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
