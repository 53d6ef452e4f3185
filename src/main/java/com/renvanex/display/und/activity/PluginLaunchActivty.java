/*
 * Shows a launch screen for one ad order, whose id and display details come from intent extras or
 * URI query parameters, and then moves that order toward download or start. The order is looked up
 * in AdOrderManager or fetched from the network, and activeAdOrder() then decides whether to start
 * at once, ask before a non-Wi-Fi download, or warn that there is no network. Two listeners feed
 * back into the screen: a network listener, registered between onResume and onPause, that re-runs
 * the lookup, and an app status listener that updates the progress views for this order. The
 * activity finishes on a failed load, from dialog buttons or Back, or from exit() once the app
 * reports it has started.
 */
package com.renvanex.display.und.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.display.und.R;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.managers.NetWorkManager;
import com.renvanex.display.und.response.Response;
import com.renvanex.display.und.utils.AppIconUtils;
import com.renvanex.display.und.vo.AdAppInfo;
import com.renvanex.display.und.vo.AdOrderInfo;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class PluginLaunchActivty extends Activity {
    private String mAdId;
    private String mAdFlowId;
    private String mShortCutIcon;

    private String mAdOrderId;
    private String mAdOrderTitle;
    /**
     * Channel ad type copied onto the fetched order; 0 when the launch carries none or an
     * unparsable value.
     */
    private int mChannelAdType;

    private ImageView mAppIconIv;
    private TextView mAppNameTv;
    private ProgressBar mAppLoadProgressBar;
    private TextView mAppProgressBarNumber;

    private AdOrderInfo mAdOrderInfo;
    /**
     * Handle of the in-flight order request, kept so releaseRequestAndListener() can cancel it.
     */
    private Callback.Cancelable mCancelable;

    private AlertDialog mNoNetworkDialog;
    private AlertDialog mDownloadTipDialog;

    /**
     * Set once the status listener sees ACTIVE_STATUS_START for this order and never cleared
     * afterwards.
     */
    private boolean isStart;

    private AdAppStatusListener mAdAppStatusLintener;
    private NetWorkChangeCallback mNetWorkChangeListener;

    /**
     * Registered only while the activity is resumed, so network changes are handled only while it
     * is in the foreground.
     */
    private final class NetWorkChangeCallback implements NetWorkManager.NetWorkChangeListener {
        @Override
        public void onNetWorkChanged(int newNetWorkType) {
            handleNetWorkChanged();
        }
    }

    private final class AdAppStatusListener implements UndAppManager.AppStatusListener {
        @Override
        public void onStatusChanged(AdAppInfo adAppInfo, int status,
                int progress) {
            // Events for other orders are ignored, and while mAdOrderId is null every event is
            // ignored.
            String adOrderId = adAppInfo.getAdOrderId();
            if ((mAdOrderId != null) && mAdOrderId.equals(adOrderId)) {
                switch (status) {
                // loading progress update
                case AdAppInfo.ACTIVE_STATUS_DOWNLOADING:
                    mAppProgressBarNumber.setVisibility(View.VISIBLE);
                    mAppLoadProgressBar.setVisibility(View.VISIBLE);
                    // Making the bar visible here is also what isLoading() reads, so later network
                    // changes stop restarting the lookup.
                    mAppLoadProgressBar.setProgress(progress);
                    mAppProgressBarNumber.setText(getString(R.string.union_ad_update_app_data,
                            progress));
                    break;
                case AdAppInfo.ACTIVE_STATUS_DOWNLOADED:
                    // The bar stays visible at its last value and only the label changes.
                    mAppProgressBarNumber.setText(R.string.union_ad_starting);
                    break;
                case AdAppInfo.ACTIVE_STATUS_START:
                    // ACTIVE_STATUS_START is the only thing that sets isStart, which lets exit()
                    // finish the activity.
                    isStart = true;
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before initViewData() touches them, and handleIntent() must run
        // before it so the title and icon URL are known.
        initView();
        handleIntent(getIntent());
        initViewData();
    }

    @Override
    protected void onDestroy() {
        // The pending request is cancelled, the status listener dropped and both dialogs are
        // dismissed before super.onDestroy(), so nothing outlives this activity's window.
        releaseRequestAndListener();
        hideNoNetworkTip();
        hideDownloadTip();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch re-reads the parameters and then resets the progress views, title and icon.
        handleIntent(intent);
        initViewData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNetWorkChangeListener != null) {
            NetWorkManager.getInstance().removeListener(mNetWorkChangeListener);
            // Nulling the field makes onResume() build a fresh callback on the next resume.
            mNetWorkChangeListener = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNetWorkChangeListener == null) {
            mNetWorkChangeListener = new NetWorkChangeCallback();
        }
        NetWorkManager.getInstance().addListener(mNetWorkChangeListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        exit();
    }

    private void activeAdOrder() {
        // Auto-start is flagged before any branch, so the order carries it even when a dialog or
        // failure stops the flow here.
        mAdOrderInfo.setIsAutoStart(1);
        if (mAdOrderInfo.getAdType() == AdOrderInfo.AD_TYPE_APP) {
            AdAppInfo adAppInfo = mAdOrderInfo.getAdAppInfo();
            if (adAppInfo == null) {
                Toast.makeText(this, R.string.union_ad_app_load_data_fail, Toast.LENGTH_SHORT)
                        .show();
                finish();
                return;
            }
            // An installed app or an already downloaded APK needs no network, so both go straight
            // to startDownload() without checking connectivity.
            if (UndAppManager.getInstance().isInstalled(adAppInfo.getPackageName(),
                    mAdOrderInfo.getInstallType())) {
                AdOrderManager.getInstance().startDownload(mAdOrderInfo, true);
                return;
            }
            if (UndAppManager.getInstance().isApkDownloaded(adAppInfo)) {
                AdOrderManager.getInstance().startDownload(mAdOrderInfo, true);
                return;
            }
            if (!NetWorkManager.getInstance().isNetworkAvailable()) {
                showNoNetworkTip();
                return;
            }
            // On a mobile network the user must confirm in the download tip, whose confirm button
            // calls handleAdOrder(). On Wi-Fi any open tip is closed and the order proceeds below.
            if (!NetWorkManager.getInstance().isWifi()) {
                showDownloadTip();
                return;
            } else {
                hideDownloadTip();
            }
        }
        // Ad types other than app skip the app checks and are handled directly.
        AdOrderManager.getInstance().handleAdOrder(mAdOrderInfo, true);
    }

    // Only leaves once the app has been started.
    private void exit() {
        // The activity only finishes after ACTIVE_STATUS_START has set isStart. Until then, Back
        // and onStop leave it running so it keeps receiving progress updates.
        if (isStart) {
            releaseRequestAndListener();
            finish();
        }
    }

    private void releaseRequestAndListener() {
        // An already cancelled request is not cancelled again. The request's onCancelled() is
        // empty, so cancelling brings no toast or finish.
        if (mCancelable != null) {
            if (!mCancelable.isCancelled()) {
                mCancelable.cancel();
            }
        }
        if (mAdAppStatusLintener != null) {
            // The listener is removed directly from the manager's public list, and the field is
            // nulled so the next handleIntent() creates a new one.
            UndAppManager.getInstance().appStatusListeners.remove(mAdAppStatusLintener);
            mAdAppStatusLintener = null;
        }
    }

    // Launch parameters come either from intent extras or, for a URI launch, from query parameters.
    private void handleIntent(Intent intent) {
        // No scheme means the parameters travel as extras. Any scheme means they are read from the
        // data URI.
        if (TextUtils.isEmpty(intent.getScheme())) {
            mAdId = intent.getStringExtra("adid");
            mAdFlowId = intent.getStringExtra("adflowid");
            mShortCutIcon = intent.getStringExtra("shortcuticon");
            mAdOrderId = intent.getStringExtra("adorderid");
            mAdOrderTitle = intent.getStringExtra("adordertitle");
            mChannelAdType = intent.getIntExtra("adtype", 0);
            LogUtil.d("handleIntent: adid=" + mAdId + ";adorderid=" + mAdFlowId + ";mShortCutIcon="
                    + mShortCutIcon + ";mAdOrderId=" + mAdOrderId + ";mAdOrderTitle:" + mAdOrderTitle
                    + ";mChannelAdType" + mChannelAdType);
        } else {
            Uri uri = intent.getData();
            LogUtil.d("dataString:" + intent.getDataString());
            // With a scheme but no data, every field keeps its value from the previous launch, or
            // null and 0 on the first.
            if (uri != null) {
                mAdId = uri.getQueryParameter("adid");
                mAdFlowId = uri.getQueryParameter("adflowid");
                mShortCutIcon = uri.getQueryParameter("shortcuticon");
                mAdOrderId = uri.getQueryParameter("adorderid");
                mAdOrderTitle = uri.getQueryParameter("adordertitle");
                // A missing or non-numeric adtype counts as 0, as on an extras launch.
                try {
                    mChannelAdType = Integer.parseInt(uri.getQueryParameter("adtype"));
                } catch (NumberFormatException e) {
                    mChannelAdType = 0;
                }
                LogUtil.d("handleIntent: adid=" + mAdId + ";adorderid=" + mAdFlowId + ";mShortCutIcon="
                        + mShortCutIcon + ";mAdOrderId=" + mAdOrderId + ";mAdOrderTitle:" + mAdOrderTitle
                        + ";mChannelAdType" + mChannelAdType);
            }
        }
        if (mAdAppStatusLintener == null) {
            mAdAppStatusLintener = new AdAppStatusListener();
        }
        // The same listener instance is reused across calls. exit() or onDestroy() unregisters it.
        UndAppManager.getInstance().addListener(mAdAppStatusLintener);
    }

    private void handleNetWorkChanged() {
        // When the network returns and no progress is showing, the order lookup runs again. On a
        // mobile network the download tip is left open, and activeAdOrder() reuses that same
        // dialog.
        if (NetWorkManager.getInstance().isNetworkAvailable()) {
            hideNoNetworkTip();
            if (!isLoading()) {
                if (NetWorkManager.getInstance().isWifi()) {
                    hideDownloadTip();
                }
                initAdOrderInfo();
            }
        } else {
            // Losing the network shows the tip even during a download. The dialog is built once
            // and shown only if it is not already showing.
            showNoNetworkTip();
        }
    }

    private void handleRequestAdOrderInfo(AdOrderInfo adOrderInfo) {
        if (adOrderInfo != null) {
            // The order is stored before initViewData() so the icon can be read from its APK when
            // no shortcut icon was given.
            mAdOrderInfo = adOrderInfo;
            initViewData();
            // Channel id, type and flow id from the launch are copied onto the order before it is
            // registered with the manager and activated.
            adOrderInfo.setChannelAdId(mAdId);
            adOrderInfo.setChannelAdType(mChannelAdType);
            adOrderInfo.setFlowId(mAdFlowId);
            AdOrderManager.getInstance().addAdOrder(adOrderInfo);
            activeAdOrder();

        } else {
            // Reached on a network error or on a response with a non-zero code.
            Toast.makeText(this, R.string.union_ad_load_data_fail, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void hideDownloadTip() {
        if (mDownloadTipDialog != null && mDownloadTipDialog.isShowing()) {
            mDownloadTipDialog.dismiss();
            mDownloadTipDialog.cancel();
        }
        // Nulling the field makes the next showDownloadTip() build a new dialog.
        mDownloadTipDialog = null;
    }

    private void hideNoNetworkTip() {
        if (mNoNetworkDialog != null && mNoNetworkDialog.isShowing()) {
            mNoNetworkDialog.dismiss();
            mNoNetworkDialog.cancel();
        }
        mNoNetworkDialog = null;
    }

    private void initAdOrderInfo() {
        // A known order is activated at once. Otherwise it is fetched, and
        // handleRequestAdOrderInfo() activates it.
        mAdOrderInfo = AdOrderManager.getInstance().findAdOrder(mAdOrderId);
        if (mAdOrderInfo != null) {
            activeAdOrder();
        } else {
            requestAdAppInfo(mAdOrderId);
        }
    }

    private void initView() {
        setContentView(R.layout.activity_plugin_launch);
        mAppIconIv = findViewById(R.id.app_icon_iv);
        mAppNameTv = findViewById(R.id.app_name_tv);
        mAppLoadProgressBar = findViewById(R.id.app_load_pb);
        mAppProgressBarNumber = findViewById(R.id.app_progress_number);
    }

    private void initViewData() {
        // Hiding the bar here also makes isLoading() false again.
        mAppLoadProgressBar.setProgress(0);
        mAppLoadProgressBar.setVisibility(View.GONE);
        mAppProgressBarNumber.setText("");
        mAppProgressBarNumber.setVisibility(View.GONE);
        mAppNameTv.setText(mAdOrderTitle);
        // A shortcut icon URL takes precedence. Otherwise the icon is read from the order's APK
        // file, and a null icon leaves the current image unchanged.
        if (TextUtils.isEmpty(mShortCutIcon)) {
            if (mAdOrderInfo != null && mAdOrderInfo.getAdAppInfo() != null) {
                AdAppInfo adAppInfo = mAdOrderInfo.getAdAppInfo();
                String apkPath = UndAppManager.getInstance().getApkPath(adAppInfo);
                Drawable icon = AppIconUtils.loadApkIcon(this, apkPath);
                if (icon != null) {
                    mAppIconIv.setImageDrawable(icon);
                }
            }
        } else {
            x.image().bind(mAppIconIv, mShortCutIcon);
        }
    }

    /**
     * Progress visibility is the only record that loading has begun. ACTIVE_STATUS_DOWNLOADING
     * sets it and initViewData() clears it.
     */
    private boolean isLoading() {
        return mAppLoadProgressBar.getVisibility() == View.VISIBLE;
    }

    private void requestAdAppInfo(String adOrderId) {
        // The returned handle is kept so the request can be cancelled from exit() or onDestroy().
        mCancelable = AdOrderManager.getInstance().requestAdOrderInfo(this, adOrderId,
                new Callback.CommonCallback() {
                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        handleRequestAdOrderInfo(null);
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onSuccess(Object result) {
                        Response response = (Response) result;
                        // Code 0 means success and the data is cast to AdOrderInfo. Any other code
                        // is treated as a failed load.
                        if (response.code == 0) {
                            handleRequestAdOrderInfo((AdOrderInfo) response.data);
                        } else {
                            handleRequestAdOrderInfo(null);
                        }
                    }
                });
    }

    private void showDownloadTip() {
        if (mDownloadTipDialog == null) {
            mDownloadTipDialog = new AlertDialog.Builder(this).create();
            mDownloadTipDialog.setTitle(R.string.union_ad_tip_title);
            mDownloadTipDialog.setMessage(getString(R.string.union_ad_update_appdata_tip_msg));
            // The positive button, labelled with the cancel string, closes the screen. The
            // negative one, labelled confirm, hands the order on.
            mDownloadTipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.union_ad_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialog.cancel();
                            finish();
                        }
                    });
            mDownloadTipDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.union_ad_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialog.cancel();
                            // Hands the order to AdOrderManager without repeating the checks in
                            // activeAdOrder(), so the download proceeds on the current mobile
                            // network.
                            AdOrderManager.getInstance().handleAdOrder(mAdOrderInfo, true);
                        }
                    });
            mDownloadTipDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    // The Back key leaves the screen. Returning false still lets the dialog
                    // handle the key as usual.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                    return false;
                }
            });
        }
        if (!mDownloadTipDialog.isShowing()) {
            mDownloadTipDialog.show();
        }
    }

    private void showNoNetworkTip() {
        if (mNoNetworkDialog == null) {
            mNoNetworkDialog = new AlertDialog.Builder(this).create();
            mNoNetworkDialog.setTitle(R.string.union_ad_tip_title);
            mNoNetworkDialog.setMessage(getString(R.string.union_ad_nonetwrok_tip_msg));
            // The positive button finishes the activity. The negative one opens wireless settings
            // and leaves the activity running.
            mNoNetworkDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.union_ad_exit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialog.cancel();
                            finish();
                        }
                    });
            mNoNetworkDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.union_ad_setting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialog.cancel();
                            toNetworkSetting();
                        }
                    });
            mNoNetworkDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    // As with the download tip, the Back key finishes the activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                    return false;
                }
            });
        }
        if (!mNoNetworkDialog.isShowing()) {
            mNoNetworkDialog.show();
        }
    }

    private void toNetworkSetting() {
        // On return the activity resumes and re-registers its network listener, so a later change
        // re-runs the lookup.
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
    }
}
