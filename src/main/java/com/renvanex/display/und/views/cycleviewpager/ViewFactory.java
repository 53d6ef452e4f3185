/*
 * Builds ad image views whose picture is bound to a URL through the xutils image loader.
 */
package com.renvanex.display.und.views.cycleviewpager;

import android.content.Context;
import android.widget.ImageView;

import org.xutils.x;

public final class ViewFactory {

    private ViewFactory() {
    }

    /**
     * An ImageView that loads the url.
     */
    public static ImageView getImageView(Context context, String url) {
        ImageView imageView = new ImageView(context);
        // FIT_CENTER keeps the whole image visible, scaled without cropping.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        x.image().bind(imageView, url);
        return imageView;
    }
}
