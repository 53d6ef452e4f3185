/*
 * Fetches interstitial ad orders page by page through AdOrderManager, keeps up to three usable web
 * or app orders, downloads one of their images, then starts InsertUndActivity with the kept
 * orders. loadAd resets the shared mCurrentOrder list and requests page 1. The request callback
 * stamps each order, filters it into mCurrentOrder, and then either requests the next page or
 * moves on to prepareForLaunch. prepareForLaunch fills urlsList, and cacheImages walks that list
 * until one download succeeds, which triggers launch. Failures reach the caller only through
 * InsertUndListerner.onError, with a ResultCode describing the stage that failed.
 */
package com.renvanex.display.und.misc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvanex.display.und.activity.InsertUndActivity;
import com.renvanex.display.und.adadapter.InsertUndListerner;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.config.AppConfig;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.response.Response;
import com.renvanex.display.und.vo.AdInfo;
import com.renvanex.display.und.vo.AdOrderInfo;
import com.renvanex.display.und.vo.ResultCode;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class CanInstertUnd {

    /**
     * 插屏每次最多展示的个数
     */
    private static final int TOTAL_SHOW_AD_COUNT = 3;
    /**
     * Used for the toast, the ad request and startActivity; launch adds FLAG_ACTIVITY_NEW_TASK, so
     * a non-Activity context can also start the screen.
     */
    private Context mContext;
    private InsertUndListerner mInterstitialADListerner;
    /**
     * Collects filtered orders across every page of one load. It is created anew by each loadAd,
     * so the request callbacks read it only after loadAd has run.
     */
    private List<AdOrderInfo> mCurrentOrder;
    /**
     * Holds two URLs per kept order, icon then horizontal icon, so entries 2k and 2k+1 belong to
     * order k.
     */
    private ArrayList<String> urlsList;
    /**
     * Copied onto every received order as its channel ad id and passed to InsertUndActivity as the
     * "mAdId" extra.
     */
    private String mAdId = "";
    /**
     * Set only by the two-argument loadAd; the callbacks below test it but call nothing on it.
     */
    private PrepareCallback mPrepareCallback;


    public CanInstertUnd(Context context) {
        mContext = context;
    }

    public CanInstertUnd(Context context, InsertUndListerner listener) {
        mContext = context;
        mInterstitialADListerner = listener;
    }


    /**
     * Starts a fresh load at page 1 with an empty order list and no prepare callback.
     */
    public void loadAd(String adId) {
        this.mAdId = adId;
        mCurrentOrder = new ArrayList<>();
        loadCycleAd(adId, AdOrderInfo.CHANNEL_AD_TYPE_INTERSTITIAL, 1);
    }

    /**
     * Same flow as the one-argument form, but it also stores the callback.
     */
    public void loadAd(String adId, PrepareCallback callback) {
        this.mPrepareCallback = callback;
        this.mAdId = adId;
        mCurrentOrder = new ArrayList<>();
        loadCycleAd(adId, AdOrderInfo.CHANNEL_AD_TYPE_INTERSTITIAL, 1);
    }

    /**
     * Stamped onto every received order as its channel ad type; it matches the type passed to
     * loadCycleAd by both loadAd forms.
     */
    public int getType() {
        return AdOrderInfo.CHANNEL_AD_TYPE_INTERSTITIAL;
    }

    /**
     * Requests one page. The success callback may call this again with pageN + 1, so a load is a
     * chain of asynchronous page requests that share mCurrentOrder.
     */
    private void loadCycleAd(final String adId, final int adType, final int pageN) {

        AdOrderManager adOrderManager = AdOrderManager.getInstance();
        final Context context = mContext;
        final Callback.CommonCallback<Response<AdInfo>> callback = new Callback.CommonCallback<Response<AdInfo>>() {
            @Override
            public void onSuccess(Response<AdInfo> result) {
                LogUtil.d("onSuccess" + result.data);
                // A non-zero code or null data ends paging. Orders already gathered from earlier
                // pages still launch, but with none gathered the listener is not told anything.
                if (result.code == 0 && result.data != null) {
                    AdInfo adInfo = result.data;
                    // The raw page size, read before filtering, is what decides below whether
                    // another page is requested.
                    int orderCount = adInfo.getAdOrderInfos().size();

                    List<AdOrderInfo> orderInfoList = adInfo.getAdOrderInfos();
                    for (int i = 0; i < orderInfoList.size(); i++) {
                        AdOrderInfo order = orderInfoList.get(i);
                        if (order != null) {
                            // Stamping runs before filtering, so every order that reaches
                            // mCurrentOrder carries the flow id, ad id and type.
                            order.setFlowId(adInfo.getFlowId());
                            order.setChannelAdId(mAdId);
                            order.setChannelAdType(getType());
                        }
                    }
                    filterApps(orderInfoList, TOTAL_SHOW_AD_COUNT);

                    if (mCurrentOrder.size() < TOTAL_SHOW_AD_COUNT) {
                        // If fewer than three orders are kept, only a page of exactly 10 orders
                        // asks for more. For example, page 1 with 10 orders and 2 kept requests
                        // page 2, while a page with 7 orders launches with whatever has been kept.
                        if (orderCount == 10) {
                            loadCycleAd(adId, adType, pageN + 1);
                        } else {
                            prepareForLaunch(mCurrentOrder);
                        }
                    } else {
                        prepareForLaunch(mCurrentOrder);
                    }
                } else {
                    if (mCurrentOrder.size() > 0) {
                        prepareForLaunch(mCurrentOrder);
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("onError" + ex.getMessage());
                // Network failures and the configuration check below both end here, and are
                // reported as ERROR_REQUEST.
                if (mPrepareCallback != null) {
                    // PrepareCallback declares no methods to notify
                }
                if (mInterstitialADListerner != null) {
                    mInterstitialADListerner.onError(ResultCode.ERROR_REQUEST, ResultCode.MSG_ERROR_REQUEST);
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.d("onCancelled");
                if (mPrepareCallback != null) {
                    // PrepareCallback declares no methods to notify
                }
                if (mInterstitialADListerner != null) {
                    mInterstitialADListerner.onError(ResultCode.ERROR_CANNEL, ResultCode.MSG_ERROR_CANNEL);
                }
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");

            }
        };
        // The configuration error is routed through callback.onError, so the listener sees the
        // same ERROR_REQUEST as for a failed request.
        if (TextUtils.isEmpty(AppConfig.sAppId)
                || TextUtils.isEmpty(AppConfig.sCpId)) {
            Toast.makeText(context, "appid or cpid 没有配置或配置错误，请检查AndroidManifeast.xml", Toast.LENGTH_LONG).show();
            callback.onError(new Throwable("appid or cpid 没有配置或配置错误"), false);
            return;
        }
        // When canShowAd returns false, no request is made and no callback or listener is ever
        // invoked.
        if (adOrderManager.canShowAd(adType)) {
            adOrderManager.requestAdList(context, adId, adType, pageN, callback);
        }


    }

    /**
     * 过滤已经安装的应用
     *
     * @param adOrderInfoList
     */
    private void filterApps(List<AdOrderInfo> adOrderInfoList, int showAdCount) {
        // Appends to mCurrentOrder in page order. Web and app orders stop the scan once
        // showAdCount orders are held. Orders of any other type are appended without that check,
        // so the list can grow beyond showAdCount.
        for (int i = 0; i < adOrderInfoList.size(); i++) {
            AdOrderInfo info = adOrderInfoList.get(i);

            if (info.getAdType() == AdOrderInfo.AD_TYPE_WEB) {

                if (mCurrentOrder.size() >= showAdCount) {
                    return;
                }

                mCurrentOrder.add(info);

            } else if (info.getAdType() == AdOrderInfo.AD_TYPE_APP) {
                // An app order is kept only when isInstalled reports false for its package with
                // both 1 and 0 as the second argument.
                if (!UndAppManager.getInstance().isInstalled(info.getAdAppInfo().getPackageName(), 0)
                        && !UndAppManager.getInstance().isInstalled(info.getAdAppInfo().getPackageName(), 1)) {
                    if (mCurrentOrder.size() >= showAdCount) {
                        return;
                    }
                    mCurrentOrder.add(info);
                }
            } else {
                mCurrentOrder.add(info);
            }

        }
    }

    /**
     * With 3 kept orders, urlsList gets 6 entries. An empty order list gives 0 entries, and size >
     * 1 holds exactly when at least one order was added, so no orders means ERROR_NO_DATA.
     */
    private void prepareForLaunch(List<AdOrderInfo> adOrderInfoList) {
        urlsList = new ArrayList<String>();

        for (int i = 0; i < adOrderInfoList.size(); i++) {
            urlsList.add(adOrderInfoList.get(i).getAdIcon());
            urlsList.add(adOrderInfoList.get(i).getmAdHorizontalIcon());
        }

        if (urlsList.size() > 1) {
            cacheImages(0);
        } else {
            if (mInterstitialADListerner != null) {
                mInterstitialADListerner.onError(ResultCode.ERROR_NO_DATA, ResultCode.MSG_ERROR_NO_DATA);
            }
        }

    }

    /**
     * Downloads urlsList[index]. On failure it tries the next index. With 6 URLs, if index 0 and 1
     * fail and 2 succeeds, the ad launches; if all fail, index 5 gives mIndex 6, which is not
     * below 6, so ERROR_LOAD_IMAGE is reported.
     */
    private void cacheImages(final int index) {
        x.image().loadFile(urlsList.get(index), ImageOptions.DEFAULT, new Callback.CacheCallback<File>() {
            @Override
            public boolean onCache(File result) {
                return false;
            }

            @Override
            public void onSuccess(File result) {
                // One successful image is enough: the full mCurrentOrder list is launched, not
                // only the order owning this URL.
                launch(mContext, mCurrentOrder);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                int mIndex = index + 1;
                if (index > urlsList.size() - 1) {
                    if (mPrepareCallback != null) {
                        // PrepareCallback declares no methods to notify
                    }
                    if (mInterstitialADListerner != null) {
                        mInterstitialADListerner.onError(ResultCode.ERROR_LOAD_IMAGE, ResultCode.MSG_ERROR_LOAD_IMAGE);
                    }
                } else if (mIndex < urlsList.size()) {
                    cacheImages(mIndex);
                } else {
                    if (mPrepareCallback != null) {
                        // PrepareCallback declares no methods to notify
                    }
                    if (mInterstitialADListerner != null) {
                        mInterstitialADListerner.onError(ResultCode.ERROR_LOAD_IMAGE, ResultCode.MSG_ERROR_LOAD_IMAGE);
                    }
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * The order list travels as a Serializable extra, so the list object must be serializable.
     * onADStartShown fires right after startActivity returns, not when the screen has drawn.
     */
    private void launch(Context context, List<AdOrderInfo> result) {
        Intent i = new Intent(context, InsertUndActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("AdOrderInfo", (Serializable) result);
        i.putExtra("mAdId", mAdId);
        context.startActivity(i);
        if (mInterstitialADListerner != null) {
            mInterstitialADListerner.onADStartShown();
        }
    }


    /**
     * Declares no methods, so a stored callback receives no notifications from this class.
     */
    public interface PrepareCallback {
    }


}
