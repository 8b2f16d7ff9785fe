/*
 * Public payment entry points that all follow the same steps. Each tags MetaData with the class,
 * API name and domain, wraps the caller's callback with ApiLogHelper, and checks its arguments
 * with Validate. Only when isValid is true does it hand off to GooglePaymentManager, or for the
 * warehouse to CommonPaymentApiManager. The managers only ever get the wrapped callback and the
 * tagged MetaData. isValidActivity is package-visible, and NcShop uses it for its own notice
 * screens.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Google Play purchases: the goods' details, the purchase and restore of orders, the refunded
 * payments' screens, quotas, purchase limits and the warehouse.
 * </pre>
 */
public class NcPaymentV2 {
    /**
     * Passed as the class name in every setApiInfo call in this class.
     */
    private static final String TAG = "NcPaymentV2";

    /**
     * The store's details of goods: {"items":[{goods_key, title, description, price,
     * price_amount_micros, currency_code}]}.
     */
    public static void getItems(List<String> goodsKeys, NcCallback callback, MetaData metaData) {
        // metaData is reassigned to the tagged value, so Validate and the manager get the API name
        // and domain of this method, not whatever the caller passed.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getItems", NcDomain.NcPaymentV2_GetItems);
        // The callback is wrapped before validation, so even a rejected call answers through
        // ApiLogHelper's wrapper.
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        // A format and its values are given to Validate for the call's log line.
        validate.setLog("goodsKeys=%s", goodsKeys);
        // Only a null list is rejected; an empty list still goes on to the manager.
        validate.addValidator(new NotNullValidator("goodsKeys", goodsKeys));
        if (!validate.isValid()) {
            return;
        }
        GooglePaymentManager.get().getItems(goodsKeys, wrapped, metaData);
    }

    /** Orders goods, pays for them in Google Play and finishes the order: {"order_datum":{…}}. */
    public static void purchase(Activity activity, String goodsKey, int goodsType, Map<String, Object> extraData,
                                NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "purchase", NcDomain.NcPaymentV2_Purchase);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("goodsKey=%s, goodsType=%d, extraData=%s", goodsKey, goodsType, extraData);
        // Both validators are added before the single isValid call, so activity and goodsKey are
        // checked together. goodsType and extraData are not checked.
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        if (!validate.isValid()) {
            return;
        }
        // Ordering, paying and finishing all go through purchaseProcess with the same wrapped
        // callback.
        GooglePaymentManager.get().purchaseProcess(activity, goodsKey, goodsType, extraData, wrapped, metaData);
    }

    /**
     * Completes the orders paid but not finished: {"success":[order_datum…],"fail":[{goods_key,
     * error}…]}. isRefund keeps to the re-payments of refunded payments.
     */
    public static void restore(boolean isRefund, Map<String, Object> extraData, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "restore", NcDomain.NcPaymentV2_Restore);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("isRefund=%b, extraData=%s", isRefund, extraData);
        // No validator is added, yet isValid is still asked before the manager runs, as in
        // getAbnormalRefundPolicyInfo and getLimits.
        if (!validate.isValid()) {
            return;
        }
        GooglePaymentManager.get().restore(isRefund, extraData, wrapped, metaData);
    }

    /** The screen of the refunded payments to re-pay; answers when it closes. */
    public static void showAbnormalRefund(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showAbnormalRefund", NcDomain.NcPaymentV2_ShowAbnormalRefund);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        // The three notice screens check nothing but a non-null activity before opening.
        if (isValidActivity(activity, wrapped, metaData)) {
            GooglePaymentManager.get().showAbnormalRefund(activity, wrapped, metaData);
        }
    }

    /** The notice of refunded payments: {"status": the button pressed}. */
    public static void showAbnormalRefundAlert(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showAbnormalRefundAlert", NcDomain.NcPaymentV2_ShowAbnormalRefundAlert);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (isValidActivity(activity, wrapped, metaData)) {
            // The display type is fixed at 1 here, while NcShop's overload lets the caller choose
            // it.
            GooglePaymentManager.get().showAbnormalRefundAlert(activity, 1, wrapped, metaData);
        }
    }

    /** The notice that purchases are restricted; answers when it closes. */
    public static void showAbnormalRefundRestriction(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showAbnormalRefundRestriction", NcDomain.NcPaymentV2_ShowAbnormalRefundRestriction);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (isValidActivity(activity, wrapped, metaData)) {
            GooglePaymentManager.get().showAbnormalRefundRestriction(activity, wrapped, metaData);
        }
    }

    /**
     * Unlike the other checks it sets no log line. It returns isValid so the caller decides
     * whether to go on.
     */
    static boolean isValidActivity(Activity activity, NcCallback callback, MetaData metaData) {
        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        return validate.isValid();
    }

    /** The quotas of goods for a recipient (game_server_id, char_key, char_name). */
    public static void getItemQuotas(List<String> goodsKeys, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getItemQuotas", NcDomain.NcPaymentV2_GetItemQuotas);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("goodsKeys=%s, recipientInfo=%s", goodsKeys, recipientInfo);
        // Only goodsKeys is checked, so recipientInfo may be null.
        validate.addValidator(new NotNullValidator("goodsKeys", goodsKeys));
        if (!validate.isValid()) {
            return;
        }
        GooglePaymentManager.get().getItemQuotas(goodsKeys, recipientInfo, wrapped, metaData);
    }

    /** How many refunded payments await re-payment, and the limit before purchases are restricted. */
    public static void getAbnormalRefundPolicyInfo(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAbnormalRefundPolicyInfo", NcDomain.NcPaymentV2_GetAbnormalRefundPolicyInfo);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (new Validate(wrapped, metaData).isValid()) {
            GooglePaymentManager.get().getAbnormalRefundPolicyInfo(wrapped, metaData);
        }
    }

    /** A page of the goods bought and kept in the warehouse. */
    public static void getMyWareHouseItems(JSONObject parameters, int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMyWareHouseItems", NcDomain.NcPaymentV2_GetMyWarehouseItems);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("parameters=%s, pageIndex=%d, pageSize=%d", parameters, pageIndex, pageSize);
        // The || means checkCommonError runs only after validation passes. It gets the API domain
        // and the wrapped callback, and a true result ends the call.
        if (!validate.isValid() || GooglePaymentManager.get().checkCommonError(metaData.getApiDomain(), wrapped)) {
            return;
        }
        // The warehouse is served by CommonPaymentApiManager, not GooglePaymentManager.
        // parameters, pageIndex and pageSize are passed on unchecked.
        CommonPaymentApiManager.get().getMyWarehouseItems(parameters, pageIndex, pageSize, wrapped, metaData);
    }

    /** The purchase limit registered for a recipient (game_server_id, char_key). */
    public static void getMyLimit(Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMyLimit", NcDomain.NcPaymentV2_GetMyLimit);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("recipientInfo=%s", recipientInfo);
        // recipientInfo is logged but not checked, so null reaches the manager.
        if (validate.isValid()) {
            GooglePaymentManager.get().getMyLimit(recipientInfo, wrapped, metaData);
        }
    }

    /** Registers one of the limits for a recipient. */
    public static void registerMyLimit(String limitId, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "registerMyLimit", NcDomain.NcPaymentV2_RegisterMyLimit);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("limitId=%s, recipientInfo=%s", limitId, recipientInfo);
        // limitId must not be empty; recipientInfo is not checked.
        validate.addValidator(new NotEmptyValidator("limitId", limitId));
        if (validate.isValid()) {
            GooglePaymentManager.get().registerMyLimit(limitId, recipientInfo, wrapped, metaData);
        }
    }

    /** The purchase limits one can register. */
    public static void getLimits(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getLimits", NcDomain.NcPaymentV2_GetLimits);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (new Validate(wrapped, metaData).isValid()) {
            GooglePaymentManager.get().getLimits(wrapped, metaData);
        }
    }
}
