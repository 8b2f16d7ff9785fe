package com.sybenex.android.mop;

import android.content.Context;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

/**
 * Base of the store's payment managers: the order steps each store implements and the check that
 * every payment call makes first.
 */
abstract class BasePaymentManager extends BaseManager {
    abstract void createOrder(String goodsKey, int goodsType, String parentPaymentId, Map<String, Object> extraParams,
                              NcCallback callback, MetaData metaData);

    abstract void purchase(Context context, OrderDatum orderDatum, NcCallback callback, MetaData metaData);

    abstract void finishOrder(OrderDatum orderDatum, NcCallback callback, MetaData metaData);

    abstract void getUnfinishedOrders(NcCallback callback, MetaData metaData);

    /**
     * A payment needs an initialized SDK, a login and the configuration's pg id. Answers whether one
     * is missing, having told the callback which.
     */
    boolean checkCommonError(int apiDomain, NcCallback callback) {
        NcError.Error error = null;
        if (!NcMobileSdk.isInitialized()) {
            error = NcError.Error.NOT_INITIALIZED;
        } else if (TextUtils.isEmpty(NcPreference.getSession())) {
            error = NcError.Error.NOT_LOGGED_IN;
        } else if (NcEnvironment.get().getPgId() == 0) {
            error = NcError.Error.INVALID_PG_ID;
        }
        if (error != null && callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(apiDomain, error));
        }
        return error != null;
    }
}
