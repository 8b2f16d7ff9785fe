/*
 * Supplies the data and the re-payment action that RefundDialog's screen calls for. getRefundData
 * first checks Google Play's unfinished orders, then loads the server's refunded payments into the
 * dialog's item map and key list and signals the handler. requestRePayment creates a new order for
 * one of those payments and runs its purchase. Failures are shown through showRefundErrorAlert,
 * and mStatus records the state the list reached.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.os.Handler;

import com.sybenex.android.mop.internal.RefundDialog;
import com.sybenex.android.mop.internal.RefundListViewItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The refund screen of Google Play: the refunded payments still to re-pay, from the server's
 * rebilling list, and the re-payment of one as a new Play purchase with it as parent payment.
 */
class GoogleRefundDialog extends RefundDialog {
    private static final String TAG = "GoogleRefundDialog";

    /**
     * Goods type for each payment id, filled while the list loads so requestRePayment can order
     * the same kind of goods.
     */
    private final Map<String, Integer> mGoodsTypes = new HashMap<>();

    private GoogleRefundDialog(Context context) {
        super(context);
    }

    static GoogleRefundDialog build(Context context) {
        return new GoogleRefundDialog(context);
    }

    /**
     * Tags the MetaData with this dialog, the API name and its domain.
     */
    private static MetaData metaData(String apiName, NcDomain domain) {
        return MetaData.get().setApiInfo(TAG, apiName, domain);
    }

    /** An ordinary purchase that the store still owns unfinished ends the screen (-3) before the refunds are listed. */
    @Override
    protected void getRefundData(final Handler handler) {
        GooglePaymentManager.get().getUnfinishedOrders(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    showRefundErrorAlert(result);
                    return;
                }
                JSONArray orders = result.getData().optJSONArray("order_data");
                // A missing or empty order list passes straight on to the refund list.
                for (int i = 0; orders != null && i < orders.length(); i++) {
                    JSONObject order = orders.optJSONObject(i);
                    // Only an order flagged neither is_promo nor is_refund blocks; promo and
                    // refund orders let the check go on.
                    if (!order.optBoolean("is_promo") && !order.optBoolean("is_refund")) {
                        mStatus = RESULT_EXIST_UNFINISHED_ORDER_DATA;
                        showRefundErrorAlert(NcError.Error.EXIST_UNFINISHED_ORDER_DATA.getErrorCode(), null);
                        return;
                    }
                }
                getRefunds(handler);
            }
        }, metaData("getUnfinishedOrders", NcDomain.NcPayment_GetUnfinishedOrders));
    }

    private void getRefunds(final Handler handler) {
        GooglePaymentManager.get().getAbnormalRefunds(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    showRefundErrorAlert(result);
                    return;
                }
                // The map is replaced on each load, while mRefundKeyList is appended to and not
                // cleared here.
                mRefundListViewItemMap = new HashMap<>();
                JSONArray rebillings = result.getData().optJSONArray("rebillings");
                for (int i = 0; rebillings != null && i < rebillings.length(); i++) {
                    JSONObject rebilling = rebillings.optJSONObject(i);
                    String paymentId = rebilling.optString("payment_id");
                    // payment_amount is in millionths, shown with two decimals in US format:
                    // 1990000 with USD shows "1.99 USD".
                    String price = String.format(Locale.US, "%.2f %s", rebilling.optLong("payment_amount") / 1000000.0, rebilling.optString("currency_code"));
                    mRefundListViewItemMap.put(paymentId, new RefundListViewItem(paymentId, rebilling.optString("pg_goods_key"),
                            rebilling.optString("pg_goods_name"), price, rebilling.optString("refund_date"), true));
                    // A rebilling without pg_goods_type is recorded as type 1.
                    mGoodsTypes.put(paymentId, rebilling.optInt("pg_goods_type", 1));
                    mRefundKeyList.add(paymentId);
                }
                // An empty key list ends with RESULT_NO_DATA, and the handler gets no message.
                if (mRefundKeyList.isEmpty()) {
                    mStatus = RESULT_NO_DATA;
                    showRefundErrorAlert(null);
                    return;
                }
                mStatus = RESULT_NOT_COMPLETED;
                // Only a non-empty list signals the handler, after mStatus has been set.
                handler.sendEmptyMessage(0);
            }
        }, metaData("getAbnormalRefunds", NcDomain.NcPayment_GetAbnormalRefunds));
    }

    /** Orders the goods again with the refunded payment as parent, pays and finishes the order. */
    @Override
    protected void requestRePayment(final String paymentId, String pgGoodsKey) {
        final MetaData metaData = metaData("createAbnormalRefundOrder", NcDomain.NcPayment_CreateAbnormalRefundOrder);
        // The refunded payment id is passed as the new order's parent. mGoodsTypes must hold that
        // id, as it does for every id listed by getRefunds.
        GooglePaymentManager.get().createOrder(pgGoodsKey, mGoodsTypes.get(paymentId), paymentId, null, new NcCallback() {
            @Override
            public void onCompleted(NcResult ordered) {
                if (ordered.hasError()) {
                    showRefundErrorAlert(ordered);
                    return;
                }
                // The created order's datum drives the purchase, and the same MetaData serves both
                // steps.
                GooglePaymentManager.get().purchaseInternal(mContext, OrderDatum.create(ordered.getData().optJSONObject("order_datum")), null, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult finished) {
                        if (finished.hasError()) {
                            showRefundErrorAlert(finished);
                        } else {
                            // Only a finished purchase marks the refund as re-paid in the list.
                            changeListItemByRefundSuccess(paymentId);
                        }
                    }
                }, metaData);
            }
        }, metaData);
    }
}
