/*
 * Callbacks through which a splash ad tells its host that it has ended or failed.
 */
package com.renvanex.display.und.adadapter;

public interface SplashUndListener {
	/**
	 * 开屏广告展示结束（倒计时结束或点击跳过）时调用
	 */
	void onFinishShow();

	/**
	 * 当出现任何问题的时候都会被调用
	 */
	void onError(int errorCode, String message);
}
