/*
 * Holds an ad source's numeric id and description, filled by Gson from the sourceId and
 * sourceDescription keys.
 */
package com.renvanex.display.und.vo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ADSource implements Serializable {

    @SerializedName("sourceId")
    public int sourceId;

    @SerializedName("sourceDescription")
    public String sourceDescription;
}
