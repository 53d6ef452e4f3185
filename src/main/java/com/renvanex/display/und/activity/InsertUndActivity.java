/*
 * Shows one or more ad orders as a carousel and turns a tap on an ad into launching, installing or
 * downloading an app, or into handing the order to AdOrderManager. The ad list arrives in the
 * intent extra "AdOrderInfo" and is kept across recreation together with the pager position. A tap
 * may open a download-confirm or mobile-network dialog. Their listeners, DownloadConfirmListener
 * and NetworkConfirmListener, call back into this activity through adOrderInfos and
 * showNetworkDialog. Each tapped order is flagged isActive, and on destroy every order without
 * that flag is dropped from AdOrderManager's list.
 */
package com.renvanex.display.und.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.renvanex.display.und.R;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.managers.NetWorkManager;
import com.renvanex.display.und.utils.AppInstallUtils;
import com.renvanex.display.und.views.CommomDialog;
import com.renvanex.display.und.views.cycleviewpager.CycleViewPager;
import com.renvanex.display.und.views.cycleviewpager.ViewFactory;
import com.renvanex.display.und.vo.AdOrderInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class InsertUndActivity extends Activity {
	private CycleViewPager cycleViewPager;
	private List<ImageView> imageViews = new ArrayList<>();
	private boolean autoCycleEnabled = true;
	private boolean adClicked;
	private String adId;
	/**
	 * Package-private so the dialog listeners can check whether only one ad is shown and, if so,
	 * finish the activity.
	 */
	List<AdOrderInfo> adOrderInfos;

	/**
	 * Pager position restored from saved state; it stays 0 on a fresh start.
	 */
	private int position = 0;
	private ImageView cancelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instert_und);
		cancelView = findViewById(R.id.interstiaial_activity_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		Intent intent = this.getIntent();
		adId = intent.getStringExtra("mAdId");
		LogUtil.d("mAdId:" + adId);
		adOrderInfos = (List<AdOrderInfo>) intent.getSerializableExtra("AdOrderInfo");
		// Saved state wins over the intent, so a recreated activity keeps the same list and
		// resumes at the stored position.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("Position");
			adOrderInfos = (List<AdOrderInfo>) savedInstanceState.getSerializable("AdOrderInfo");
		}
		// With a null or empty list no carousel is set up, and only the close button works.
		if (adOrderInfos != null && adOrderInfos.size() > 0) {
			initCycleView(adOrderInfos);
		}
	}

	private void initCycleView(List<AdOrderInfo> adOrderInfos) {
		String[] adImages = null;
		String adHorizontalImages[] = null;
		if (adOrderInfos != null && adOrderInfos.size() > 0) {
			adImages = new String[adOrderInfos.size()];
			adHorizontalImages = new String[adOrderInfos.size()];
			for (int i = 0; i < adOrderInfos.size(); i++) {
				adImages[i] = adOrderInfos.get(i).getAdIcon();
				adHorizontalImages[i] = adOrderInfos.get(i).getmAdHorizontalIcon();
			}
		}

		// The pager fragment is looked up by id rather than created here.
		cycleViewPager = (CycleViewPager) getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
		// 判断方向
		Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向
		// Landscape uses the horizontal images, and portrait keeps the default icons.
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			adImages = adHorizontalImages;
		} else if (ori != Configuration.ORIENTATION_PORTRAIT) {
			adImages = null;
		}

		// 将最后一个ImageView添加进来
		if (adImages.length > 1) {
			imageViews.add(ViewFactory.getImageView(this, adImages[adImages.length - 1]));
		}
		for (int i = 0; i < adOrderInfos.size(); i++) {
			imageViews.add(ViewFactory.getImageView(this, adImages[i]));
		}
		// 将第一个ImageView添加进来
		if (adImages.length > 1) {
			imageViews.add(ViewFactory.getImageView(this, adImages[0]));
		}

		// 设置循环
		if (adImages.length > 1) {
			cycleViewPager.setCycle(true);
		}

		cycleViewPager.setData(imageViews, adOrderInfos, this.mAdCycleViewListener, position - 1);
		//设置轮播
		cycleViewPager.setWheel(true);

		// 设置轮播时间
		cycleViewPager.setTime(5000);
		//设置圆点指示图标组居中显示
		cycleViewPager.setIndicatorCenter();

		// A single ad is registered with AdOrderManager here, the same call onImageSelected makes
		// for a selected ad.
		if (adImages.length == 1) {
			AdOrderManager.getInstance().addAdOrder(adOrderInfos.get(0));
		}
	}

	private NetWorkListener netWorkListener;
	CommomDialog networkDialog;

	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

		@Override
		public void onImageClick(final AdOrderInfo info, int postion, View imageView) {
			// Taps are ignored unless the pager reports cycling, which initCycleView sets with
			// setCycle(true) only for more than one image.
			if (cycleViewPager.isCycle()) {
				autoCycleEnabled = true;
				AdOrderManager.getInstance().updateHandleStatus(info, AdOrderInfo.HANDLE_STATUS_ONCLICK);
				if (info.getAdType() == AdOrderInfo.AD_TYPE_APP) {
					adClicked = true;
					// Download type 2 skips the install checks and hands the order straight to
					// AdOrderManager.
					if (info.getAdAppInfo().getDownloadType() == 2) {
						// Flagging the matching order by id as active keeps onDestroy from
						// removing it from AdOrderManager's list.
						for (int i = 0; i < adOrderInfos.size(); i++) {
							AdOrderInfo adOrderInfo = adOrderInfos.get(i);
							if (adOrderInfo.getAdOrderId().equals(info.getAdOrderId())) {
								adOrderInfo.isActive = true;
							}
						}
						AdOrderManager.getInstance().handleAdOrder(info, false);
						// With a single ad the activity closes once the order is handed off.
						if (adOrderInfos != null && adOrderInfos.size() == 1) {
							finish();
						}
					} else {
						// Checks run in order: an installed app is launched, an already downloaded
						// APK is installed, and only otherwise is a download started.
						if (UndAppManager.getInstance().isInstalled(info.getAdAppInfo().getPackageName(), info.getInstallType())) {
							UndAppManager.getInstance().launchApp(info.getAdAppInfo(), info.getInstallType());
						} else if (AppInstallUtils.fileExists(UndAppManager.getInstance().getApkPath(info.getAdAppInfo()))) {
							UndAppManager.getInstance().installDownloadedApk(info.getAdAppInfo(), info.getInstallType());
						} else {
							// Install type 1 hands the order on with true and no dialog, while
							// other install types ask first.
							if (info.getInstallType() == 1) {
								for (int i = 0; i < adOrderInfos.size(); i++) {
									AdOrderInfo adOrderInfo = adOrderInfos.get(i);
									if (adOrderInfo.getAdOrderId().equals(info.getAdOrderId())) {
										adOrderInfo.isActive = true;
									}
								}
								AdOrderManager.getInstance().handleAdOrder(info, true);
							} else {
								for (int i = 0; i < adOrderInfos.size(); i++) {
									AdOrderInfo adOrderInfo = adOrderInfos.get(i);
									if (adOrderInfo.getAdOrderId().equals(info.getAdOrderId())) {
										adOrderInfo.isActive = true;
									}
								}
								// Network types 3 to 5 go straight to the network prompt. Any
								// other type, including 0, gets the download-confirm dialog, whose
								// listener checks the type again.
								switch (NetWorkManager.getInstance().networkType) {
									case 3:
									case 4:
									case 5:
										showNetworkDialog(info);
										break;
									default:
										showDownloadDialog(info.getAdAppInfo().getName(), info);
										break;
								}
							}
						}
					}
				} else {
					// Non-app ads are marked for auto start and handed on without any dialog.
					adClicked = true;
					info.setIsAutoStart(1);
					for (int i = 0; i < adOrderInfos.size(); i++) {
						AdOrderInfo adOrderInfo = adOrderInfos.get(i);
						if (adOrderInfo.getAdOrderId().equals(info.getAdOrderId())) {
							adOrderInfo.isActive = true;
						}
					}
					AdOrderManager.getInstance().handleAdOrder(info, false);
					if (adOrderInfos != null && adOrderInfos.size() == 1) {
						finish();
					}
				}
			}
		}

		@Override
		public void onImageSelected(AdOrderInfo info, int postion, View imageView) {
			AdOrderManager.getInstance().addAdOrder(info);
		}
	};
	private CommomDialog downloadDialog;

	private void showDownloadDialog(String appName, AdOrderInfo info) {
		String tip = getResources().getString(R.string.union_ad_confirm_download, appName);
		// The confirm answer goes to DownloadConfirmListener, which may call showNetworkDialog in
		// turn.
		downloadDialog = new CommomDialog(this, R.style.dialog, tip, new DownloadConfirmListener(this, info));
		downloadDialog.setPositiveButton(getResources().getString(R.string.union_ad_confirm));
		downloadDialog.setNegativeButton(getResources().getString(R.string.union_ad_cancel));
		downloadDialog.setTitle(getString(R.string.union_ad_tip_title));
		downloadDialog.show();
	}

	// Asks before downloading over a mobile network and watches for network changes meanwhile
	void showNetworkDialog(AdOrderInfo info) {
		// One listener is created and registered again each time the prompt is shown; onDestroy
		// unregisters it.
		if (netWorkListener == null) {
			netWorkListener = new NetWorkListener();
		}
		NetWorkManager.getInstance().addListener(netWorkListener);
		networkDialog = new CommomDialog(
			this, R.style.dialog,
			getResources().getString(R.string.union_ad_network_hint),
			new NetworkConfirmListener(this, info));
		networkDialog.setPositiveButton(getResources().getString(R.string.union_ad_download));
		networkDialog.setNegativeButton(getResources().getString(R.string.union_ad_waitload));
		networkDialog.setTitle(getResources().getString(R.string.union_ad_tip_title));
		networkDialog.show();
	}

	/**
	 * Closes the network prompt once the connection changes to type 1 or 2 while a network is
	 * available, and shows a short toast whenever none is available.
	 */
	private final class NetWorkListener implements NetWorkManager.NetWorkChangeListener {
		@Override
		public void onNetWorkChanged(int type) {
			if (NetWorkManager.getInstance().isNetworkAvailable()) {
				switch (type) {
					case 1:
					case 2:
						if (networkDialog != null) {
							networkDialog.dismiss();
							// Clearing the field stops a later change from dismissing the same
							// dialog twice.
							networkDialog = null;
						}
						break;
					default:
						break;
				}
			} else {
				Toast.makeText(InsertUndActivity.this,
					getResources().getString(R.string.union_ad_not_network),
					Toast.LENGTH_SHORT
				).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener exists only if a network prompt was shown, so it may be null here.
		if (netWorkListener != null) {
			NetWorkManager.getInstance().removeListener(netWorkListener);
		}
		// The loop condition also covers a null list, as when the intent carried no ads.
		for (int i = 0; adOrderInfos != null && i < adOrderInfos.size(); i++) {
			AdOrderInfo adOrderInfo = adOrderInfos.get(i);
			if (!adOrderInfo.isActive) {
				AdOrderManager adOrderManager = AdOrderManager.getInstance();
				if (adOrderInfo != null && adOrderManager.adOrders.contains(adOrderInfo)) {
					adOrderManager.adOrders.remove(adOrderInfo);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// When the pager was never set up, the restored or default position is saved instead.
		outState.putInt("Position", cycleViewPager != null ? cycleViewPager.getCurrentPostion() : position);
		// The cast relies on the list being serializable, which holds for a list read from a
		// serializable extra or bundle entry.
		outState.putSerializable("AdOrderInfo", (Serializable) adOrderInfos);
	}
}
