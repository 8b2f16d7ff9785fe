/*
 * Wraps Google Play's in-app billing helper for the payment code. Each operation builds a fresh
 * IabHelper, waits for its setup and then runs one query or consume. withHelper holds the shared
 * setup path: a failed setup answers the stored callback with IAB_SETUP and also tells the
 * operation, and a busy helper is handed to the operation's onBusy. Results reach either the
 * NcCallback given at creation, as NcResults built for the stored API domain, or raw IabHelper
 * listeners passed in by the caller.
 */
package com.sybenex.android.mop;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;

import java.util.Collections;
import java.util.List;

/**
 * One Google Play billing operation: each instance sets a billing helper up and runs its query or
 * consume. A failed setup is reported to the callback given to create.
 */
class GoogleIabQueryInventoryManager {
    private static final String TAG = "GoogleIabQueryInventoryManager";

    /**
     * The API domain stamped on each error this instance builds. create() gives domain 0 and no
     * callback, and withHelper's setup-failure answer skips a null callback.
     */
    private final int mApiDomain;
    private final NcCallback mCallback;

    private GoogleIabQueryInventoryManager(int apiDomain, NcCallback callback) {
        mApiDomain = apiDomain;
        mCallback = callback;
    }

    static GoogleIabQueryInventoryManager create() {
        return new GoogleIabQueryInventoryManager(0, null);
    }

    static GoogleIabQueryInventoryManager create(NcCallback callback) {
        // Defaults the error domain to the item-list API.
        return new GoogleIabQueryInventoryManager(NcDomain.NcPaymentV2_GetItems.getCode(), callback);
    }

    static GoogleIabQueryInventoryManager create(int apiDomain, NcCallback callback) {
        return new GoogleIabQueryInventoryManager(apiDomain, callback);
    }

    /** Sets a helper up and runs the operation with it; a failed setup answers the callback. */
    private void withHelper(final Operation operation) {
        // A new helper for each operation, built on the application context rather than on an
        // activity.
        final IabHelper helper = new IabHelper(NcMobileSdk.getApplicationContext(), null);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    LogUtils.e(TAG, "Billing setup failed : %s", result);
                    // Setup failure is reported on two paths: the stored callback, when present,
                    // gets IAB_SETUP, and the operation's onSetupFailed runs as well, which only
                    // consumeItemForUnfinishedOrders overrides.
                    if (mCallback != null) {
                        mCallback.onCompleted(NcResultBuilder.buildError(mApiDomain, NcError.Error.IAB_SETUP, result.toString()));
                    }
                    operation.onSetupFailed(result);
                } else {
                    try {
                        operation.run(helper);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        operation.onBusy();
                    }
                }
            }
        });
    }

    /**
     * One billing action run by withHelper. Both hooks default to doing nothing, so subclasses
     * override them only where their caller needs a failure answer.
     */
    private abstract static class Operation {
        abstract void run(IabHelper helper) throws IabHelper.IabAsyncInProgressException;

        void onSetupFailed(IabResult result) {
        }

        void onBusy() {
        }
    }

    /** The details of the goods keys: {"items":[{goods_key, title, description, price, price_amount_micros, currency_code}]}. */
    void getItemsWithNcCallback(final List<String> goodsKeys, MetaData metaData) {
        withHelper(new Operation() {
            @Override
            void run(IabHelper helper) throws IabHelper.IabAsyncInProgressException {
                // true requests SKU details as well as purchases, for the given goods keys.
                helper.queryInventoryAsync(true, goodsKeys, null, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isFailure()) {
                            mCallback.onCompleted(NcResultBuilder.buildError(mApiDomain, NcError.Error.IAB_QUERY_INVENTORY_FAIL, result.toString()));
                            return;
                        }
                        JSONArray items = new JSONArray();
                        // Items follow the order of goodsKeys, and a key the store has no details
                        // for is left out, so an empty or wholly unknown list answers
                        // {"items":[]}.
                        for (String goodsKey : goodsKeys) {
                            SkuDetails details = inventory.getSkuDetails(goodsKey);
                            if (details != null) {
                                // price_amount_micros is in millionths of the currency: 1990000
                                // means 1.99 in currency_code.
                                items.put(new NcJSONObject().put("goods_key", details.getSku()).put("title", details.getTitle())
                                        .put("description", details.getDescription()).put("price", details.getPrice())
                                        .put("price_amount_micros", details.getPriceAmountMicros())
                                        .put("currency_code", details.getPriceCurrencyCode()));
                            }
                        }
                        // This answer and the failure answer call mCallback without a null check,
                        // so this operation needs a callback from create.
                        mCallback.onCompleted(NcResultBuilder.buildSuccess(new NcJSONObject().put("items", items)));
                    }
                });
            }

            @Override
            void onBusy() {
                mCallback.onCompleted(NcResultBuilder.buildError(mApiDomain, NcError.Error.UNKNOWN, "IabAsyncInProgressException"));
            }
        });
    }

    /** The inventory with the goods key's details; a busy helper answers (null, null). */
    void getItem(String goodsKey, IabHelper.QueryInventoryFinishedListener listener, MetaData metaData) {
        // Wraps the single key in a one-element list for query.
        query(Collections.singletonList(goodsKey), listener);
    }

    /** The owned purchases with their details. */
    void getUnfinishedOrders(IabHelper.QueryInventoryFinishedListener listener, MetaData metaData) {
        // A null key list adds no extra SKUs to the owned purchases the query returns.
        query(null, listener);
    }

    private void query(final List<String> goodsKeys, final IabHelper.QueryInventoryFinishedListener listener) {
        withHelper(new Operation() {
            @Override
            void run(IabHelper helper) throws IabHelper.IabAsyncInProgressException {
                helper.queryInventoryAsync(true, goodsKeys, null, listener);
            }

            @Override
            void onBusy() {
                // Setup failures are not passed to the listener here; only a busy helper answers
                // it, with (null, null).
                listener.onQueryInventoryFinished(null, null);
            }
        });
    }

    /** Consumes the owned purchase of an order whose goods were given; answers its order_datum. */
    void consumeItem(final OrderDatum orderDatum, MetaData metaData) {
        consumeOwned(orderDatum.getGoodsKey(), new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                // The null purchase is tested first, so a failed inventory query, which
                // consumeOwned turns into a null purchase, is reported as INVALID_ITEM_INFO rather
                // than as a consume failure.
                if (purchase == null) {
                    PaymentUtils.sendOrderDatumWithNcCallback(mCallback, orderDatum, mApiDomain, NcError.Error.INVALID_ITEM_INFO, "Purchase is null.");
                } else if (result.isFailure()) {
                    PaymentUtils.sendOrderDatumWithNcCallback(mCallback, orderDatum, mApiDomain, NcError.Error.IAB_CONSUMING_ITEM, result.toString());
                } else {
                    // A successful consume answers the order datum with no error.
                    PaymentUtils.sendOrderDatumWithNcCallback(mCallback, orderDatum);
                }
            }
        });
    }

    /** Consumes a purchase; the listener always hears the outcome. */
    void consumeItemForUnfinishedOrders(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener, MetaData metaData) {
        withHelper(new Operation() {
            @Override
            void run(IabHelper helper) throws IabHelper.IabAsyncInProgressException {
                helper.consumeAsync(purchase, listener);
            }

            @Override
            void onSetupFailed(IabResult result) {
                // Unlike the other operations, the listener hears a setup failure with the setup's
                // own result; the stored callback, if any, hears it too.
                listener.onConsumeFinished(purchase, result);
            }

            @Override
            void onBusy() {
                // A busy helper is turned into an error result, so the listener is still answered.
                listener.onConsumeFinished(purchase, new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ERROR, "IabAsyncInProgressException"));
            }
        });
    }

    /** Consumes the purchase of an order that the server refused, and logs it. */
    void consumeItemForPurchaseError(final OrderDatum orderDatum, final int npErrorCode, final MetaData metaData) {
        consumeOwned(orderDatum.getGoodsKey(), new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                // The log is sent for every outcome that reaches this listener, carrying the
                // store's result and the server's error code.
                PaymentUtils.sendPaymentLog("purchase_error_finish", orderDatum.getPaymentId(), orderDatum.getGoodsKey(), result, npErrorCode, metaData);
            }
        });
    }

    /** Finds the owned purchase of a goods key and consumes it; a null purchase when none is owned. */
    private void consumeOwned(final String goodsKey, final IabHelper.OnConsumeFinishedListener listener) {
        withHelper(new Operation() {
            @Override
            void run(final IabHelper helper) throws IabHelper.IabAsyncInProgressException {
                // false skips SKU details: only the owned purchase is needed for a consume.
                helper.queryInventoryAsync(false, null, null, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        // A failed query and an unowned key both give a null purchase, and the
                        // listener receives the query's result with it.
                        Purchase purchase = result.isFailure() ? null : inventory.getPurchase(goodsKey);
                        if (purchase == null) {
                            listener.onConsumeFinished(null, result);
                            return;
                        }
                        try {
                            // Consumed on the same helper whose query just finished; if it is
                            // still busy, the exception becomes an error result for the listener.
                            helper.consumeAsync(purchase, listener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            listener.onConsumeFinished(purchase, new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ERROR, e.getMessage()));
                        }
                    }
                });
            }
        });
    }
}
