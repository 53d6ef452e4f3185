/*
 * Opens an interstitial ad for an activity. The constructor registers a receiver for
 * "_VA_protected_testAction". It then either loads the ad through CanInstertUnd or launches an
 * activity in the plugin package through VspSDK, choosing by AdOrderManager's loadCount. If the
 * plugin is not installed, or its broadcast reports result 10, the ad is loaded through
 * CanInstertUnd instead. destoryUnd must be called when the activity ends so the receiver is
 * unregistered.
 */
package com.renvanex.display.und.adadapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.misc.CanInstertUnd;
import com.cyrevo.android.vsp.VspSDK;

import org.xutils.common.util.LogUtil;

public class InsertUnd {

	private Activity mActivity;
	private String mAdID;
	private static String mThirdADPlugin = "com.tencent.tmgp.zommando.qq";
	private ThirdADPluginReceiver mThirdADPluginReceiver;
	private InsertUndListerner mInterstitialADListerner;
	private CanInstertUnd mCanInstertUnd;

	/**
	 * 构造函数，包含 Context 对象，广告ID，还有广告的事件和监听
	 */
	public InsertUnd(String adId, Activity activity, InsertUndListerner listerner) {
		this.mAdID = adId;
		this.mActivity = activity;
		this.mInterstitialADListerner = listerner;
		registerPluginBroadcast(mActivity);
		// A loadCount of 0 loads the ad directly. Any other value is passed to the plugin as
		// sourceID, for example 3 gives sourceID 3 with sourceType 5.
		if (getSourceID() == 0) {
			showUnionAD();
		} else {
			startADPlugin(getSourceID());
		}

	}

	private int getSourceID() {
		return AdOrderManager.getInstance().loadCount;
	}

	/**
	 * 定制插屏回调广播
	 */
	private void registerPluginBroadcast(Activity activity) {
		LogUtil.d("registerPluginBroadcast:");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("_VA_protected_testAction");
		mThirdADPluginReceiver = new ThirdADPluginReceiver();
		activity.registerReceiver(mThirdADPluginReceiver, intentFilter);
	}

	/**
	 * 启动插屏插件应用
	 */
	private void startADPlugin(int sourceID) {
		if (VspSDK.isPluginInstalled(mThirdADPlugin)) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.putExtra("sourceID", sourceID);
			intent.putExtra("sourceType", 5);
			ComponentName cn = new ComponentName(mThirdADPlugin,
					"com.tencent.tmgp.zommando.qq.ThirdADActivity");
			intent.setComponent(cn);
			VspSDK.startActivity(intent);
		} else {
			showUnionAD();
		}
	}

	/**
	 * 反注册定制插屏回调广播
	 */
	private void unregisterPluginBroadcast(Activity activity) {
		LogUtil.d("unregisterPluginBroadcast:");
		if (mThirdADPluginReceiver != null)
			activity.unregisterReceiver(mThirdADPluginReceiver);
	}

	/**
	 * activity关闭时调用，反注册定制插屏回调广播
	 */
	public void destoryUnd(Activity activity) {
		// Unregisters from mActivity, the activity the receiver was registered with, not from the
		// argument.
		unregisterPluginBroadcast(mActivity);
	}

	public void showUnionAD() {
		// Each call builds a new CanInstertUnd with the stored listener and loads the same ad id.
		mCanInstertUnd = new CanInstertUnd(mActivity, mInterstitialADListerner);
		mCanInstertUnd.loadAd(mAdID);
	}

	private class ThirdADPluginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The plugin's own intent arrives wrapped in the "_VA_|_intent_" extra. A missing
			// result reads as 0, and only 10 leads to showUnionAD.
			Intent pluginIntent = intent.getParcelableExtra("_VA_|_intent_");
			int result = pluginIntent.getIntExtra("Interstitial_result", 0);
			LogUtil.d("ThirdADPluginReceiver  result:" + result);
			if (result == 10) {
				showUnionAD();
			}
		}
	}
}
