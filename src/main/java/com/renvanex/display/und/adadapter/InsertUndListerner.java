/*
 * Callbacks an interstitial ad reports: the start of its display, and errors with a code and
 * message.
 */
package com.renvanex.display.und.adadapter;

public interface InsertUndListerner {
	/**
	 * 当广告开始被显示的时候会被调用到
	 */
	void onADStartShown();

	/**
	 * 当出现任何问题的时候都会被调用
	 */
	void onError(int errorCode, String message);
}
