/*
 * Turns each game event into one JSON object and posts it through send, which first drains the
 * shared queue so that one POST carries every waiting event ahead of the new one. The singleton
 * holds two pieces of shared state: the attributes, copied into every event that event() builds,
 * and the queue, touched only under its own lock. setConfiguration writes the on/off switch and
 * the queue size into NcEnvironment, and sendCustomLog and send read them again on each call. When
 * a send fails with a code outside the MAP log error list, the whole batch goes back into the
 * queue.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The MAP log: events of the game (install, start, end, purchase, custom, A/B, campaign, push,
 * latency) stamped with the device, the app and the attributes set before, and posted to the API
 * gate's MAP log route with the MAP log's time-out. Custom events wait in a queue until it holds
 * the configured count, or one is sent at once; a send takes the queue along. Events the server
 * refuses with a MAP log error are dropped; after other failures they wait for the next send.
 */
class MapManager {
    private static final String TAG = "MapManager";
    private static final String ROUTE = "/map/v1.0/logs";
    /**
     * Created on the first call to get() and kept for the process.
     */
    private static MapManager mInstance;

    /**
     * Filled by the setters. Each value is copied into every event built after it is set; setting
     * a key again replaces it for later events only.
     */
    private final NcJSONObject mAttributes = new NcJSONObject();
    /**
     * Events waiting to be posted. sendCustomLog and failed sends fill it, and send empties it.
     * Every access synchronizes on the list itself.
     */
    private final List<JSONObject> mQueue = new ArrayList<>();

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    static synchronized MapManager get() {
        if (mInstance == null) {
            mInstance = new MapManager();
        }
        return mInstance;
    }

    void setUserId(String userId) {
        mAttributes.put("user_id", userId);
    }

    void setReferrer(String referrer) {
        mAttributes.put("referrer", referrer);
    }

    void setStore(String store) {
        mAttributes.put("store", store);
    }

    void setUserLevel(int userLevel) {
        mAttributes.put("user_level", userLevel);
    }

    /**
     * Both groups are written together, so each call replaces both.
     */
    void setUserGroup(String userGroup1, String userGroup2) {
        mAttributes.put("user_group_1", userGroup1);
        mAttributes.put("user_group_2", userGroup2);
    }

    void setAbInfo(Map<String, String> abInfo) {
        mAttributes.put("ab_info", abInfo == null ? null : new JSONObject(abInfo));
    }

    /**
     * Takes "map_log_max_count" (a count above 0) and "use_map_log" (true or false); answers
     * whether every key was one of these with a value it takes.
     */
    boolean setConfiguration(Map<String, Object> info) {
        // This first pass only checks, so a map with one bad entry changes nothing; e.g.
        // {"use_map_log": true, "map_log_max_count": 0} returns false and leaves use_map_log as it
        // was. An empty map returns true and sets nothing.
        for (Map.Entry<String, Object> entry : info.entrySet()) {
            // intValue truncates, so 2.7 passes as 2 but 0.5 becomes 0 and fails. Any other key
            // falls to the second branch, where the key check fails, as does a String such as
            // "true" for use_map_log.
            boolean valid = entry.getKey().equals("map_log_max_count") ? entry.getValue() instanceof Number && ((Number) entry.getValue()).intValue() > 0
                    : entry.getKey().equals("use_map_log") && entry.getValue() instanceof Boolean;
            if (!valid) {
                return false;
            }
        }
        // Every entry here passed the first loop, so any key that is not map_log_max_count must be
        // use_map_log with a Boolean.
        for (Map.Entry<String, Object> entry : info.entrySet()) {
            if (entry.getKey().equals("map_log_max_count")) {
                NcEnvironment.get().setMapLogMaxCount(((Number) entry.getValue()).intValue());
            } else {
                NcEnvironment.get().setEnableMapLog((Boolean) entry.getValue());
            }
        }
        return true;
    }

    /** An event of a type with the device's, the app's and the attributes' values. */
    private NcJSONObject event(String type, Map<String, String> userData1, Map<String, Long> userData2) {
        Context context = NcMobileSdk.getApplicationContext();
        NcJSONObject event = new NcJSONObject();
        event.put("event_type", type);
        // The time is taken when the event is built, so a queued event keeps its own time rather
        // than the time of the send.
        event.put("event_time", System.currentTimeMillis());
        event.put("app_id", NcMobileSdk.getAppIdInternal());
        event.put("app_version", NcMobileSdk.getAppVersionInternal());
        event.put("sdk_version", NcMobileSdk.getSdkVersionInternal());
        event.put("os", "Android " + NcDeviceUtils.getAndroidVersion());
        event.put("device_model", NcDeviceUtils.getModel());
        event.put("device_id", Utils.getDeviceGuid(context));
        event.put("language", NcMobileSdk.getLanguageCodeInternal());
        event.put("game_account_id", NcPreference.getGameAccountId());
        // Copies the attributes after the base fields.
        for (java.util.Iterator<String> keys = mAttributes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            event.put(key, mAttributes.opt(key));
        }
        // The user data keys are added only when the maps are non-null.
        if (userData1 != null) {
            event.put("user_data_1", new JSONObject(userData1));
        }
        if (userData2 != null) {
            event.put("user_data_2", new JSONObject(userData2));
        }
        return event;
    }

    void sendInstallLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData) {
        send(event("install", userData1, userData2), callback, metaData);
    }

    void sendStartLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData) {
        send(event("start", userData1, userData2), callback, metaData);
    }

    void sendEndLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData) {
        send(event("end", userData1, userData2), callback, metaData);
    }

    void sendPurchaseLog(String itemName, String itemId, double price, String currency, String eventName,
                         Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData) {
        NcJSONObject event = event("purchase", userData1, userData2);
        // The caller's eventName is sent under campaign_id.
        event.put("goods_name", itemName).put("goods_id", itemId).put("price", price)
                .put("currency_code", currency).put("campaign_id", eventName);
        send(event, callback, metaData);
    }

    /** A custom event: sent at once with forceSend, else queued until the queue holds the configured count. */
    void sendCustomLog(String eventGroupId, String eventId, String param1, String param2, Map<String, Long> values,
                       Map<String, String> userData1, Map<String, Long> userData2, boolean forceSend, NcCallback callback, MetaData metaData) {
        NcJSONObject event = event("custom", userData1, userData2);
        event.put("event_group_id", eventGroupId).put("event_id", eventId).put("param1", param1).put("param2", param2)
                .put("values", values == null ? null : new JSONObject(values));
        // With the MAP log off, the event goes to send, which answers DISABLE_LOG; the event is
        // not queued and is lost.
        if (forceSend || !NcEnvironment.get().isEnableMapLog()) {
            send(event, callback, metaData);
            return;
        }
        int queued;
        // The add and the size are read under one lock, so queued counts this event even when
        // other threads add at the same time.
        synchronized (mQueue) {
            mQueue.add(event);
            queued = mQueue.size();
        }
        // Until this run's configuration sets a count, the one that the last configuration stored.
        int maxCount = NcEnvironment.get().getMapLogMaxCount();
        // The threshold is at least 1. If this run set no count (0) and the stored count is 5, the
        // fifth queued event triggers a send of all five. If both are 0, max(1, 0) = 1 and every
        // event is sent at once.
        if (queued >= Math.max(1, maxCount > 0 ? maxCount : NcPreference.getMapLogMaxCount())) {
            // The event is passed as null because it is already in the queue that send drains.
            send(null, callback, metaData);
        } else if (callback != null) {
            // No request is made. The callback gets success with the current size, e.g. {"queued":
            // 3}.
            callback.onCompleted(NcResultBuilder.buildSuccess(new NcJSONObject().put("queued", queued)));
        }
    }

    void sendAbLog(String abSeq, Double abGroup, Double abList, NcCallback callback, MetaData metaData) {
        send((event("ab", null, null)).put("ab_seq", abSeq).put("ab_group", abGroup).put("ab_list", abList), callback, metaData);
    }

    void sendCampaignViewLog(String eventSeq, long viewingTimeAsSeconds, NcCallback callback, MetaData metaData) {
        send((event("campaign_view", null, null)).put("event_seq", eventSeq).put("viewing_time", viewingTimeAsSeconds), callback, metaData);
    }

    void sendCampaignClickLog(String eventSeq, NcCallback callback, MetaData metaData) {
        send((event("campaign_click", null, null)).put("event_seq", eventSeq), callback, metaData);
    }

    void sendPushLog(String pushId, NcCallback callback, MetaData metaData) {
        send((event("push", null, null)).put("push_id", pushId), callback, metaData);
    }

    /** The SDK's own payment event of a completed purchase, while the configuration allows it. */
    void sendSdkCustomPaymentLog(String orderId, String productId, String price, boolean isSub, String storeCode, String currency, MetaData metaData) {
        sendSdkPaymentEvent((event("sdk_payment", null, null)).put("order_id", orderId).put("product_id", productId).put("price", price)
                .put("is_subscription", isSub).put("store_code", storeCode).put("currency_code", currency), metaData);
    }

    /** The SDK's own payment event of a purchase that the store had to consume, under the same switch. */
    void sendSdkPaymentLog(String logType, String paymentId, String goodsKey, Integer storeResult, int npErrorCode, MetaData metaData) {
        sendSdkPaymentEvent((event("sdk_payment", null, null)).put("log_type", logType).put("payment_id", paymentId).put("goods_key", goodsKey)
                .put("store_result", storeResult).put("np_error_code", npErrorCode), metaData);
    }

    /**
     * These events have no callback. A null metaData is replaced by a new instance before it
     * reaches the request.
     */
    private void sendSdkPaymentEvent(JSONObject event, MetaData metaData) {
        if (NcEnvironment.get().isEnableSdkMapCustomLog()) {
            send(event, null, MetaData.get(metaData));
        }
    }

    /** Measures a request to the latency server and logs the time it took: {"latency_ms": n}. */
    void sendLatencyLog(final NcCallback callback, final MetaData metaData) {
        final String latencyServerUrl = NcEnvironment.get().getLatencyServerUrl();
        // A null or empty URL ends the call with an error and makes no request.
        if (TextUtils.isEmpty(latencyServerUrl)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NOT_SET_LATENCY_SERVER_URL));
            }
            return;
        }
        // The clock starts before the request is built and stops when the response listener runs.
        // So a start of 1000 and a response at 1180 log latency_ms 180.
        final long start = System.currentTimeMillis();
        BaseHttpRequest.Listener measured = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                long latency = System.currentTimeMillis() - start;
                // The latency event goes through send like any other, so it carries the queued
                // events too, and the callback gets the answer to that POST.
                send((event("latency", null, null)).put("latency_ms", latency).put("latency_url", latencyServerUrl), callback, metaData);
            }

            @Override
            public void onError(HttpResponse error) {
                // On an error no latency event is logged at all.
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                }
            }
        };
        // A GET with an empty path; setHost points it at the latency server instead of the API
        // gate.
        NcHttpRequest request = new NcHttpRequest(Request.Method.GET, "", null, new NcAccessToken(NcAccessToken.Type.APP, null), measured);
        request.setHost(latencyServerUrl);
        request.setTimeout(NcEnvironment.get().getApiGateMapLogTimeout());
        request.executeMapRequest(metaData);
    }

    /** Posts the queued events and this one (when given); the callback gets the server's answer. */
    private void send(JSONObject event, final NcCallback callback, final MetaData metaData) {
        // With the MAP log off, nothing is posted and the queue is left as it is.
        if (!NcEnvironment.get().isEnableMapLog()) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.DISABLE_LOG));
            }
            return;
        }
        // The batch keeps queue order and puts the new event last.
        final JSONArray logs = new JSONArray();
        synchronized (mQueue) {
            for (JSONObject queued : mQueue) {
                logs.put(queued);
            }
            // Cleared under the same lock as the copy, so an event added at the same moment lands
            // either in this batch or in the queue for the next send, never in both.
            mQueue.clear();
        }
        if (event != null) {
            logs.put(event);
        }
        NcHttpRequest request = new NcHttpRequest(Request.Method.POST, ROUTE, new NcJSONObject().put("logs", logs), new NcAccessToken(NcAccessToken.Type.APP, null),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // The batch already left the queue, so success needs no cleanup.
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                        }
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        // optInt yields 0 when the error body has no code.
                        int errorCode = error.getError().optInt(NcError.KEY_ERROR);
                        // Codes in the list are dropped with the batch. Any other failure appends
                        // the batch to the end of the queue, behind events queued during the
                        // request, so their order can change.
                        if (!NcError.NP.NCLOGGER_MAP_LOG_ERROR_LIST.contains(errorCode)) {
                            LogUtils.w(TAG, "MAP log not sent, kept for the next send : %s", error);
                            synchronized (mQueue) {
                                for (int i = 0; i < logs.length(); i++) {
                                    mQueue.add(logs.optJSONObject(i));
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                        }
                    }
                });
        // Posts use the MAP log time-out, not the general API gate time-out.
        request.setTimeout(NcEnvironment.get().getApiGateMapLogTimeout());
        request.executeMapRequest(metaData);
    }
}
