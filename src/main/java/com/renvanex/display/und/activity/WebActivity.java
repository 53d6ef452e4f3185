/*
 * Shows an ad landing page in a WebView and lets the page's script ask for an app download through
 * a bridge named "UnionAd". onCreate reads the URLs from the intent, sets up the WebView and loads
 * mUrl. PageWebViewClient spins the loading icon while a page loads and shows the reload view on
 * errors, which onClickReload answers by loading mUrl again. Downloads the page starts go to the
 * system DownloadManager. Script clicks look up an ad order and then launch the installed app,
 * install an already downloaded APK, or queue a download through startDownload, asking the user
 * first when networkType is 3, 4 or 5.
 */
package com.renvanex.display.und.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.renvanex.display.und.R;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.database.AdStore;
import com.renvanex.display.und.download.task.DownloadInfo;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.managers.NetWorkManager;
import com.renvanex.display.und.utils.AppInstallUtils;
import com.renvanex.display.und.views.CommomDialog;
import com.renvanex.display.und.vo.AdAppInfo;
import com.renvanex.display.und.vo.AdOrderInfo;

import org.xutils.common.util.LogUtil;

public class WebActivity extends Activity {

	private WebView mWebView;
    private ImageView mLoadingIcon;
    /**
     * Stays null until the first load error inflates the stub. Later errors only make it visible
     * again, because a ViewStub can be inflated only once.
     */
    private View mReload;
    private ViewStub mReloadViewStub;
	/**
	 * The start URL. Its host decides which followed links stay inside this WebView.
	 */
	private String mUrl = "";
	private String mThirdUrl = "";
    private String mLoadedUrl = "";
    private CommomDialog mNetworkDialog;


	public static String URL_EXTRA = "Web_Url";
	public static String THIRD_URL_EXTRA = "Web_Url_Third";

    /**
     * Both choices queue the order through startDownload. Confirming starts the download at once
     * with a toast (manualStart false, toastTips true). Declining or cancelling queues it with
     * ready false, and cancelling also shows the wait-for-Wi-Fi toast.
     */
    final void showNetworkTipDialog(final AdOrderInfo adOrder) {
        mNetworkDialog = new CommomDialog(WebActivity.this, R.style.dialog, getResources().getString(R.string.union_ad_network_hint), new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                LogUtil.i("Net work tips "+confirm);
                if (confirm) {
                    WebActivity.startDownload(adOrder, false, true);
                } else {
                    WebActivity.startDownload(adOrder, true, false);
                }
            }

            @Override
            public void onClickCancel() {
                WebActivity.startDownload(adOrder, true, false);
                Toast.makeText(WebActivity.this, getString(R.string.union_ad_wifi_auto_download), Toast.LENGTH_LONG).show();
            }
        });

        mNetworkDialog.setPositiveButton(getResources().getString(R.string.union_ad_download));
        mNetworkDialog.setNegativeButton(getResources().getString(R.string.union_ad_waitload));
        mNetworkDialog.setTitle(getResources().getString(R.string.union_ad_tip_title));
        mNetworkDialog.show();
    }

    /**
     * Saves the order before anything else, so a null app info leaves only the saved order and no
     * download. The app is added to the shared mDownloadApps list once, using AdAppInfo equality.
     * Its file path is set, and the file is requested as appId + ".apk" in mDownloadPath with its
     * md5 and size. Example: startDownload(order, true, false) shows no toast and requests the
     * download with ready = false.
     */
    public static void startDownload(AdOrderInfo adOrderInfo, boolean manualStart,  boolean toastTips) {
        AdStore.getInstance().saveAdOrder(adOrderInfo);
        UndAppManager appManager = UndAppManager.getInstance();
        AdAppInfo appInfo = adOrderInfo.getAdAppInfo();
        if (appInfo != null) {
            if (toastTips) {
                Toast.makeText(appManager.mContext,
                        appManager.mContext.getResources().getString(R.string.union_ad_loadingdown) + appInfo.getName(), Toast.LENGTH_SHORT)
                        .show();
            }
            if (!appManager.mDownloadApps.contains(appInfo)) {
                appManager.mDownloadApps.add(appInfo);
            }
            appInfo.setFileFullPath(appManager.getApkPath(appInfo));
            DownloadInfo downloadInfo = new DownloadInfo(appInfo.getDownloadUrl(), appInfo.getAppId() + ".apk",
                    appManager.mDownloadPath, appInfo.getMd5(), appInfo.getSize());
            downloadInfo.ready = !manualStart;
            com.renvanex.display.und.download.DownloadManager.requestDownload(downloadInfo);
        }
    }

    /**
     * Hides the reload view before retrying so that a new error can show it again. It reloads the
     * start URL, not the page that failed.
     */
    public void onClickReload(View view) {
        if (mReload != null) {
            mReload.setVisibility(View.GONE);
        }
        mWebView.loadUrl(mUrl);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		// These replace the empty-string defaults. An intent without the extra leaves them null.
		mUrl = getIntent().getStringExtra(URL_EXTRA);
		mThirdUrl = getIntent().getStringExtra(THIRD_URL_EXTRA);

        mLoadingIcon = findViewById(R.id.widget_loading_icon);
        mReloadViewStub = findViewById(R.id.reload_view);
        mWebView = findViewById(R.id.web_view);
        final WebSettings settings = mWebView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setLoadsImagesAutomatically(true);

        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        settings.setBlockNetworkImage(false);
        // The comparison is strict, so mixed content is blocked here only on API levels above 21.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        settings.setSupportZoom(true); // 支持缩放
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Exposes this activity's @JavascriptInterface methods, here onDownloadClick, to page
        // script as the object UnionAd.
        mWebView.addJavascriptInterface(this, "UnionAd");

        mWebView.setWebViewClient(new PageWebViewClient());
        mWebView.setDownloadListener(new DownloadListenerImpl());

        mWebView.loadUrl(mUrl);

	}

	private final class PageWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only http and https links are handled here. Returning false for any other scheme
			// lets the WebView handle the link itself.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				// Only the ad page's own host stays here with the UnionAd bridge; other sites open
				// in the browser.
				if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost())) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
                // Both branches have taken over the navigation, so the WebView must not load the
                // URL again.
                return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLoadingIcon.setVisibility(View.VISIBLE);
            // Pivots at half the icon's width and height, so it spins around its centre. It turns
            // once per 1000 ms at a linear rate, forever, until onPageFinished clears it.
            RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(1000);
            mLoadingIcon.startAnimation(rotateAnimation);
        }

		@Override
		public void onPageFinished(WebView view, String url) {
            // Clears the WebView cache, disk files included, after every finished page. As a
            // result the app cache enabled in onCreate keeps nothing between loads.
            view.clearCache(true);
            LogUtil.i("onPageFinished:"+url);
            mLoadedUrl = url;
            mLoadingIcon.clearAnimation();
            mLoadingIcon.setVisibility(View.GONE);
		}

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            LogUtil.i("onReceivedError "+errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Inflating replaces the stub in the layout, so the stub is inflated only on the first
            // error and later errors reuse the inflated view.
            if (mReload == null) {
                mReload = mReloadViewStub.inflate();
            } else {
                mReload.setVisibility(View.VISIBLE);
            }
        }

	}

	/**
	 * Hands file downloads started by the page to the system DownloadManager, with a visible
	 * notification and the MIME type the page reports.
	 */
	private final class DownloadListenerImpl implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype,
				long contentLength) {

            LogUtil.i("onDownloadStart "+url);
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setMimeType(mimetype);

            final DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            // Network types 0, 1 and 2 queue the request for Wi-Fi only and differ only in their
            // toast. Types 3 to 5 ask the user first. Any other value enqueues nothing.
            switch (NetWorkManager.getInstance().networkType) {
                case 1:
                case 2:
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    downloadManager.enqueue(request);
                    Toast.makeText(WebActivity.this, getString(R.string.union_ad_loadingdown), Toast.LENGTH_LONG).show();
                    break;
                case 0:
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    downloadManager.enqueue(request);
                    Toast.makeText(WebActivity.this, getString(R.string.union_ad_wifi_auto_download_no_network), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                case 4:
                case 5:
                    // The request is final and shared with this listener. Each callback sets its
                    // allowed network types just before it is enqueued.
                    CommomDialog commomDialog = new CommomDialog(WebActivity.this, R.style.dialog, getResources().getString(R.string.union_ad_network_hint), new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            LogUtil.i("Net work tips "+confirm);
                            if (confirm) {
                                // Confirming allows only mobile networks for this download.
                                // Declining or cancelling restricts it to Wi-Fi.
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE);
                                Toast.makeText(WebActivity.this, getString(R.string.union_ad_loadingdown), Toast.LENGTH_LONG).show();
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            }
                            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            downloadManager.enqueue(request);
                        }

                        @Override
                        public void onClickCancel() {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            downloadManager.enqueue(request);
                            Toast.makeText(WebActivity.this, getString(R.string.union_ad_wifi_auto_download), Toast.LENGTH_LONG).show();
                        }
                    });
                    commomDialog.setPositiveButton(getResources().getString(R.string.union_ad_download));
                    commomDialog.setNegativeButton(getResources().getString(R.string.union_ad_waitload));
                    commomDialog.setTitle(getResources().getString(R.string.union_ad_tip_title));
                    commomDialog.show();
                    break;
			}
		}

	}

	/**
	 * Called by page script with an ad id. Ids with no matching order are ignored. A found order
	 * is marked clicked even when it has no app info. Only AD_TYPE_APP orders go further: the app
	 * is launched if installed, an existing APK is installed, and otherwise a download is started
	 * or offered.
	 */
	@JavascriptInterface
	public void onDownloadClick(final String adId, final String info) {
        LogUtil.d("onDownloadClick:"+adId);
        final AdOrderInfo adOrder = AdOrderManager.getInstance().findAdOrder(adId);
		if(adOrder != null) {
            AdOrderManager.getInstance().updateHandleStatus(adOrder, AdOrderInfo.HANDLE_STATUS_ONCLICK_INNER);
            final AdAppInfo appInfo = adOrder.getAdAppInfo();
            if (appInfo != null) {
                switch (adOrder.getAdType()) {
                    case AdOrderInfo.AD_TYPE_APP:
                        //判断是否已经安装了该应用，安装了就启动应用
                        if (UndAppManager.getInstance().isInstalled(appInfo.getPackageName(), adOrder.getInstallType())) {
                            //启动应用
                            UndAppManager.getInstance().launchApp(appInfo , adOrder.getInstallType());
                        } else {
                            String apkPath = UndAppManager.getInstance().getApkPath(appInfo);
                            //判断文件是否已经下载完成，如果下载完成则自动安装
                            if (AppInstallUtils.fileExists(apkPath)) {
                                //判断没安装，文件已经下载完成，则自动安装
                                UndAppManager.getInstance().installDownloadedApk(appInfo, adOrder.getInstallType());
                            } else {
                                // Install type 1 starts the download at once, with a toast and no
                                // dialog.
                                if (adOrder.getInstallType() == 1) {
                                    startDownload(adOrder, false, true);
                                    return;
                                }
                                //判断网络
                                switch (NetWorkManager.getInstance().networkType) {
                                    case 3:
                                    case 4:
                                    case 5:
                                        //如果是非wifi网络，就弹出提示框
                                        showNetworkTipDialog(adOrder);
                                        break;
                                    default:
                                        //弹出提示框，点击确定，则开始下载应用，如果是wifi网络
                                        CommomDialog commomDialog = new CommomDialog(WebActivity.this, R.style.dialog, getResources().getString(R.string.union_ad_confirm_download, appInfo.getName()), new CommomDialog.OnCloseListener() {
                                            @Override
                                            public void onClick(Dialog dialog, boolean confirm) {
                                                if (confirm) {//点击确定
                                                    //如果是非wifi网络，就弹出提示框
                                                    switch (NetWorkManager.getInstance().networkType) {
                                                        case 0:
                                                            WebActivity.startDownload(adOrder, true, false);
                                                            Toast.makeText(WebActivity.this, getString(R.string.union_ad_wifi_auto_download_no_network), Toast.LENGTH_LONG).show();
                                                            break;
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                            showNetworkTipDialog(adOrder);
                                                            break;
                                                        case 1:
                                                        case 2:
                                                            WebActivity.startDownload(adOrder, true, true);
                                                            break;
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onClickCancel() {
                                            }
                                        });

                                        commomDialog.setPositiveButton(getResources().getString(R.string.union_ad_confirm));
                                        commomDialog.setNegativeButton(getResources().getString(R.string.union_ad_cancel));
                                        commomDialog.setTitle(getResources().getString(R.string.union_ad_tip_title));
                                        commomDialog.show();
                                        break;
                                }

                            }
                        }
                        break;
                }
            }

		}
	}

}
