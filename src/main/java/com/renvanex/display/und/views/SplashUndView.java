/*
 * Shows a splash ad inside this view. loadAd starts a roughly three-second timeout driven by
 * UIHandler messages and requests the ad list; on success, initData picks the first usable order,
 * inflates the layout and loads its image. Only a successful image load cancels that timeout,
 * reveals the root view and starts the skip countdown in ShowTimeTextView. The countdown's end, a
 * skip click, a failure or a timeout is passed to the SplashUndListener. Clicking the image
 * dispatches the order through AdOrderManager, sometimes via a confirm-download or network dialog
 * that pauses the countdown. Detaching stops the countdown, cancels the request and removes the
 * order unless it was clicked.
 */
package com.renvanex.display.und.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.renvanex.display.und.R;
import com.renvanex.display.und.adadapter.SplashUndListener;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.managers.NetWorkManager;
import com.renvanex.display.und.report.ReportManager;
import com.renvanex.display.und.report.UndEvent;
import com.renvanex.display.und.response.Response;
import com.renvanex.display.und.utils.AppInstallUtils;
import com.renvanex.display.und.vo.AdAppInfo;
import com.renvanex.display.und.vo.AdInfo;
import com.renvanex.display.und.vo.AdOrderInfo;
import com.renvanex.display.und.vo.ResultCode;

import java.lang.ref.WeakReference;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class SplashUndView extends UndView {

	/**
	 * Type code returned by getType and sent, as a string, with every report event this class
	 * makes.
	 */
	private static final int AD_TYPE = 7;

	/**
	 * Message codes dispatched by UIHandler; MSG_EXIT and MSG_CONTINUE_COUNT are the ones cleared
	 * when the image arrives or the load times out.
	 */
	private static final int MSG_EXIT = 1000;
	private static final int MSG_CONTINUE_COUNT = 1001;
	private static final int MSG_RESUME_SHOWTIME = 1002;
	/**
	 * Number of one-second ticks startCountdown allows before it declares a timeout.
	 */
	private static final int TIME_OUT_SECONDS = 3;// 单位s
	/**
	 * Static, so one tick counter is shared by every instance of this class; loadAd resets it to
	 * 0.
	 */
	private static int nowSeconds = 0;

	private View mRootView;
	private ImageView mImageAd;
	private AdOrderInfo mAdOrderInfo;
	private UIHandler mUiHandler;

	private ShowTimeTextView mShowTimeTv;
	/**
	 * Guards the ad image's click handler so only one click acts until a dialog cancel, onResume
	 * or onActivityResume sets it back to true.
	 */
	private boolean isClick = true;
	/**
	 * When false, the skip view is hidden and dialog outcomes call onFinishShow directly instead
	 * of resuming a countdown.
	 */
	private boolean isShowTimeTv = true;

	/**
	 * Set once the list response carries data; decides which timeout event onAdImageLoadTimeOut
	 * reports.
	 */
	private boolean hasGetAdData = false;

	private Context mContext;

	private NetWorkChangeListener mNetWorkChangeListener;

	private CommomDialog mConfirmDownloadDialog;

	private CommomDialog mNetworkDialog;

	private SplashUndListener mListener;// 展示广告界面监听--隐藏广告界面

	private boolean isFinish = false;// 是否结束显示广告
	private boolean hasGetImage = false;// 是否已经加载到图片

	/**
	 * Once true, the order is kept rather than removed on image error, image cancel or detach.
	 */
	private boolean isActive; // 是否点击，进入链接、下载

	private long mCGetDataMills;// 获取数据开始时间
	private long mCGetImgMills;// 获取图片开始时间

	/**
	 * Handle of the pending list request; onDetachedFromWindow cancels it.
	 */
	private Callback.Cancelable mRequestCancelable;

	public SplashUndView(Context context) {
		super(context);
		mContext = context;
	}

	public SplashUndView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public SplashUndView(Context context, String placementId) {
		super(context, placementId);
		mContext = context;
	}

	/**
	 * 激活广告事件
	 */
	private void activeAdOrder() {
		LogUtil.i("activeAdOrder");
		// Network types 1 and 2 handle the order at once; types 3 to 5 handle it only if its APK
		// is already downloaded, otherwise the network dialog asks first; other types do nothing.
		if (NetWorkManager.getInstance().isNetworkAvailable()) {
			switch (NetWorkManager.getInstance().networkType) {
			case 1:
			case 2:
				AdOrderManager.getInstance().handleAdOrder(mAdOrderInfo, false);
				break;
			case 3:
			case 4:
			case 5:
				if (UndAppManager.getInstance().isApkDownloaded(mAdOrderInfo.getAdAppInfo())) {
					AdOrderManager.getInstance().handleAdOrder(mAdOrderInfo, false);
				} else {
					netWorkDialog();
				}
				break;
			default:
				break;
			}
		} else {
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.union_ad_not_network),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 确认下载App
	 */
	private void confirmDownloadDialog(String appName) {
		// Pausing keeps the skip countdown from ending the splash while the user decides; the
		// dialog's outcomes resume it, or finish the show when the countdown is off.
		if (isShowTimeTv) {
			mShowTimeTv.pauseRun();
		}
		mConfirmDownloadDialog = new CommomDialog(getContext(), R.style.dialog, getContext().getResources().getString(
				R.string.union_ad_confirm_download, appName), new CommomDialog.OnCloseListener() {

			@Override
			public void onClick(Dialog dialog, boolean confirm) {
				if (confirm) {// 确定
					switch (NetWorkManager.getInstance().networkType) {
					// Type 0 still hands the order over, then shows the
					// union_ad_wifi_auto_download_no_network message as a long toast.
					case 0:
						AdOrderManager.getInstance().handleAdOrder(mAdOrderInfo, false);
						Toast.makeText(getContext(),
								getContext().getString(R.string.union_ad_wifi_auto_download_no_network),
								Toast.LENGTH_LONG).show();
						break;
					case 1:
					case 2:
						AdOrderManager.getInstance().handleAdOrder(mAdOrderInfo, false);
						break;
					case 3:
					case 4:
					case 5:
						// Types 3 to 5 go on to the network dialog, which keeps the countdown
						// paused until it closes.
						netWorkDialog();
						return;
					default:
						break;
					}
					// Reached for types 0, 1, 2 and any unlisted type; types 3 to 5 returned above
					// without dismissing, leaving the countdown to the network dialog.
					mConfirmDownloadDialog.dismiss();
					if (isShowTimeTv) {
						mShowTimeTv.beginRun();
					} else {
						if (mListener != null) {
							mListener.onFinishShow();
						}
					}
				} else {// 取消
					// Re-arms the image click so the user can try again.
					isClick = true;
					if (isShowTimeTv) {
						mShowTimeTv.beginRun();
					} else {
						if (mListener != null) {
							mListener.onFinishShow();
						}
					}
				}
			}

			@Override
			public void onClickCancel() {
				// Closing without a choice is handled exactly as pressing cancel.
				onClick(mConfirmDownloadDialog, false);
			}
		});
		mConfirmDownloadDialog.setPositiveButton(getResources().getString(R.string.union_ad_confirm));
		mConfirmDownloadDialog.setNegativeButton(getResources().getString(R.string.union_ad_cancel));
		mConfirmDownloadDialog.setTitle(getContext().getResources().getString(R.string.union_ad_tip_title));
		mConfirmDownloadDialog.show();
	}

	/**
	 * 从广告列表中取一个展示适合的广告
	 */
	private AdOrderInfo getShowAdAppInfo(List<AdOrderInfo> adAppInfos) {
		// Returns the first order that is either a web order without app info or whose package is
		// installed under neither install type 0 nor 1. Orders with neither app nor web info are
		// skipped, and null or empty input yields null. Example: [installed app, web order]
		// returns the web order.
		if (adAppInfos != null && adAppInfos.size() > 0) {
			for (AdOrderInfo adOrderInfo : adAppInfos) {
				AdAppInfo appInfo = adOrderInfo.getAdAppInfo();
				if (appInfo == null) {
					if (adOrderInfo.getAdWebInfo() != null) {
						return adOrderInfo;
					}
					continue;
				}
				boolean installed = UndAppManager.getInstance().isInstalled(appInfo.getPackageName(), 0)
						|| UndAppManager.getInstance().isInstalled(appInfo.getPackageName(), 1);
				if (!installed) {
					return adOrderInfo;
				}
			}
		}

		return null;

	}

	/**
	 * 网络状态改变事件
	 */
	private void handleNetWorkChanged(int netWorkType) {
		// Only types 1 and 2 act, by dismissing the network dialog and resuming the paused
		// countdown; losing the network only shows a toast.
		if (NetWorkManager.getInstance().isNetworkAvailable()) {
			switch (netWorkType) {
			case 1:
			case 2:
				if (mNetworkDialog != null) {
					mNetworkDialog.dismiss();
					mNetworkDialog = null;
				}
				if (isShowTimeTv) {
					mShowTimeTv.beginRun();
				}

				break;
			default:
				break;
			}
		} else {
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.union_ad_not_network),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void initData(AdInfo data) {
		LogUtil.d("initData:" + data);
		if (data != null) {
			List<AdOrderInfo> adAppInfos = data.getAdOrderInfos();
			AdOrderInfo info = getShowAdAppInfo(adAppInfos);
			// A non-empty list with no usable order counts as a filter failure, and loadFailed
			// also stops the timeout; an empty or null list returns with no callback at all.
			if (info == null && adAppInfos != null && adAppInfos.size() > 0) {
				loadFailed(ResultCode.ERROR_NO_DATA, ResultCode.MSG_ERROR_NO_DATA, UndEvent.ACTION_SPLASH_LIST_FILLTER_FAILED);
				return;
			} else if (info == null) {
				return;
			}
			// Tags the chosen order with this placement's id, type and the response's flow id
			// before it is stored and handed to AdOrderManager.
			info.setChannelAdId(mAdId);
			info.setChannelAdType(getType());
			info.setFlowId(data.getFlowId());
			mAdOrderInfo = info;
			// 获取图片和文字
			LayoutInflater.from(getContext()).inflate(R.layout.splashscreenad_view, this);
			mRootView = findViewById(R.id.openfullscreen_rootview);
			mImageAd = findViewById(R.id.image_ad);
			mShowTimeTv = findViewById(R.id.skip_view);
			// Start time for the image-load duration reported in onSuccess.
			mCGetImgMills = System.currentTimeMillis();
			LogUtil.d("load adimage start cache mills:" + mCGetImgMills);
			ReportManager.getInstance().reportAdEvent(mContext, mAdId, AD_TYPE + "", UndEvent.ACTION_SPLASH_LOAD_IMAGE_START, "0");
			x.image().bind(mImageAd, info.getAdIcon(), new Callback.CommonCallback<Drawable>() {

				@Override
				public void onSuccess(Drawable result) {
					int mGetImgMills = (int) (System.currentTimeMillis() - mCGetImgMills);
					LogUtil.d("load adimage finish mills mGetImgMills" + mGetImgMills);
					// Durations of 10 ms or less are not reported; an image arriving after 4 ms
					// sends no ACTION_GET_SPLASH_IMAGE event.
					if (mGetImgMills > 10) {
						ReportManager.getInstance().reportAdEvent(mContext, mAdId, AD_TYPE + "",
								UndEvent.ACTION_GET_SPLASH_IMAGE, mGetImgMills + "");
					}
					// After a timeout has set isFinish, a late image is ignored and nothing is
					// shown.
					if (!isFinish) {
						ReportManager.getInstance().reportAdEvent(mContext, mAdId, AD_TYPE + "",
								UndEvent.ACTION_SPLASH_LOAD_IMAGE_SUCCESS, "0");
						LogUtil.d("load adimage finish cache");
						// Removes the pending tick and exit messages, so the load timeout can no
						// longer fire once the ad is on screen.
						onAdImgLoadSucess();
						mRootView.setVisibility(View.VISIBLE);
						AdOrderManager.getInstance().addAdOrder(mAdOrderInfo);
						if (isShowTimeTv) {
							mShowTimeTv.setTime(5, getContext().getString(R.string.click_to_skip));
							mShowTimeTv.beginRun();
							// hasGetImage is set only with the countdown on, which is the only
							// mode onActivityResume acts in.
							hasGetImage = true;
						}
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					// Unless the user already clicked, the order is dropped from AdOrderManager
					// when its image fails.
					if (!isActive) {
						if (mAdOrderInfo != null) {
							AdOrderManager.getInstance().removeAdOrder(mAdOrderInfo);
						}
					}
				}

				@Override
				public void onCancelled(Callback.CancelledException cex) {
					// Same rule as onError, applied to a cancelled image load.
					if (!isActive) {
						if (mAdOrderInfo != null)
							AdOrderManager.getInstance().removeAdOrder(mAdOrderInfo);
					}
				}

				@Override
				public void onFinished() {

				}
			});

			mImageAd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					if (isClick) {
						isClick = false;
						AdOrderManager.getInstance().updateHandleStatus(mAdOrderInfo, AdOrderInfo.HANDLE_STATUS_ONCLICK);

						// For app orders, downloadType 2 is handled directly. Otherwise an
						// installed app is launched, an already downloaded APK is installed, and
						// installType 1 is handled with true. Only after those checks do network
						// types 3 to 5 open the network dialog, while other types open the confirm
						// dialog.
						if (mAdOrderInfo.getAdType() == AdOrderInfo.AD_TYPE_APP) {
							isActive = true;
							if (mAdOrderInfo.getAdAppInfo().getDownloadType() == 2) {
								AdOrderManager.getInstance().handleAdOrder(mAdOrderInfo, false);
							} else {
								if (UndAppManager.getInstance().isInstalled(mAdOrderInfo.getAdAppInfo().getPackageName(),
										mAdOrderInfo.getInstallType())) {
									UndAppManager.getInstance().launchApp(mAdOrderInfo.getAdAppInfo(),
											mAdOrderInfo.getInstallType());
								} else if (AppInstallUtils.fileExists(UndAppManager.getInstance().getApkPath(
										mAdOrderInfo.getAdAppInfo()))) {
									UndAppManager.getInstance().installDownloadedApk(mAdOrderInfo.getAdAppInfo(),
											mAdOrderInfo.getInstallType());
								} else {
									// 自动下载
									if (mAdOrderInfo.getInstallType() == 1) {
										AdOrderManager.getInstance().handleAdOrder(mAdOrderInfo, true);
									} else {
										// 判断是wifi状态
										switch (NetWorkManager.getInstance().networkType) {
										case 3:
										case 4:
										case 5:
											netWorkDialog();
											break;
										default:
											confirmDownloadDialog(mAdOrderInfo.getAdAppInfo().getName());
											break;
										}
									}
								}
							}
						} else {
							// Non-app orders are marked for auto start and handled at once, with
							// no dialog.
							isActive = true;
							mAdOrderInfo.setIsAutoStart(1);
							AdOrderManager.getInstance().handleAdOrder(mAdOrderInfo, false);
							// Only web and link ads pause the countdown; other types let it keep
							// running.
							if (mAdOrderInfo.getAdType() == AdOrderInfo.AD_TYPE_WEB
									|| mAdOrderInfo.getAdType() == AdOrderInfo.AD_TYPE_LINK) {
								if (isShowTimeTv) {
									mShowTimeTv.pauseRun();
								}
							}
						}
					}
				}
			});
			if (isShowTimeTv) {
				// When the countdown runs out, the listener is told the show has finished.
				mShowTimeTv.setShowTimeCallbacks(new ShowTimeTextView.ShowTimeCallbacks() {

					@Override
					public void showTimeFinish() {
						if (mListener != null) {
							mListener.onFinishShow();
						}
					}

				});
				mShowTimeTv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// HANDLE_STATUS_CLOSE is recorded on skip; HANDLE_STATUS_ONCLICK on ad click.
						mShowTimeTv.pauseRun();
						mShowTimeTv.stopRun();
						if (mListener != null) {
							mListener.onFinishShow();
						}
						if (mAdOrderInfo != null) {
							AdOrderManager.getInstance().updateHandleStatus(mAdOrderInfo, AdOrderInfo.HANDLE_STATUS_CLOSE);
						}
					}
				});
			} else {
				// Without the countdown nothing in this method ends the show; the listener hears
				// onFinishShow only through the dialogs or finishShowAd.
				mShowTimeTv.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * 网络状态弹窗提醒
	 */
	private void netWorkDialog() {

		if (isShowTimeTv) {
			mShowTimeTv.pauseRun();
		}
		// Registers for network changes so handleNetWorkChanged can close this dialog and resume
		// the countdown once type 1 or 2 appears.
		registerNetWork();
		mNetworkDialog = new CommomDialog(getContext(), R.style.dialog, getContext().getResources().getString(
				R.string.union_ad_network_hint), new CommomDialog.OnCloseListener() {

			@Override
			public void onClick(Dialog dialog, boolean confirm) {
				// The confirm flag becomes handleAdOrder's second argument. With no network, only
				// a toast appears and the countdown stays paused.
				if (NetWorkManager.getInstance().isNetworkAvailable()) {
					AdOrderManager.getInstance().handleAdOrder(mAdOrderInfo, confirm);
					if (isShowTimeTv) {
						mShowTimeTv.beginRun();
					} else {
						if (mListener != null) {
							mListener.onFinishShow();
						}
					}
				} else {
					Toast.makeText(getContext(),
							getContext().getResources().getString(R.string.union_ad_not_network), Toast.LENGTH_SHORT)
							.show();
				}

			}

			@Override
			public void onClickCancel() {
				// Re-arms the image click so the ad can be tapped again after declining.
				isClick = true;
				if (isShowTimeTv) {
					mShowTimeTv.beginRun();
				} else {
					if (mListener != null) {
						mListener.onFinishShow();
					}
				}
			}
		});
		mNetworkDialog.setPositiveButton(getResources().getString(R.string.union_ad_download));
		mNetworkDialog.setNegativeButton(getResources().getString(R.string.union_ad_waitload));
		mNetworkDialog.setTitle(getContext().getResources().getString(R.string.union_ad_tip_title));
		mNetworkDialog.show();
	}

	/**
	 * 获取图片资源超时
	 */
	private void onAdImageLoadTimeOut() {
		// Marks the view finished first so late list or image results are ignored, then clears the
		// tick and exit messages.
		finish();
		if (mUiHandler != null) {
			mUiHandler.removeMessages(MSG_CONTINUE_COUNT);
			mUiHandler.removeMessages(MSG_EXIT);
		}
		if (mListener != null) {
			LogUtil.d("load adimage timeout");
			mListener.onError(ResultCode.ERROR_LOAD_TIMEOUT, "load timeout");
		}
		// Without list data the timeout is charged to the list request, otherwise to the image
		// load.
		if (!hasGetAdData) {
			ReportManager.getInstance().reportAdEvent(mContext, mAdId, AD_TYPE + "", UndEvent.ACTION_LOAD_SPLASH_LIST_TIMEOUT, "0");
		} else {
			ReportManager.getInstance().reportAdEvent(mContext, mAdId, AD_TYPE + "", UndEvent.ACTION_SPLASH_LOAD_IMAGE_TIMEOUT, "0");
		}
	}

	/**
	 * 加载图片资源成功
	 */
	private void onAdImgLoadSucess() {
		if (mUiHandler != null) {
			mUiHandler.removeMessages(MSG_CONTINUE_COUNT);
			mUiHandler.removeMessages(MSG_EXIT);
		}
	}

	/**
	 * Reached only through a MSG_RESUME_SHOWTIME message; it re-arms the image click.
	 */
	private void onResume() {
		isClick = true;
	}

	/**
	 * 注册网络变化监听
	 */
	private void registerNetWork() {
		// One listener instance is reused across registrations until unregisterNetWork clears it.
		if (mNetWorkChangeListener == null) {
			mNetWorkChangeListener = new NetWorkChangeListener();
		}
		NetWorkManager.getInstance().addListener(mNetWorkChangeListener);
	}

	/**
	 * 开始计时消息，超时退出
	 */
	private void startCountdown() {
		// Called once by loadAd and then by each MSG_CONTINUE_COUNT message. With TIME_OUT_SECONDS
		// 3, the calls at 0, 1 and 2 seconds raise nowSeconds to 3, and the call at about 3
		// seconds triggers the timeout. This happens unless onAdImgLoadSucess or destorySplashAd
		// removed the pending message first.
		if (nowSeconds < TIME_OUT_SECONDS) {
			mUiHandler.sendEmptyMessageDelayed(MSG_CONTINUE_COUNT, 1000);
			nowSeconds++;
		} else {
			onAdImageLoadTimeOut();
		}

	}

	/**
	 * 反注册网络变化监听
	 */
	private void unregisterNetWork() {
		if (mNetWorkChangeListener != null) {
			NetWorkManager.getInstance().removeListener(mNetWorkChangeListener);
			// Nulled so a later registerNetWork creates a fresh listener.
			mNetWorkChangeListener = null;
		}
	}

	/**
	 * 网络变化监听
	 */
	private class NetWorkChangeListener implements NetWorkManager.NetWorkChangeListener {

		@Override
		public void onNetWorkChanged(int netWorkType) {
			handleNetWorkChanged(netWorkType);
		}

	}

	/**
	 * Stops the countdown, tells the listener the error and reports the failed stage.
	 */
	private void loadFailed(int errorCode, String message, String action) {
		// Removing every handler message first stops the timeout, so no timeout error follows this
		// one.
		destorySplashAd();
		if (mListener != null) {
			mListener.onError(errorCode, message);
		}
		ReportManager.getInstance().reportAdEvent(mContext, mAdId, AD_TYPE + "", action, "0");
	}

	/**
	 * Clears every pending message and drops the handler; loadAd creates a new one on the next
	 * load.
	 */
	public void destorySplashAd() {
		if (mUiHandler != null) {
			mUiHandler.removeCallbacksAndMessages(null);
			mUiHandler = null;
		}
	}

	public void finish() {
		// Only sets the flag, which the list and image callbacks read to ignore late results.
		isFinish = true;
	}

	public void finishShowAd() {

		// Drops the request handle without cancelling it, then tells the listener the show is
		// over.
		if (mRequestCancelable != null) {
			mRequestCancelable = null;
		}
		if (mListener != null) {
			mListener.onFinishShow();
		}

	}

	@Override
	public int getType() {
		return AD_TYPE;
	}

	@Override
	protected void init(Context context, AttributeSet attr) {
		super.init(context, attr);
	}

	@Override
	public boolean isShow() {

		// True only once initData has inflated the layout and the root view is visible.
		return mRootView != null && mRootView.getVisibility() == VISIBLE;
	}

	public boolean isShowTimeTv() {
		return isShowTimeTv;
	}

	public boolean isWifiState() {
		// True only for network types 1 and 2 while a network is available.
		if (NetWorkManager.getInstance().isNetworkAvailable()) {
			switch (NetWorkManager.getInstance().networkType) {
			case 1:
			case 2:
				return true;
			}
		}
		return false;
	}

	@Override
	public void loadAd() {
		loadAd(mAdId);
	}

	@Override
	public void loadAd(String adId) {
		// Resets per-load state so a reused view starts fresh; an existing handler is kept.
		hasGetAdData = false;
		hasGetImage = false;
		isFinish = false;
		mAdId = adId;
		nowSeconds = 0;
		if (mUiHandler == null) {
			mUiHandler = new UIHandler(this);
		}
		// 开始定时
		startCountdown();
		mCGetDataMills = System.currentTimeMillis();
		ReportManager.getInstance().reportAdEvent(mContext, mAdId, AD_TYPE + "", UndEvent.ACTION_LOAD_SPLASH_LIST_START, "0");
		LogUtil.d("load adimage start mills:" + mCGetDataMills);
		// The handle is kept for onDetachedFromWindow to cancel.
		mRequestCancelable = AdOrderManager.getInstance().requestAdList(getContext(), adId, getType(),
				new Callback.CommonCallback<Response<AdInfo>>() {

					@Override
					public void onCancelled(Callback.CancelledException cex) {
						LogUtil.d("onCancelled");
						// A cancelled request reports ERROR_CANNEL straight to the listener,
						// without loadFailed or a report event.
						if (mListener != null) {
							mListener.onError(ResultCode.ERROR_CANNEL, ResultCode.MSG_ERROR_CANNEL);
						}
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						LogUtil.e("onError" + ex.getMessage());
						loadFailed(ResultCode.ERROR_REQUEST, ResultCode.MSG_ERROR_REQUEST, UndEvent.ACTION_LOAD_SPLASH_LIST_FAILED);
					}

					@Override
					public void onFinished() {
						LogUtil.d("onFinished");
					}

					@Override
					public void onSuccess(Response<AdInfo> data) {
						long mCurrentTimes = System.currentTimeMillis();
						LogUtil.d("onSuccess" + data.data);
						// Elapsed time is reported for every response, even one that arrives after
						// the timeout.
						int mGetDataMills = (int) (mCurrentTimes - mCGetDataMills);
						ReportManager.getInstance().reportAdEvent(mContext, mAdId, AD_TYPE + "", UndEvent.ACTION_GET_SPLASH_DATA,
								mGetDataMills + "");
						LogUtil.d("onSuccess mills:" + mGetDataMills);
						if (!isFinish) {
							// Code 0 with a non-empty order list goes to initData. Code 0 with no
							// data or an empty list, and code 21, report no data. Any other code
							// reports a response error, all of them with ACTION_SPLASH_NO_AD.
							if (data.code == 0) {
								ReportManager.getInstance().reportAdEvent(mContext, mAdId, AD_TYPE + "",
										UndEvent.ACTION_LOAD_SPLASH_LIST_SUCCESS, "0");
								if (data.data != null) {
									// Set before initData runs, so any later timeout is reported
									// as an image timeout.
									hasGetAdData = true;
									AdInfo adInfo = data.data;
									if (adInfo.getAdOrderInfos() != null && adInfo.getAdOrderInfos().size() > 0) {
										initData(adInfo);
									} else {
										loadFailed(ResultCode.ERROR_NO_DATA, ResultCode.MSG_ERROR_NO_DATA, UndEvent.ACTION_SPLASH_NO_AD);
									}
								} else {
									loadFailed(ResultCode.ERROR_NO_DATA, ResultCode.MSG_ERROR_NO_DATA, UndEvent.ACTION_SPLASH_NO_AD);
								}
							} else if (data.code == 21) {
								loadFailed(ResultCode.ERROR_NO_DATA, ResultCode.MSG_ERROR_NO_DATA, UndEvent.ACTION_SPLASH_NO_AD);
							} else {
								loadFailed(ResultCode.ERROR_RESPONSE, ResultCode.MSG_ERROR_RESPONSE, UndEvent.ACTION_SPLASH_NO_AD);
							}
						}
					}
				});
	}

	public void onActivityPause() {
		if (isShowTimeTv && mShowTimeTv != null && mShowTimeTv.isRun()) {
			LogUtil.i("onActivityPause");
			mShowTimeTv.pauseRun();
		}
	}

	public void onActivityResume() {
		// Acts only after the image was shown with the countdown on. A stopped countdown resumes
		// and re-arms the click, while a countdown that is still running ends the show instead.
		if (hasGetImage && isShowTimeTv) {
			if (isShowTimeTv && mShowTimeTv != null && !mShowTimeTv.isRun()) {
				mShowTimeTv.beginRun();
				isClick = true;
			} else {
				if (mListener != null)
					mListener.onFinishShow();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LogUtil.d("onAttachedToWindow");
	}

	@Override
	protected void onDetachedFromWindow() {
		LogUtil.d("onDetachedFromWindow");
		// Detaching stops the countdown and cancels the list request.
		if (mShowTimeTv != null) {
			mShowTimeTv.stopRun();
		}
		if (mRequestCancelable != null) {
			mRequestCancelable.cancel();
		}
		if (mListener != null) {
			// Dropping the listener means callbacks arriving later notify no one.
			mListener = null;
		}
		// An order the user clicked stays with AdOrderManager; otherwise it is removed.
		if (!isActive) {
			if (mAdOrderInfo != null) {
				AdOrderManager.getInstance().removeAdOrder(mAdOrderInfo);
			}
		}
		unregisterNetWork();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		LogUtil.d("onWindowVisibilityChanged:" + visibility);
	}

	/**
	 * initData and the image callback read this flag, so it takes effect for ads set up after the
	 * call.
	 */
	public void setShowTimeTv(boolean isShowTimeTv) {
		this.isShowTimeTv = isShowTimeTv;
	}

	public void setSplashScreenAdListener(SplashUndListener listener) {
		// onDetachedFromWindow clears this listener again.
		this.mListener = listener;
	}

	/**
	 * 开屏广告计时消息处理
	 */
	private static class UIHandler extends Handler {

		private WeakReference<SplashUndView> mRef;

		public UIHandler(SplashUndView view) {
			mRef = new WeakReference<SplashUndView>(view);
		}

		@Override
		public void handleMessage(Message msg) {

			if (mRef.get() != null) {
				if (msg.what == MSG_EXIT) {
					mRef.get().onAdImageLoadTimeOut();
				} else if (msg.what == MSG_CONTINUE_COUNT) {
					mRef.get().startCountdown();
				} else if (msg.what == MSG_RESUME_SHOWTIME) {
					mRef.get().onResume();
				}
			}
		}
	}
}
