/*
 * Drives Google Play in-app purchases by pairing store inventory queries made through
 * GoogleIabQueryInventoryManager with payment server calls, and reports outcomes through
 * NcCallback. A normal purchase runs in three steps: createOrder checks the goods key against the
 * store and gets a payment id from pay/try; purchase then either launches GooglePaymentFragment
 * for a new order or completes a pending store purchase with the server; finishOrder consumes the
 * item. purchaseProcess chains these three steps. getUnfinishedOrders turns owned store purchases
 * into order datums and consumes those the server rejects with selected NP codes, and restore
 * feeds that list one order at a time back through purchase and finish. A single lazily created
 * instance is shared, while per-request state lives in final locals and lists captured by
 * anonymous listeners, which recurse to keep server and store calls in sequence.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpRequestTaskQueueExecutor;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.RefundAlertDialog;
import com.sybenex.android.mop.internal.RefundDialog;
import com.sybenex.android.mop.internal.RefundRestrictionDialog;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google 인앱 과금
 */
class GooglePaymentManager extends BasePaymentManager {

    /**
     * Log tag passed to every LogUtils call in this class, so all payment logs from here share the
     * simple class name.
     */
    private static final String TAG = GooglePaymentManager.class.getSimpleName();

    /**
     * Static 인스턴스
     */
    private static GooglePaymentManager mInstance = null;

    /**
     * Private so that the only way to obtain an instance is get(), which keeps all callers on the
     * same manager.
     */
    private GooglePaymentManager() {

    }

    /**
     * Returns the shared instance and creates it on the first call. The second null test runs
     * inside the class lock, so a thread that waited on the lock does not build another instance
     * after the first thread has already assigned one.
     */
    static GooglePaymentManager get() {
        if (null == mInstance) {
            synchronized (GooglePaymentManager.class) {
                if (null == mInstance) {
                    mInstance = new GooglePaymentManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Item lookup entry point. When checkCommonError returns true the method stops before any
     * store query; otherwise the inventory manager is built from the callback alone and delivers
     * the item data to that callback itself.
     */
    void getItems(final List<String> goodsKeys,
                  final NcCallback callback,
                  final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        GoogleIabQueryInventoryManager.create(callback).
                getItemsWithNcCallback(goodsKeys, metaData);
    }

    /**
     * 상품 주문
     *
     * @param goodsKey   store 에서 정의한 goods key
     * @param goodsType  상품 유형
     * @param callback   주문건에 대한 callback
     */
    @Override
    void createOrder(
            @NonNull final String goodsKey,
            @NonNull final int goodsType,
            final String parentPaymentId,
            final Map<String, Object> extraParams,
            final NcCallback callback,
            final MetaData metaData) {
        // Stops before touching the store when checkCommonError reports a problem, so neither the
        // inventory query nor pay/try runs for that request.
        if (checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        // 구매 주문 전에 미리 아이템 정보 조회 => 정상적으로 상품 정보를 가져온 경우에만 구매 주문 진행
        GoogleIabQueryInventoryManager.create(metaData.getApiDomain(), callback).getItem(goodsKey,
                new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        // Each failure branch below returns before the pay/try call, so the server
                        // never issues a payment id for a goods key the store could not describe.
                        // A null result is reported as UNKNOWN, while a failed result or missing
                        // inventory becomes INVALID_ITEM_INFO.
                        if (result == null) {
                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                    metaData.getApiDomain(),
                                    NcError.Error.UNKNOWN, "IabAsyncInProgressException");
                            return;
                        }

                        if (result.isFailure()) {
                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                    metaData.getApiDomain(),
                                    NcError.Error.INVALID_ITEM_INFO, result.toString());
                            return;
                        }

                        if(inventory == null) {
                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                    metaData.getApiDomain(),
                                    NcError.Error.INVALID_ITEM_INFO, "Inventory is null.");
                            return;
                        }

                        // A successful query can still lack details for this particular key.
                        // Without them the title, price and currency code needed for the request
                        // below cannot be filled, so the order is refused with the key named in
                        // the message.
                        final SkuDetails skuDetails = inventory.getSkuDetails(goodsKey);
                        if (skuDetails == null) {
                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                    metaData.getApiDomain(),
                                    NcError.Error.INVALID_ITEM_INFO, "SkuDetails is null. [goodsKey=" + goodsKey + "]");
                            return;
                        }

                        // Logged at warning level so the store's price details for the order
                        // remain visible in release log settings that filter out debug output.
                        LogUtils.w(TAG, "createOrder : onQueryInventoryFinished = " + skuDetails);

                        // Builds the pay/try body from the store's own price data rather than from
                        // caller input. payment_amount uses the SkuDetails micro-unit amount, so a
                        // price of 1.99 in the store currency is sent as 1990000 together with its
                        // currency code.
                        NcJSONObject requestData = new NcJSONObject();
                        requestData.put("app_id", NcMobileSdk.getAppIdInternal());
                        requestData.put("pg_id", NcEnvironment.get().getPgId());
                        requestData.put("game_account_id", NcPreference.getGameAccountId());
                        requestData.put("pg_account_key", NcPreference.getGameAccountId());
                        requestData.put("pg_goods_key", goodsKey);
                        requestData.put("pg_goods_type", goodsType);
                        requestData.put("pg_goods_name", skuDetails.getTitle());
                        requestData.put("currency_code", skuDetails.getPriceCurrencyCode());
                        requestData.put("payment_amount", skuDetails.getPriceAmountMicros());
                        // parent_payment_id is sent only when the caller supplies a non-empty
                        // value; null and "" both leave the key out of the request.
                        if(!TextUtils.isEmpty(parentPaymentId)) {
                            requestData.put("parent_payment_id", parentPaymentId);
                        }
                        // 별도의 부가 정보를 추가 한다
                        if (extraParams != null) {
                            // Caller-supplied fields are copied in last, after all fixed fields
                            // have been written, so they travel with the same pay/try request.
                            for (String key : extraParams.keySet()) {
                                requestData.put(key, extraParams.get(key));
                            }
                        }

                        // 상품 구매 요청 전, paymentID 생성을 위해 pay/try API 호출
                        CommonPaymentApiManager.get().requestPayTry(requestData,
                                new BaseHttpRequest.Listener() {
                                    @Override
                                    public void onResponse(HttpResponse response) {
                                        // On success the only value taken from the server is
                                        // payment_id. Every other field of the datum comes from
                                        // the captured goodsKey, goodsType and store details, so
                                        // the order reflects what the store reported at query
                                        // time.
                                        if (!response.hasError()) {
                                            NcJSONObject data = response.getData();

                                            OrderDatum orderDatum = new OrderDatum();
                                            orderDatum.setPaymentId(data.optString("payment_id"));
                                            orderDatum.setGoodsKey(goodsKey);
                                            orderDatum.setGoodsType(goodsType);
                                            orderDatum.setGoodsName(skuDetails.getTitle());
                                            orderDatum.setPaymentAmount(skuDetails.getPriceAmountMicros());
                                            orderDatum.setCurrencyCode(skuDetails.getPriceCurrencyCode());
                                            // Marking the datum as a new order is what later makes
                                            // purchase() take the purchaseNewOrder branch and open
                                            // the payment screen, instead of completing an
                                            // existing store purchase.
                                            orderDatum.setIsNewOrder(true);
                                            // Status 1 is the value processingForRestore treats as
                                            // "purchase, then finish", the same value given to
                                            // pending purchases found in the inventory.
                                            orderDatum.setStatus(1); // [주문상태]
                                            orderDatum.setIsPromo(false);
                                            if(!TextUtils.isEmpty(parentPaymentId)) {
                                                orderDatum.setParentPaymentId(parentPaymentId);
                                            }

                                            // purchaseProcess reads this datum back from the
                                            // result data under order_datum, so the shape produced
                                            // by sendOrderDatumWithNcCallback is what links the
                                            // two steps.
                                            PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum);
                                        } else {
                                            // Errors carried inside a normal response and failures
                                            // reported through onError are both turned into an NP
                                            // error built from the response, and no order datum is
                                            // sent in either case.
                                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                                    NcJSONObject.buildNpError(metaData.getApiDomain(),
                                                            response));
                                        }
                                    }

                                    @Override
                                    public void onError(HttpResponse response) {
                                        PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                                NcJSONObject.buildNpError(metaData.getApiDomain(), response));
                                    }
                                }, metaData);
                    }
                }, metaData);
    }

    /**
     * Overload without extra fields. It passes null, so a promotion order completed through this
     * path sends only the fixed request fields.
     */
    @Override
    void purchase(final Context context, final OrderDatum orderDatum,
                  final NcCallback callback,
                  final MetaData metaData) {
        purchase(context, orderDatum, null, callback, metaData);
    }

    /**
     * Queries the inventory again for the order's goods key and then branches in a fixed order. A
     * new order opens the payment screen; a promotion order is verified through the promo-complete
     * API; any other order is completed with its pending store Purchase.
     */
    void purchase(final Context context, final OrderDatum orderDatum,
                  final Map<String, Object> extraParams,
                  final NcCallback callback,
                  final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        GoogleIabQueryInventoryManager.create(metaData.getApiDomain(), callback).
                getItem(orderDatum.getGoodsKey(),
                        new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
                                // These error results are built with buildError and a fixed
                                // message, so the callback text does not include the IabResult
                                // details the way createOrder's failure branch does.
                                if (result == null) {
                                    PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                            NcJSONObject.buildError(metaData.getApiDomain(),
                                                    NcError.Error.UNKNOWN,
                                                    "IabAsyncInProgressException"));
                                    return;
                                }

                                if (result.isFailure()) {
                                    PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                            NcJSONObject.buildError(metaData.getApiDomain(),
                                                    NcError.Error.INVALID_ITEM_INFO,
                                                    "IabHelper.queryInventoryAsync is fail."));
                                    return;
                                }

                                if(inventory == null) {
                                    PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                            metaData.getApiDomain(),
                                            NcError.Error.INVALID_ITEM_INFO, "Inventory is null.");
                                    return;
                                }

                                // isNewOrder is set to true only by createOrder. Datums built by
                                // parseInventoryAndSendOrderDatumWithNcCallback set it to false,
                                // so orders that come from the inventory always take the else
                                // branch.
                                if (orderDatum.isNewOrder()) {
                                    // 신규 주문
                                    // 신규 구매의 경우에는 goodsKey 에 대한 정보가 반드시 필요하기에 검사 로직이 필요함
                                    final SkuDetails skuDetails = inventory.getSkuDetails(orderDatum.getGoodsKey());
                                    if (skuDetails == null) {
                                        PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                                metaData.getApiDomain(),
                                                NcError.Error.IAB_INVALID_GOODS_KEY,
                                                "SkuDetails is null. [goodsKey=" + orderDatum.getGoodsKey() + "]");
                                        return;
                                    }

                                    // Only new orders need the store details, which are checked
                                    // just above; the screen launched by purchaseNewOrder performs
                                    // the actual store purchase.
                                    purchaseNewOrder(context, orderDatum, callback, metaData);
                                } else { // 완료되지 않은 주문
                                    // Pending and promotion orders must already be owned in the
                                    // store inventory, because their signature and original JSON
                                    // are what the server verifies. Without a Purchase the order
                                    // stops here with INVALID_ITEM_INFO.
                                    final Purchase purchase = inventory.getPurchase(orderDatum.getGoodsKey());
                                    if (purchase == null) {
                                        PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                                NcJSONObject.buildError(metaData.getApiDomain(),
                                                        NcError.Error.INVALID_ITEM_INFO,
                                                        "Purchase is null."));
                                        return;
                                    }

                                    // isPromo is true only for inventory purchases whose developer
                                    // payload yields no payment id. extraParams reaches only this
                                    // promotion path; purchaseUnfinishedOrder does not take it.
                                    if(orderDatum.isPromo()) {
                                        // 프로모션 상품
                                        purchaseRedeemedItem(orderDatum, purchase, extraParams,
                                                callback, metaData);
                                    } else {
                                        // 완료되지 않은 상품
                                        purchaseUnfinishedOrder(orderDatum, purchase, callback, metaData);
                                    }
                                }
                            }
                        }, metaData);
    }

    /**
     * Sends a promotion purchase that has no payment id to the promo-complete API. On success it
     * records the returned payment key and status 2, and on any failure it hands the datum back
     * with the error, after possibly consuming the purchase.
     */
    private void purchaseRedeemedItem(final OrderDatum orderDatum, final Purchase purchase,
                                      final Map<String, Object> extraParams,
                                      final NcCallback callback,
                                      final MetaData metaData) {
        // 프로모션 상품 검증 요청 후 주문 상태를 2 로 변경
        NcJSONObject requestData = new NcJSONObject();
        requestData.put("pg_id", NcEnvironment.get().getPgId());
        requestData.put("game_account_id", NcPreference.getGameAccountId());
        requestData.put("pg_account_key", NcPreference.getGameAccountId());
        requestData.put("pg_goods_key", orderDatum.getGoodsKey());
        requestData.put("pg_goods_name", orderDatum.getGoodsName());
        requestData.put("pg_goods_price", orderDatum.getPaymentAmount());
        requestData.put("currency_code", orderDatum.getCurrencyCode());
        requestData.put("payment_amount", orderDatum.getPaymentAmount());
        // Goods type is fixed to 1 here, matching the type that
        // parseInventoryAndSendOrderDatumWithNcCallback gives promotion datums.
        requestData.put("pg_goods_type", 1);

        // purchase() has already rejected a null Purchase before calling this method. With null
        // the request would still be sent, but without payment_data.
        if (purchase != null) {
            // Unlike purchaseUnfinishedOrder, which puts the signature and receipt at the top
            // level of the request, this API expects them nested under payment_data.
            NcJSONObject paymentData = new NcJSONObject();
            paymentData.put("data_signature", purchase.getSignature());
            paymentData.put("purchase_data", purchase.getOriginalJson());

            requestData.put("payment_data", paymentData);
        }

        // 별도의 부가 정보를 추가 한다
        if (extraParams != null) {
            for (String key : extraParams.keySet()) {
                requestData.put(key, extraParams.get(key));
            }
        }

        GooglePaymentApiManager.get().requestPayPromoComplete(requestData, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (!response.hasError()) {
                    // An empty pg_payment_key leaves whatever payment key the datum already had in
                    // place, instead of overwriting it with "".
                    String paymentKey = response.getData().optString("pg_payment_key");
                    if(!paymentKey.isEmpty()) {
                        orderDatum.setPaymentKey(paymentKey);
                    }
                    // The completed-payment log is sent before the callback, so it is recorded
                    // even if the caller's callback throws.
                    orderDatum.setStatus(2); // [주문상태]
                    PaymentUtils.sendCompletedPaymentLog(orderDatum, metaData);
                    PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum);
                } else {
                    // finishOrderByPurchaseError may consume the store purchase, depending on the
                    // NP code. The datum is still handed to the callback with the error, so the
                    // caller can tell which order failed.
                    finishOrderByPurchaseError(orderDatum, response, metaData);

                    PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum,
                            NcJSONObject.buildNpError(metaData.getApiDomain(), response));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // Transport failures follow the same route as error responses: a possible
                // consumption first, then the error callback carrying the datum.
                finishOrderByPurchaseError(orderDatum, response, metaData);

                PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum,
                        NcJSONObject.buildNpError(metaData.getApiDomain(), response));
            }
        }, metaData);
    }

    /**
     * Completes an order that already has a payment id and a pending store purchase by sending the
     * purchase signature and original JSON to the unfinished-order completion API. Success sets
     * status 2, and failures go through finishOrderByPurchaseError.
     */
    private void purchaseUnfinishedOrder(final OrderDatum orderDatum,
                                         final Purchase purchase,
                                         final NcCallback callback,
                                         final MetaData metaData) {
        NcJSONObject requestData = new NcJSONObject();
        requestData.put("app_id", NcMobileSdk.getAppIdInternal());
        requestData.put("pg_id", NcEnvironment.get().getPgId());
        requestData.put("payment_id", orderDatum.getPaymentId());

        // Callers in this class never pass null here. A null Purchase would send only app, pg and
        // payment ids.
        if (purchase != null) {
            requestData.put("data_signature", purchase.getSignature());
            requestData.put("purchase_data", purchase.getOriginalJson());
        }

        GooglePaymentApiManager.get().requestPayCompleteUnfinishedOrders(requestData, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (!response.hasError()) {
                    // Status 2 is one of the values processingForRestore sends to finish only, so
                    // a completed order is not purchased again if it shows up in a later restore.
                    orderDatum.setStatus(2); // [주문상태]
                    PaymentUtils.sendCompletedPaymentLog(orderDatum, metaData);
                    PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum);
                } else {
                    finishOrderByPurchaseError(orderDatum, response, metaData);

                    PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum,
                            NcJSONObject.buildNpError(metaData.getApiDomain(), response));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                finishOrderByPurchaseError(orderDatum, response, metaData);

                PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum,
                        NcJSONObject.buildNpError(metaData.getApiDomain(), response));
            }
        }, metaData);
    }

    /**
     * Starts the store purchase UI for a new order. The result does not come back through this
     * method: the callback is registered under the Payment id so that the launched screen can
     * deliver it later.
     */
    private void purchaseNewOrder(final Context context, final OrderDatum orderDatum,
                                  final NcCallback callback,
                                  final MetaData metaData) {
        // 페이먼츠에서 콜백을 받아야 하기에...
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Payment, callback);

        // 신규 주문 시
        Bundle bundle = new Bundle();
        // The order, meta data and game account id reach GooglePaymentFragment only through these
        // bundle keys. The order datum is stored as a Parcelable and the meta data as a
        // Serializable.
        bundle.putSerializable("meta_data", metaData);
        bundle.putParcelable("extra_order_datum", orderDatum);
        // The account id here comes from UserManager, while the request bodies in this class read
        // it from NcPreference.
        bundle.putString("game_account_id", UserManager.get().getGameAccountId());

        // The context must be an Activity, or this cast throws ClassCastException.
        // processingForRestore passes a null context, but the datums it handles come from the
        // inventory with isNewOrder false, so they never reach this line.
        Utils.startNcActivity((Activity) context, GooglePaymentFragment.class, bundle);
    }

    // 이미 지급된 아이템에 대한 소진(구매 확인)
    @Override
    void finishOrder(final OrderDatum orderDatum,
                     final NcCallback callback,
                     final MetaData metaData) {
        // Consumption is fully delegated. The inventory manager receives the callback at creation,
        // so it is the one that reports the finish result.
        if (checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        GoogleIabQueryInventoryManager.create(metaData.getApiDomain(), callback).
                consumeItem(orderDatum, metaData);
    }

    /**
     * Builds the unfinished-order list from the store inventory. After the same null, failure and
     * missing-inventory checks as the purchase flow, it passes the whole inventory on for server
     * lookups and classification.
     */
    @Override
    void getUnfinishedOrders(final NcCallback callback,
                             final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        GoogleIabQueryInventoryManager.create(metaData.getApiDomain(), callback).
                getUnfinishedOrders(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result == null) {
                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                    metaData.getApiDomain(),
                                    NcError.Error.UNKNOWN, "IabAsyncInProgressException");
                            return;
                        }

                        if (result.isFailure()) {
                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                    metaData.getApiDomain(),
                                    NcError.Error.INVALID_ITEM_INFO, result.toString());
                            return;
                        }

                        if (inventory == null) {
                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                    metaData.getApiDomain(),
                                    NcError.Error.INVALID_ITEM_INFO, "Inventory is null.");
                            return;
                        }

                        // parseInventoryAndSendOrderDatumWithNcCallback delivers the final
                        // order_data array itself once every lookup and consumption has finished,
                        // so nothing is sent from this listener on success.
                        parseInventoryAndSendOrderDatumWithNcCallback(inventory, callback, metaData);
                    }
                }, metaData);
    }

    /**
     * Restores pending purchases by reading the unfinished-order list and then processing the kept
     * orders one at a time. The callback ends with a success result holding success and fail
     * arrays, or with the first error of a step.
     */
    void restore(boolean isRefund, Map<String, Object> extraParams,
                 final NcCallback callback, final MetaData metaData) {
        if(checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        // getUnfinishedOrders runs its own checkCommonError, so that check is repeated inside this
        // chain.
        GooglePaymentManager.get().getUnfinishedOrders(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "restore/getUnfinishedOrders - Error : %s", result.getError());
                    if(callback != null) {
                        // setCallbackBuildError forwards the failed step's result to the caller's
                        // callback; the null test before it lets restore run without a callback.
                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                    }
                    return;
                }

                try {
                    LogUtils.d(TAG, "restore/getUnfinishedOrders - Success. result : %s", result.getData());
                    List<OrderDatum> unfinishedOrderDataList = new ArrayList<>();

                    // Reads the array that getUnfinishedOrders delivers under order_data. If the
                    // key is missing, the null array throws inside this try and the caller
                    // receives INVALID_JSON_DATA.
                    JSONArray unfinishedOrderArray = result.getData().optJSONArray("order_data");
                    for (int i = 0; i < unfinishedOrderArray.length(); i++) {
                        OrderDatum orderDatum =
                                OrderDatum.create((JSONObject) unfinishedOrderArray.get(i));

                        // refund = true  => refundRestore
                        // refund = false => restore
                        if(isRefund) {
                            // In refund mode only datums flagged isRefund are kept. For each other
                            // order the callback receives EXIST_UNFINISHED_ORDER_DATA and that
                            // order is left out of the list.
                            if(orderDatum.isRefund()) {
                                unfinishedOrderDataList.add(orderDatum);
                            } else {
                                if(callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(
                                            metaData.getApiDomain(),
                                            NcError.Error.EXIST_UNFINISHED_ORDER_DATA));
                                }
                            }
                        } else {
                            // Outside refund mode every datum is kept, whatever its status;
                            // processingForRestore then decides per status what to do with it.
                            unfinishedOrderDataList.add(orderDatum);
                        }
                    }

                    // Both arrays start empty and are filled across the recursive calls of
                    // processingForRestore, which returns them in one result once the list is
                    // exhausted.
                    JSONArray finishedOrderArray = new JSONArray();
                    JSONArray errorArray = new JSONArray();
                    processingForRestore(unfinishedOrderDataList, finishedOrderArray,
                            errorArray, extraParams, new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    if (result.hasError()) {
                                        LogUtils.e(TAG,
                                                "restore/processingForUnfinishedOrder - Error : %s",
                                                result.getError());
                                        if(callback != null) {
                                            setCallbackBuildError(metaData.getApiDomain(), result,
                                                    callback);
                                        }
                                        return;
                                    }

                                    LogUtils.d(TAG, "restore/processingForUnfinishedOrder - Success. result : %s", result.getData());
                                    if(callback != null) {
                                        // On success the caller gets the result object from
                                        // processingForRestore unchanged, with its success and
                                        // fail arrays.
                                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                    }
                                }
                            }, metaData);
                } catch (Exception e) {
                    // Exceptions thrown while parsing the list or starting the chain end the
                    // restore with INVALID_JSON_DATA; orders not yet reached are not processed.
                    LogUtils.e(TAG, "Exception : ", e);
                    if(callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                                NcError.Error.INVALID_JSON_DATA));
                    }
                }
            }
        }, metaData);
    }

    // unfinished order 를 하나씩 처리 -> 성공/실패 데이터 반환(JSONArray)
    // 상태 1: 구매 처리, 상태 -1 / 2 / 3: 완료 처리, 그 외: 처리하지 않음
    private void processingForRestore(final List<OrderDatum> unfinishedOrderDataList,
                                      final JSONArray completedDataArray,
                                      final JSONArray errorDataArray,
                                      final Map<String, Object> extraParams,
                                      final NcCallback callback,
                                      final MetaData metaData) {
        // Works through the list one order at a time: it removes the head, starts its step, and
        // calls itself again only from that step's callback, so store and server calls never
        // overlap. For example, with [A status 1, B status 2], A is purchased and finished, then B
        // is finished, then the empty list yields {"success":[...],"fail":[...]}.
        if(unfinishedOrderDataList.size() > 0) {
            try {
                // remove(0) changes the list passed in by restore. That list is built per call and
                // owned by this chain, so nothing else observes the shrinking.
                final OrderDatum orderDatum = unfinishedOrderDataList.remove(0);

                LogUtils.d(TAG, "processingForRestore - orderDatum : %s", orderDatum.toString());
                switch (orderDatum.getStatus()) {
                    case 1:
                        // purchase & finish
                        purchaseInternal(null, orderDatum, extraParams, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "processingForRestore/purchaseInternal - Error : %s", result.getError());

                                    // A failed order is recorded with its goods key and error, and
                                    // processing continues; one bad order does not stop the rest
                                    // of the restore.
                                    NcJSONObject errorObject = new NcJSONObject();
                                    errorObject.put("goods_key", orderDatum.getGoodsKey());
                                    errorObject.put("error", result.getError());
                                    errorDataArray.put(errorObject);
                                } else {
                                    LogUtils.d(TAG, "processingForRestore/purchaseInternal - Success. result : %s", result.getData());
                                    // The success array receives the order_datum from the finish
                                    // result, which is the datum after purchase and finish, not
                                    // the input datum.
                                    completedDataArray.put(result.getData().optJSONObject("order_datum"));
                                }

                                processingForRestore(unfinishedOrderDataList, completedDataArray, errorDataArray, extraParams, callback, metaData);
                            }
                        }, metaData);
                        break;
                    case -1:
                    case 2:
                    case 3:
                        // finish
                        finishOrderInternal(orderDatum, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "processingForRestore/finishOrderInternal - Error : %s", result.getError());

                                    NcJSONObject errorObject = new NcJSONObject();
                                    errorObject.put("goods_key", orderDatum.getGoodsKey());
                                    errorObject.put("error", result.getError());
                                    errorDataArray.put(errorObject);
                                } else {
                                    LogUtils.d(TAG, "processingForRestore/finishOrderInternal - Success. result : %s", result.getData());

                                    completedDataArray.put(result.getData().optJSONObject("order_datum"));
                                }

                                processingForRestore(unfinishedOrderDataList, completedDataArray, errorDataArray, extraParams, callback, metaData);
                            }
                        }, metaData);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Only exceptions raised while starting a step land here. The result then reports
                // INVALID_JSON_DATA, and the entries collected so far in both arrays are not
                // returned.
                LogUtils.e(TAG, "Exception : ", e);
                if(callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                            NcError.Error.INVALID_JSON_DATA));
                }
            }
        } else {
            // Unfinished Order 후처리 완료 시점
            NcJSONObject result = new NcJSONObject();
            // Final result shape: success holds finished order datums and fail holds {goods_key,
            // error} objects. Both are empty when the list was empty from the start.
            result.put("success", completedDataArray);
            result.put("fail", errorDataArray);
            if(callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess(result));
            }
        }
    }

    /**
     * One-call purchase: createOrder with no parent payment id, then purchaseInternal, which
     * purchases and then finishes. extraParams goes only into the pay/try request; the purchase
     * step receives null.
     */
    void purchaseProcess(final Context context, final String goodsKey, final int goodsType,
                         Map<String, Object> extraParams, final NcCallback callback, final MetaData metaData) {
        if(checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        // process = createOrder + purchase
        GooglePaymentManager.get().createOrder(goodsKey, goodsType, null, extraParams,
                new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "purchaseProcess/createOrder - Error : %s", result.getError());
                            if(callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "purchaseProcess/createOrder - Success. result : %s", result.getData());
                        // The order datum is rebuilt from the createOrder result, so the payment
                        // id issued by pay/try is the one passed to purchase.
                        OrderDatum orderDatum = OrderDatum.create(result.getData().optJSONObject("order_datum"));
                        purchaseInternal(context, orderDatum, null, callback, metaData);
                    }
                }, metaData);
    }

    /**
     * Runs purchase and then finishOrder for one datum. The callback receives either the first
     * error, through setCallbackBuildError, or the finish step's success data.
     */
    void purchaseInternal(final Context context, final OrderDatum orderDatum,
                                  final Map<String, Object> extraParams,
                                  final NcCallback callback, final MetaData metaData) {
        GooglePaymentManager.get().purchase(context, orderDatum, extraParams, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "purchaseInternal/purchase - Error : %s", result.getError());
                    if(callback != null) {
                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                    }
                    return;
                }

                LogUtils.d(TAG, "purchaseInternal/purchase - Success. result : %s", result.getData());
                // The datum passed on to finishing is rebuilt from the purchase result, so the
                // status and payment key set during completion are the ones used for consumption.
                OrderDatum paidOrderDatum = OrderDatum.create(result.getData().optJSONObject("order_datum"));
                finishOrderInternal(paidOrderDatum, callback, metaData);
            }
        }, metaData);
    }

    /**
     * Wraps finishOrder so that its success data is re-wrapped with buildSuccess and its errors go
     * through setCallbackBuildError, which gives every chained caller the same result form.
     */
    private void finishOrderInternal(final OrderDatum orderDatum,
                                     final NcCallback callback, final MetaData metaData) {
        GooglePaymentManager.get().finishOrder(orderDatum, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "finishOrderInternal/finishOrder - Error : %s", result.getError());
                    if(callback != null) {
                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                    }
                    return;
                }

                LogUtils.d(TAG, "finishOrderInternal/finishOrder - Success. result : %s", result.getData());
                if(callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                }
            }
        }, metaData);
    }

    /**
     * Pairs a store purchase that must be consumed with the NP error code that caused it.
     * consumeItemForUnfinishedOrders uses the code both for its log entry and to pick the log
     * name.
     */
    class ErrorPayment {
        private Purchase purchase;
        private int npErrorCode;

        /**
         * Leaves npErrorCode at 0, which consumeItemForUnfinishedOrders logs under
         * unfinished_order_abnormal_finish instead of the error-finish name.
         */
        ErrorPayment(Purchase purchase) {
            this.purchase = purchase;
        }

        ErrorPayment(Purchase purchase, int npErrorCode) {
            this.purchase = purchase;
            this.npErrorCode = npErrorCode;
        }

        public Purchase getPurchase() {
            return purchase;
        }

        public int getNpErrorCode() {
            return npErrorCode;
        }
    }

    /**
     * Classifies every owned purchase. One with no payment id in its developer payload becomes a
     * promotion datum built locally; one with a payment id queues a server lookup and is
     * remembered by that id. When all lookups return, it builds datums, collects rejected
     * purchases for consumption, and passes everything to consumeItemForUnfinishedOrders.
     */
    private void parseInventoryAndSendOrderDatumWithNcCallback(final Inventory inventory,
                                                               final NcCallback callback,
                                                               final MetaData metaData) {
        final JSONArray unfinishedOrderData = new JSONArray();
        final Map<String, Purchase> normalPaymentItemMap = new HashMap<>();
        final List<ErrorPayment> errorPaymentItemList = new ArrayList<>();

        // Requests are only queued while the loop runs. execute() later hands all responses to a
        // single listener, so the map and list filled in the loop are complete before any response
        // is read.
        HttpRequestTaskQueueExecutor executor = new HttpRequestTaskQueueExecutor();

        for (final Purchase purchase : inventory.getAllPurchases()) {
            final String paymentId = PaymentUtils.getPaymentIdByDeveloperPayload(purchase.getDeveloperPayload());

            // paymentId 가 없는 결제 => 프로모션 처리 구간
            if (TextUtils.isEmpty(paymentId)) {
                // Promotion datums take goods key, title and price from the store, because there
                // is no server order to read them from.
                final SkuDetails skuDetails = inventory.getSkuDetails(purchase.getSku());

                final OrderDatum orderDatum = new OrderDatum();
                // The payment id stays empty here. isPromo true later routes the order to
                // purchaseRedeemedItem, and status 1 makes processingForRestore purchase it before
                // finishing.
                orderDatum.setPaymentId(paymentId);
                orderDatum.setGoodsKey(skuDetails.getSku());
                orderDatum.setGoodsType(1);
                orderDatum.setGoodsName(skuDetails.getTitle());
                orderDatum.setPaymentAmount(skuDetails.getPriceAmountMicros());
                orderDatum.setCurrencyCode(skuDetails.getPriceCurrencyCode());
                orderDatum.setIsNewOrder(false);
                orderDatum.setStatus(1);
                orderDatum.setIsPromo(true);

                unfinishedOrderData.put(orderDatum.toJsonObject());
            } else {
                // 완료되지 않은 결제 처리 구간 => 서버로부터 필요한 정보 획득
                NcJSONObject requestData = new NcJSONObject();
                requestData.put("payment_id", paymentId);
                requestData.put("pg_id", NcEnvironment.get().getPgId());
                requestData.put("game_account_id", NcPreference.getGameAccountId()); // 검증용
                executor.add(new GetPaymentInfoHttpRequestTask(requestData, metaData));

                // Keying purchases by payment id lets error responses, which are matched back
                // through the request URL, and the refund check find the original store purchase.
                normalPaymentItemMap.put(paymentId, purchase);
            }
        }

        executor.execute(new HttpRequestTaskQueueExecutor.OnCompleteListener() {
            @Override
            public void onComplete(@NonNull List<HttpResponse> responses) {
                for (HttpResponse response : responses) {
                    // A null response contributes nothing, neither a datum nor a consumption.
                    if (response == null) {
                        continue;
                    }

                    if (!response.hasError()) {
                        try {
                            NcJSONObject data = response.getData();

                            final String goodsKey = data.optString("pg_goods_key");
                            // The store purchase is found again through the goods key the server
                            // returned, not through the payment id. If the inventory holds no
                            // purchase for that key, the response is skipped.
                            final Purchase purchase = inventory.getPurchase(goodsKey);
                            if (purchase == null) {
                                continue;
                            }
                            final String paymentId = data.optString("payment_id");
                            OrderDatum orderDatum = new OrderDatum();
                            orderDatum.setPaymentId(paymentId);
                            // The store's order id is used as the payment key for pending orders.
                            orderDatum.setPaymentKey(purchase.getOrderId());
                            orderDatum.setGoodsKey(goodsKey);
                            orderDatum.setGoodsType(data.optInt("pg_goods_type"));
                            orderDatum.setGoodsName(data.optString("pg_goods_name"));
                            orderDatum.setPaymentAmount(data.optLong("payment_amount"));
                            orderDatum.setCurrencyCode(data.optString("currency_code"));
                            orderDatum.setIsNewOrder(false);
                            // Status is derived from the store state and the server delivery
                            // status. With purchase state 0, a delivery status of -1 (absent), 1
                            // or 4 gives 1; 5 leaves -1; any other value, such as 3, gives 2. A
                            // nonzero purchase state always leaves -1.
                            int status = -1, deliveryStatus = data.optInt("delivery_status", -1);
                            if (purchase.getPurchaseState() == 0) {
                                if(deliveryStatus == -1
                                        || deliveryStatus == 1
                                        || deliveryStatus == 4) {
                                    // 정상 주문 상태에 대한 처리
                                    status = 1;
                                } else if(deliveryStatus != 5) {
                                    // 비정상 주문 상태에 대한 처리 => 5 는 제외
                                    status = 2;
                                }
                            }

                            orderDatum.setStatus(status);
                            orderDatum.setIsPromo(false);

                            // refund check
                            if(PaymentUtils.checkRefund(
                                    normalPaymentItemMap.get(paymentId).getDeveloperPayload())) {
                                // Only orders that would be purchased or finished (status 1 or 2)
                                // are turned into refund orders. The ppid from the JSON developer
                                // payload becomes their parent payment id, and restore in refund
                                // mode keeps only these datums.
                                if(status == 1 || status == 2) {
                                    LogUtils.d(TAG, "refund process...");
                                    LogUtils.d(TAG, "refund orderDatum : %s", orderDatum);

                                    // The payload is parsed as JSON here. If it is not valid JSON,
                                    // the exception is caught below and this order's datum is
                                    // dropped.
                                    final JSONObject developerPayload =
                                            new JSONObject(normalPaymentItemMap.get(paymentId).
                                                    getDeveloperPayload());
                                    final String parentPaymentId = developerPayload.optString("ppid");
                                    orderDatum.setParentPaymentId(parentPaymentId);
                                    orderDatum.setIsRefund(true);
                                }
                            }

                            LogUtils.d(TAG, "normal process...");
                            // Every response that reaches this point adds a datum, whether or not
                            // it was marked as a refund.
                            unfinishedOrderData.put(orderDatum.toJsonObject());
                        } catch (Exception e) {
                            // An exception only loses the datum for this one response; the loop
                            // continues with the next response.
                            LogUtils.w(TAG, "Exception : ",  e);
                        }
                    } else {
                        // Error case: 6801, 6805, 6800 에러는 소진 대상 목록에 추가
                        int npErrorCode = response.getError().optInt("error");
                        // Only these three NP codes put the purchase on the consumption list.
                        // Errors with any other code leave the purchase unconsumed and out of the
                        // returned array.
                        if(npErrorCode == NcError.NP.NCPAYMENT_DATA_MISMATCH
                                || npErrorCode == NcError.NP.NCPAYMENT_PAYMENT_ID_NOT_EXIST
                                || npErrorCode == NcError.NP.NCPAYMENT_INVALID_PARAM) {
                            LogUtils.d(TAG, "error process...mismatch");

                            // The payment id comes from the payment_id query parameter of the
                            // request URL. UrlQuerySanitizer returns null when that parameter is
                            // missing, and the isEmpty test below covers that case.
                            String requestUrl = response.getRequest().getUrl();
                            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(requestUrl);
                            String paymentId = urlQuerySanitizer.getValue("payment_id");

                            if (!TextUtils.isEmpty(paymentId) && normalPaymentItemMap.get(paymentId) != null) {
                                errorPaymentItemList.add(new ErrorPayment(normalPaymentItemMap.get(paymentId), npErrorCode));
                            }
                        }
                    }
                }

                // Runs once after all responses. The consumption chain it starts is what finally
                // sends unfinishedOrderData to the callback.
                consumeItemForUnfinishedOrders(callback, errorPaymentItemList, unfinishedOrderData, metaData);
            }
        });
    }

    private void refundPurchaseForUnfinishedOrders(final NcCallback callback,
                                                   final Map<String, Purchase> normalPaymentItemMap,
                                                   final List<ErrorPayment> errorPaymentItemList,
                                                   final JSONArray unfinishedOrderData,
                                                   final List<OrderDatum> refundPaymentList,
                                                   final MetaData metaData) {
        // 목록이 빌 때까지 재귀적으로 처리
        if(refundPaymentList.size() > 0) {
            final OrderDatum orderDatum = refundPaymentList.get(0);

            if(orderDatum == null) {
                makeFinishedList(callback, normalPaymentItemMap, errorPaymentItemList,
                        unfinishedOrderData, refundPaymentList, metaData);
                return;
            }

            final int status = orderDatum.getStatus();
            if(status == 1) {
                GoogleIabQueryInventoryManager.create(
                        metaData.getApiDomain(), callback).
                        getItem(orderDatum.getGoodsKey(),
                                new IabHelper.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result,
                                                                         Inventory inventory) {
                                        if (result == null) {
                                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                                    NcJSONObject.buildError(
                                                            metaData.getApiDomain(),
                                                            NcError.Error.UNKNOWN,
                                                            "IabAsyncInProgressException"));
                                            return;
                                        }

                                        if (result.isFailure()) {
                                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null,
                                                    NcJSONObject.buildError(
                                                            metaData.getApiDomain(),
                                                            NcError.Error.INVALID_ITEM_INFO,
                                                            "IabHelper.queryInventoryAsync is fail."));
                                            return;
                                        }

                                        if(inventory == null) {
                                            PaymentUtils.sendOrderDatumWithNcCallback(callback,
                                                    null,
                                                    metaData.getApiDomain(),
                                                    NcError.Error.INVALID_ITEM_INFO,
                                                    "Inventory is null.");
                                            return;
                                        }

                                        if (!orderDatum.isNewOrder()
                                                && !orderDatum.isPromo()) {
                                            // 일반 상품인 경우에만 purchase 호출
                                            final Purchase purchase =
                                                    inventory.getPurchase(orderDatum.getGoodsKey());
                                            NcJSONObject requestData = new NcJSONObject();
                                            requestData.put("app_id",
                                                    NcMobileSdk.getAppIdInternal());
                                            requestData.put("pg_id",
                                                    NcEnvironment.get().getPgId());
                                            requestData.put("payment_id", orderDatum.getPaymentId());

                                            if (purchase != null) {
                                                requestData.put("data_signature",
                                                        purchase.getSignature());
                                                requestData.put("purchase_data",
                                                        purchase.getOriginalJson());
                                            }

                                            GooglePaymentApiManager.get().requestPayCompleteUnfinishedOrders(requestData, new BaseHttpRequest.Listener() {
                                                @Override
                                                public void onResponse(HttpResponse response) {
                                                    makeFinishedList(callback, normalPaymentItemMap, errorPaymentItemList,
                                                            unfinishedOrderData, refundPaymentList, metaData);
                                                }

                                                @Override
                                                public void onError(HttpResponse response) {
                                                    PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum,
                                                            NcJSONObject.buildNpError(metaData.getApiDomain(), response));
                                                }
                                            }, metaData);
                                        }
                                    }
                                },
                                metaData);
            } else { // 비정상 케이스에 대한 완료 처리 진행
                makeFinishedList(callback, normalPaymentItemMap, errorPaymentItemList,
                        unfinishedOrderData, refundPaymentList, metaData);
            }
        } else {
            // 마지막으로 에러 결제 건 소진 처리
            consumeItemForUnfinishedOrders(callback, errorPaymentItemList, unfinishedOrderData, metaData);
        }
    }

    // 목록의 첫 주문을 꺼내 소진 대상에 추가한 뒤 다음 주문을 처리
    private void makeFinishedList(NcCallback callback, Map<String, Purchase> normalPaymentItemMap,
                                  List<ErrorPayment> errorPaymentItemList,
                                  JSONArray unfinishedOrderData,
                                  List<OrderDatum> refundPaymentList,
                                  MetaData metaData) {
        OrderDatum removedPayment = refundPaymentList.remove(0);
        String removedPaymentId = removedPayment.getPaymentId();

        if(!TextUtils.isEmpty(removedPaymentId) || normalPaymentItemMap.get(removedPaymentId) != null) {
            errorPaymentItemList.add(new ErrorPayment(normalPaymentItemMap.get(removedPaymentId)));
        }

        refundPurchaseForUnfinishedOrders(callback, normalPaymentItemMap,
                errorPaymentItemList, unfinishedOrderData, refundPaymentList, metaData);
    }

    // 에러 결제 건을 순차적으로 소진 처리한 뒤 unfinished order 목록을 전달
    private void consumeItemForUnfinishedOrders(final NcCallback callback,
                                                final List<ErrorPayment> errorPaymentList,
                                                final JSONArray unfinishedOrderData,
                                                final MetaData metaData) {
        // Consumes the collected purchases one at a time, calling itself again from each consume
        // callback, and sends the order array only after the list is empty. The outcome of each
        // consumption is only logged and never stops the chain.
        if(errorPaymentList.size() > 0) {
            ErrorPayment errorPayment = errorPaymentList.remove(0);
            final Purchase purchase = errorPayment.getPurchase();
            final int npErrorCode = errorPayment.getNpErrorCode();

            // The payment id and goods key are read here only for the log entry of this
            // consumption.
            final String paymentId = PaymentUtils.getPaymentIdByDeveloperPayload(
                    purchase.getDeveloperPayload());
            final String goodsKey = purchase.getSku();
            LogUtils.d(TAG, "notMatchedPaymentIdList paymentId=%s, goodsKey=%s", paymentId, goodsKey);

            GoogleIabQueryInventoryManager.create().consumeItemForUnfinishedOrders(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase consumedPurchase, IabResult result) {
                    // The log name depends on the code: 0, from the one-argument ErrorPayment,
                    // logs an abnormal finish, while any NP code stored by
                    // parseInventoryAndSendOrderDatumWithNcCallback logs an error finish along
                    // with that code.
                    PaymentUtils.sendPaymentLog(npErrorCode == 0
                                    ? "unfinished_order_abnormal_finish"
                                    : "unfinished_orders_error_finish",
                            paymentId, goodsKey, result, npErrorCode, metaData);

                    consumeItemForUnfinishedOrders(callback, errorPaymentList, unfinishedOrderData, metaData);
                }
            }, metaData);
        } else {
            // => 모든 계산이 완료
            PaymentUtils.sendUnfinishedOrderDataWithNcCallback(callback, unfinishedOrderData);
        }
    }

    /**
     * Sends the store signature and receipt of a new purchase to the Google completion endpoint.
     * The callback always receives the raw response, whether it succeeded, carried an error or
     * failed in transport.
     */
    void requestCompletePayment(final OrderDatum orderDatum, final String signature,
                                final String receipt, final PurchaseCallback callback,
                                final MetaData metaData) {
        NcJSONObject requestData = new NcJSONObject();
        requestData.put("app_id", NcMobileSdk.getAppIdInternal());
        requestData.put("pg_id", NcEnvironment.get().getPgId());
        requestData.put("payment_id", orderDatum.getPaymentId());
        requestData.put("data_signature", signature); // 구글 결제 과정에서 발생한 signature 정보
        requestData.put("purchase_data", receipt);
        CommonPaymentApiManager.get().requestPayComplete(requestData,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        LogUtils.i(TAG, "requestPayComplete [response= %s]", response);

                        // Error responses may consume the purchase first, so the caller's callback
                        // runs after that consumption has been started.
                        if (response.hasError()) {
                            finishOrderByPurchaseError(orderDatum, response, metaData);
                        }

                        callback.onComplete(response);
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        // Transport failures take the same consumption check as error responses
                        // before the callback runs.
                        finishOrderByPurchaseError(orderDatum, response, metaData);

                        callback.onComplete(response);
                    }
                },
                "/mpay/v1.0/payment/complete/google",
                metaData);
    }

    // NcError.NP.NCPAYMENT_PURCHASE_ERROR_LIST 에 포함된 에러 코드는 finish 처리를 진행한다.
    private void finishOrderByPurchaseError(final OrderDatum orderDatum,
                                            final HttpResponse httpResponse,
                                            final MetaData metaData) {
        // Reads the NP code from the error field of the response error. Only codes in
        // NCPAYMENT_PURCHASE_ERROR_LIST consume the purchase; any other code leaves it owned in
        // the store inventory, where getUnfinishedOrders can find it again.
        int npErrorCode = httpResponse.getError().optInt("error");
        LogUtils.w(TAG, "finishOrderByPurchaseError [response = %s]", httpResponse);

        if (NcError.NP.NCPAYMENT_PURCHASE_ERROR_LIST.contains(npErrorCode)) {
            GoogleIabQueryInventoryManager.create().
                    consumeItemForPurchaseError(orderDatum, npErrorCode, metaData);
        }
    }

    /**
     * Shows the refund dialog and reports on dismiss. The four known result codes become errors,
     * and any other status is returned as success with that status value.
     */
    void showAbnormalRefund(final Context context, final NcCallback callback,
                            final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        final GoogleRefundDialog googleRefundDialog = GoogleRefundDialog.build(context);
        googleRefundDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Refund status  -1 : REFUND_INIT_ERROR
                //                -2 : NO_DATA
                //                -3 : EXIST_UNFINISHED_ORDER_DATA
                //                 1 : 취소
                //                 그 외 : 성공 (status 전달)
                if(googleRefundDialog == null || callback == null) {
                    return;
                }

                // RESULT_NOT_COMPLETED is reported as USER_CANCELED; the remaining named results
                // map to errors with matching names.
                switch (googleRefundDialog.getStatus()) {
                    case RefundDialog.RESULT_EXIST_UNFINISHED_ORDER_DATA:
                        callback.onCompleted(NcResultBuilder.buildError(
                                metaData.getApiDomain(),
                                NcError.Error.EXIST_UNFINISHED_ORDER_DATA));
                        break;
                    case RefundDialog.RESULT_NO_DATA:
                        callback.onCompleted(NcResultBuilder.buildError(
                                metaData.getApiDomain(),
                                NcError.Error.NO_DATA));
                        break;
                    case RefundDialog.RESULT_INIT_ERROR:
                        callback.onCompleted(NcResultBuilder.buildError(
                                metaData.getApiDomain(),
                                NcError.Error.REFUND_INIT_ERROR));
                        break;
                    case RefundDialog.RESULT_NOT_COMPLETED:
                        callback.onCompleted(NcResultBuilder.buildError(
                                metaData.getApiDomain(),
                                NcError.Error.USER_CANCELED));
                        break;
                    // Every status not listed above counts as success, and the dialog's raw status
                    // is passed to the caller in the status field.
                    default:
                        NcJSONObject responseData = new NcJSONObject();
                        responseData.put("status", googleRefundDialog.getStatus());

                        callback.onCompleted(NcResultBuilder.buildSuccess(responseData));
                        break;
                }
            }
        });
        googleRefundDialog.show();
    }

    /**
     * Shows the refund alert for the given display type. On dismiss it always reports success,
     * carrying the dialog result in the status field.
     */
    void showAbnormalRefundAlert(final Context context, final int displayType, final NcCallback callback, final MetaData metaData) {
        final RefundAlertDialog refundAlertDialog = RefundAlertDialog.build(context, displayType);
        refundAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(callback == null) {
                    return;
                }

                NcJSONObject responseData = new NcJSONObject();
                responseData.put("status", refundAlertDialog.getResult());

                callback.onCompleted(NcResultBuilder.buildSuccess(responseData));
            }
        });
        refundAlertDialog.show();
    }

    /**
     * Shows the refund restriction dialog. The caller gets a success with no data whenever it is
     * dismissed.
     */
    void showAbnormalRefundRestriction(final Context context, final NcCallback callback,
                                       final MetaData metaData) {
        final RefundRestrictionDialog refundRestrictionDialog = RefundRestrictionDialog.build(context);
        refundRestrictionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(callback == null) {
                    return;
                }

                // always positive
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
        });
        refundRestrictionDialog.show();
    }

    /**
     * Fetches the rebilling list from the server. Failures go through checkSessionError, which
     * decides which response is reported back to the caller.
     */
    void getAbnormalRefunds(final NcCallback callback, final MetaData metaData) {
        NcJSONObject requestData = new NcJSONObject();
        requestData.put("app_id", NcMobileSdk.getAppIdInternal());
        requestData.put("pg_id", NcEnvironment.get().getPgId());

        GooglePaymentApiManager.get().getRebillingList(requestData, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // The response data is passed on unchanged as the success payload.
                NcJSONObject data = response.getData();
                if(callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new BaseManager.CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse httpResponse) {
                        if(callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(
                                    metaData.getApiDomain(), httpResponse));
                        }
                    }
                }, metaData);
            }
        }, metaData);
    }

    /**
     * Fetches rebilling counts, with the same success and session-check error handling as
     * getAbnormalRefunds.
     */
    void getAbnormalRefundPolicyInfo(final NcCallback callback,
                               final MetaData metaData) {
        GooglePaymentApiManager.get().getRebillingCount(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();
                if(callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new BaseManager.CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse httpResponse) {
                        if(callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(
                                    metaData.getApiDomain(), httpResponse));
                        }
                    }
                }, metaData);
            }
        }, metaData);
    }

    /**
     * Forwards the quota query after checkCommonError; CommonPaymentApiManager reports the result
     * through the callback.
     */
    void getItemQuotas(final List<String> goodsKeys, final Map<String, Object> goodsKeyWithQuantity,
                       final NcCallback callback,
                       final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }
        CommonPaymentApiManager.get().getItemQuotas(goodsKeys, goodsKeyWithQuantity, callback,
                metaData);
    }

    /**
     * Forwards the personal limit query after the common check; the result reaches the caller
     * through the callback passed on.
     */
    void getMyLimit(final Map<String, Object> additionalParams,
                    final NcCallback callback,
                    final MetaData metaData) {
        if(checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        CommonPaymentApiManager.get().getMyLimit(additionalParams, callback, metaData);
    }

    /**
     * Forwards the limit registration after the common check, passing the registered keys and
     * extra parameters through unchanged.
     */
    void registerMyLimit(final String registeredLimitKeys,
                         final Map<String, Object> additionalParams,
                    final NcCallback callback,
                    final MetaData metaData) {
        if(checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        CommonPaymentApiManager.get().registerMyLimit(registeredLimitKeys, additionalParams,
                callback, metaData);
    }

    /**
     * Forwards the limit list query after the common check; this request carries no parameters of
     * its own.
     */
    void getLimits(final NcCallback callback,
                    final MetaData metaData) {
        if(checkCommonError(metaData.getApiDomain(), callback)) {
            return;
        }

        CommonPaymentApiManager.get().getLimits(callback, metaData);
    }
}
