package com.renvanex.display.und.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An ad view for a host layout; the ad id comes from the constructor or from the layout's adId
 * attribute.
 */
public abstract class UndView extends FrameLayout {

    protected String mAdId;

    public UndView(Context context) {
        super(context);
        init(context, null);
    }

    public UndView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UndView(Context context, String placementId) {
        super(context);
        mAdId = placementId;
        init(context, null);
    }

    protected void init(Context context, AttributeSet attrs) {
        if (attrs != null && attrs.getAttributeValue(null, "adId") != null) {
            mAdId = attrs.getAttributeValue(null, "adId");
        }
    }

    public abstract int getType();

    public abstract boolean isShow();

    public abstract void loadAd();

    public abstract void loadAd(String adId);
}
