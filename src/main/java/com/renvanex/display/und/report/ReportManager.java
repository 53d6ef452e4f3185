/*
 * Posts analytics events as asynchronous form requests to RequestUrlConfig.URL_EVENT_REPORT using
 * xUtils. Each of the four methods follows the same order: log, stop with a toast if
 * AppConfig.sAppId is empty, call m.a with the action, build body parameters, then post. The
 * overloads differ only in which parameters they send: UndEvent fields, a bare action,
 * caller-supplied ad id, type and duration strings, or fixed startup values. Responses are only
 * logged, and no result or failure ever reaches the caller.
 */
package com.renvanex.display.und.report;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvanex.display.und.config.AppConfig;
import com.renvanex.display.und.config.RequestUrlConfig;
import com.renvanex.display.und.response.Response;
import com.renvanex.display.und.utils.DeviceBasicUtils;
import com.tencent.a.m;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ReportManager {

    /**
     * Created once when the class is initialised, so every getInstance call returns this same
     * object.
     */
    private static ReportManager ourInstance = new ReportManager();

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        return ourInstance;
    }

    /**
     * Sends the UndEvent fields, converting the numeric ones with String.valueOf. Unlike the other
     * three methods, it sends neither channelDevId nor channelPkg.
     */
    public void reportAdEvent(final Context context, final UndEvent event) {

        LogUtil.d("reportAdEvent:" + event.getAction());

        // An empty app id stops here, before m.a runs and before any request is built.
        if (TextUtils.isEmpty(AppConfig.sAppId)) {
            Toast.makeText(context, "appid 没有配置或配置错误，请检查AndroidManifeast.xml", Toast.LENGTH_LONG).show();
            return;
        }

        m.a(context, event.getAction(), "");
        RequestParams params = new RequestParams();
        params.setUri(RequestUrlConfig.URL_EVENT_REPORT);
        params.addBodyParameter("channelAdId", event.getAdId());
        params.addBodyParameter("adFlowId", event.getAdFlowId());
        //事件类型
        params.addBodyParameter("action", event.getAction());
        //广告内容类型
        params.addBodyParameter("adContentType", String.valueOf(event.getAdContentType()));
        //行为结果
        params.addBodyParameter("actionResult", String.valueOf(event.getActionResult()));
        //行为时长
        params.addBodyParameter("actionDuration", String.valueOf(event.getActionDuration()));
        params.addBodyParameter("adOrderId", event.getAdOrderId());
        //获取设备唯一标识
        params.addBodyParameter("mac", DeviceBasicUtils.getWifiMacAddress(context));
        //获取设备唯一标识
        params.addBodyParameter("deviceId", DeviceBasicUtils.getDeviceId(context));
        //广告类型
        params.addBodyParameter("channelAdType", String.valueOf(event.getChannelAdType()));
        //请求 appid
        params.addBodyParameter("channelAppId", AppConfig.sAppId);
        //请求 sdkversion
        params.addBodyParameter("sdkVersion", AppConfig.SDK_VERSION);

        // Success, failure and cancellation are only logged; the event is not retried or queued.
        x.http().post(params, new Callback.CommonCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                LogUtil.d("reportAdEvent.onSuccess:" + "code =" + result.code + ":msg=" + result.msg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("reportAdEvent.onError", ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.d("reportAdEvent.onCancelled");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Sends only the action plus app and device identity, with no ad id, order or duration fields.
     */
    public void reportAdEvent(final Context context, final String action) {

        LogUtil.d("reportAdEvent:" + action);

        // Same app id guard as the other methods: a toast and no request.
        if (TextUtils.isEmpty(AppConfig.sAppId)) {
            Toast.makeText(context, "appid 没有配置或配置错误，请检查AndroidManifeast.xml", Toast.LENGTH_LONG).show();
            return;
        }

        m.a(context, action, "");
        RequestParams params = new RequestParams();
        params.setUri(RequestUrlConfig.URL_EVENT_REPORT);
        //请求 appid
        params.addBodyParameter("channelAppId", AppConfig.sAppId);
        params.addBodyParameter("channelDevId", AppConfig.sCpId);
        params.addBodyParameter("mac", DeviceBasicUtils.getWifiMacAddress(context));
        params.addBodyParameter("deviceId", DeviceBasicUtils.getDeviceId(context));
        params.addBodyParameter("channelPkg", context.getPackageName());
        //事件类型
        params.addBodyParameter("action", action);
        //请求 sdkversion
        params.addBodyParameter("sdkVersion", AppConfig.SDK_VERSION);

        x.http().post(params, new Callback.CommonCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                LogUtil.d("reportAdEvent.onSuccess:" + "code =" + result.code + ":msg=" + result.msg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("reportAdEvent.onError", ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.d("reportAdEvent.onCancelled");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Every value is a caller-supplied string posted unchanged, including duration, so the caller
     * does any formatting.
     */
    public void reportAdEvent(final Context context, final String channelAdId, final String channelType, final String action, String duration) {

        LogUtil.d("reportAdEvent:" + action);
        if (TextUtils.isEmpty(AppConfig.sAppId)) {
            Toast.makeText(context, "appid 没有配置或配置错误，请检查AndroidManifeast.xml", Toast.LENGTH_LONG).show();
            return;
        }
        m.a(context, action, "");
        RequestParams params = new RequestParams();
        params.setUri(RequestUrlConfig.URL_EVENT_REPORT);
        //请求 appid
        params.addBodyParameter("channelAppId", AppConfig.sAppId);
        params.addBodyParameter("channelDevId", AppConfig.sCpId);
        params.addBodyParameter("mac", DeviceBasicUtils.getWifiMacAddress(context));
        params.addBodyParameter("deviceId", DeviceBasicUtils.getDeviceId(context));
        params.addBodyParameter("channelPkg", context.getPackageName());
        params.addBodyParameter("channelAdId", channelAdId);
        params.addBodyParameter("channelAdType", channelType);
        //事件类型
        params.addBodyParameter("action", action);
        // Sent exactly as given; a null or empty duration is not replaced.
        params.addBodyParameter("actionDuration", duration);
        //请求 sdkversion
        params.addBodyParameter("sdkVersion", AppConfig.SDK_VERSION);

        x.http().post(params, new Callback.CommonCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                LogUtil.d("reportAdEvent.onSuccess:" + "code =" + result.code + ":msg=" + result.msg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("reportAdEvent.onError", ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.d("reportAdEvent.onCancelled");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Sends the "startup" action with fixed values in the ad fields: ids "1", and content type,
     * result, duration and channel type "0".
     */
    public void reportAppStartUp(final Context context) {

        LogUtil.d("reportAdEvent:" + "startup");
        if (TextUtils.isEmpty(AppConfig.sAppId)) {
            Toast.makeText(context, "appid 没有配置或配置错误，请检查AndroidManifeast.xml", Toast.LENGTH_LONG).show();
            return;
        }
        m.a(context, "startup", "");
        RequestParams params = new RequestParams();
        params.setUri(RequestUrlConfig.URL_EVENT_REPORT);
        // These fixed values fill the same parameter names that the UndEvent overload sends.
        params.addBodyParameter("channelAdId", "1");
        params.addBodyParameter("adFlowId", "1");
        //事件类型
        params.addBodyParameter("action", "startup");
        //广告内容类型
        params.addBodyParameter("adContentType", "0");
        //行为结果
        params.addBodyParameter("actionResult", "0");
        //行为时长
        params.addBodyParameter("actionDuration", "0");
        params.addBodyParameter("adOrderId", "1");
        //获取设备唯一标识
        params.addBodyParameter("mac", DeviceBasicUtils.getWifiMacAddress(context));
        //获取设备唯一标识
        params.addBodyParameter("deviceId", DeviceBasicUtils.getDeviceId(context));
        //广告类型
        params.addBodyParameter("channelAdType", "0");
        //请求 appid
        params.addBodyParameter("channelAppId", AppConfig.sAppId);
        //pkg
        params.addBodyParameter("channelPkg", context.getPackageName());
        //请求 sdkversion
        params.addBodyParameter("sdkVersion", AppConfig.SDK_VERSION);

        // Logging uses the reportAppStartUp prefix, which separates these results from ad event
        // results in the log.
        x.http().post(params, new Callback.CommonCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                LogUtil.d("reportAppStartUp.onSuccess:" + "code =" + result.code + ":msg=" + result.msg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("reportAppStartUp.onError", ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.d("reportAppStartUp.onCancelled");
            }

            @Override
            public void onFinished() {

            }
        });
    }


}
