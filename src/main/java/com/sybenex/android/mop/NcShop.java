/*
 * Shop entry points that reuse the payment managers behind NcPaymentV2 but tag each call with an
 * NcShop domain. Each method tags MetaData through apiInfo, wraps the callback with ApiLogHelper,
 * and checks its arguments. It then calls GooglePaymentManager, or for game-currency goods and the
 * warehouse calls CommonPaymentApiManager after checkCommonError. Compared with NcPaymentV2, the
 * refund notice takes a display type, game-currency goods are added, and some methods set no log
 * line.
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
 * The shop: quotas of payment goods and of goods bought with game currency, the goods shown for
 * a display, the warehouse, purchase limits and the notices of refunded payments.
 * </pre>
 */
public class NcShop {
    /**
     * Passed as the class name by apiInfo.
     */
    private static final String TAG = "NcShop";

    /**
     * Shared by every method here, so the tagging step is the same and only the API name and
     * domain differ.
     */
    private static MetaData apiInfo(MetaData metaData, String apiName, NcDomain domain) {
        return MetaData.get(metaData).setApiInfo(TAG, apiName, domain);
    }

    /** The notice of refunded payments: {"status": the button pressed}. */
    public static void showAbnormalRefundAlert(Activity activity, NcCallback callback, MetaData metaData) {
        // Uses display type 1, the same type that NcPaymentV2.showAbnormalRefundAlert always uses.
        showAbnormalRefundAlert(activity, 1, callback, metaData);
    }

    /** The notice of refunded payments in a display type (1 before a purchase, 2 at the start). */
    public static void showAbnormalRefundAlert(Activity activity, int displayType, NcCallback callback, MetaData metaData) {
        metaData = apiInfo(metaData, "showAbnormalRefundAlert", NcDomain.NcShop_ShowAbnormalRefundAlert);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        // Only a non-null activity is checked; displayType goes to the manager unchecked.
        if (NcPaymentV2.isValidActivity(activity, wrapped, metaData)) {
            GooglePaymentManager.get().showAbnormalRefundAlert(activity, displayType, wrapped, metaData);
        }
    }

    public static void showAbnormalRefundRestriction(Activity activity, NcCallback callback, MetaData metaData) {
        // Same screen as NcPaymentV2's restriction notice, logged under NcShop's domain.
        metaData = apiInfo(metaData, "showAbnormalRefundRestriction", NcDomain.NcShop_ShowAbnormalRefundRestriction);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (NcPaymentV2.isValidActivity(activity, wrapped, metaData)) {
            GooglePaymentManager.get().showAbnormalRefundRestriction(activity, wrapped, metaData);
        }
    }

    /** The quotas of payment goods for a recipient (game_server_id, char_key, char_name). */
    public static void getPaymentGoodsQuotas(List<String> goodsKeys, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        metaData = apiInfo(metaData, "getPaymentGoodsQuotas", NcDomain.NcShop_GetPaymentGoodsQuotas);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("goodsKeys=%s, recipientInfo=%s", goodsKeys, recipientInfo);
        validate.addValidator(new NotNullValidator("goodsKeys", goodsKeys));
        if (validate.isValid()) {
            // The same manager call as NcPaymentV2.getItemQuotas; only the domain differs.
            GooglePaymentManager.get().getItemQuotas(goodsKeys, recipientInfo, wrapped, metaData);
        }
    }

    /** The quotas of goods bought with a game currency group, for a recipient. */
    public static void getGameGoodsQuotas(List<String> goodsIds, String currencyGroupId, Map<String, Object> recipientInfo,
                                          NcCallback callback, MetaData metaData) {
        metaData = apiInfo(metaData, "getGameGoodsQuotas", NcDomain.NcShop_GetGameGoodsQuotas);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("goodsIds=%s, currencyGroupId=%s, recipientInfo=%s", goodsIds, currencyGroupId, recipientInfo);
        validate.addValidator(new NotNullValidator("goodsIds", goodsIds));
        // Both validators are added before isValid, so goodsIds and currencyGroupId are checked
        // together; recipientInfo is not checked.
        validate.addValidator(new NotEmptyValidator("currencyGroupId", currencyGroupId));
        // The && makes checkCommonError run only after validation passes, and a true result stops
        // the call before CommonPaymentApiManager.
        if (validate.isValid() && !GooglePaymentManager.get().checkCommonError(metaData.getApiDomain(), wrapped)) {
            CommonPaymentApiManager.get().getGameGoodsQuotas(goodsIds, currencyGroupId, recipientInfo, wrapped, metaData);
        }
    }

    /** The goods of a display in a game currency group, for a recipient. */
    public static void getGameGoodsListForDisplay(String displayKey, String currencyGroupId, Map<String, Object> recipientInfo,
                                                  NcCallback callback, MetaData metaData) {
        metaData = apiInfo(metaData, "getGameGoodsListForDisplay", NcDomain.NcShop_GetGameGoodsListForDisplay);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("displayKey=%s, currencyGroupId=%s, recipientInfo=%s", displayKey, currencyGroupId, recipientInfo);
        // Both keys must be non-empty before the common-error check and the manager are reached.
        validate.addValidator(new NotEmptyValidator("displayKey", displayKey));
        validate.addValidator(new NotEmptyValidator("currencyGroupId", currencyGroupId));
        if (validate.isValid() && !GooglePaymentManager.get().checkCommonError(metaData.getApiDomain(), wrapped)) {
            CommonPaymentApiManager.get().getGameGoodsListForDisplay(displayKey, currencyGroupId, recipientInfo, wrapped, metaData);
        }
    }

    public static void getAbnormalRefundPolicyInfo(NcCallback callback, MetaData metaData) {
        metaData = apiInfo(metaData, "getAbnormalRefundPolicyInfo", NcDomain.NcShop_GetAbnormalRefundPolicyInfo);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        // No validator is added, but the call still depends on isValid.
        if (new Validate(wrapped, metaData).isValid()) {
            GooglePaymentManager.get().getAbnormalRefundPolicyInfo(wrapped, metaData);
        }
    }

    /** A page of the goods bought and kept in the warehouse. */
    public static void getMyWareHouseItems(JSONObject parameters, int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        metaData = apiInfo(metaData, "getMyWareHouseItems", NcDomain.NcShop_GetMyWarehouseItems);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        // No setLog here, unlike NcPaymentV2's version. parameters, pageIndex and pageSize are
        // passed on unchecked.
        if (new Validate(wrapped, metaData).isValid() && !GooglePaymentManager.get().checkCommonError(metaData.getApiDomain(), wrapped)) {
            CommonPaymentApiManager.get().getMyWarehouseItems(parameters, pageIndex, pageSize, wrapped, metaData);
        }
    }

    public static void getMyLimit(Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        metaData = apiInfo(metaData, "getMyLimit", NcDomain.NcShop_GetMyLimit);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        // No argument is checked or logged; recipientInfo goes to the manager as given.
        if (new Validate(wrapped, metaData).isValid()) {
            GooglePaymentManager.get().getMyLimit(recipientInfo, wrapped, metaData);
        }
    }

    public static void registerMyLimit(String limitId, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        metaData = apiInfo(metaData, "registerMyLimit", NcDomain.NcShop_RegisterMyLimit);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("limitId=%s, recipientInfo=%s", limitId, recipientInfo);
        // Only limitId is checked; an empty or null value stops the call.
        validate.addValidator(new NotEmptyValidator("limitId", limitId));
        if (validate.isValid()) {
            GooglePaymentManager.get().registerMyLimit(limitId, recipientInfo, wrapped, metaData);
        }
    }

    public static void getLimits(NcCallback callback, MetaData metaData) {
        metaData = apiInfo(metaData, "getLimits", NcDomain.NcShop_GetLimits);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        // Like getAbnormalRefundPolicyInfo, this only depends on isValid with no validators added.
        if (new Validate(wrapped, metaData).isValid()) {
            GooglePaymentManager.get().getLimits(wrapped, metaData);
        }
    }
}
