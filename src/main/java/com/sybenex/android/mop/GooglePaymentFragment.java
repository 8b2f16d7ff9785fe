/*
 * Drives one Google Play purchase from a fragment. onCreate sets up the billing helper,
 * launchPurchaseFlow starts the store's flow, onActivityResult hands the store's result back to
 * the helper, and complete sends the proof to the server. Each result goes through answer, which
 * closes the screen and calls the callback registered under CallbackHelper's Payment id. onDestroy
 * covers a close that comes before complete has begun.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Headless screen of a new order's purchase: it runs Google Play's purchase flow with the order's
 * developer payload, has the server complete the order with the store's proof and answers the
 * Payment callback with the paid order (status 2), or the error. Closing it before the store's
 * payment answers a user cancel.
 */
public class GooglePaymentFragment extends BaseNcFragment {
    /**
     * Request code of the store's purchase screen; handleActivityResult matches returned results
     * against it.
     */
    private static final int REQUEST_PURCHASE = 10001;

    private IabHelper mHelper;
    private OrderDatum mOrderDatum;
    private MetaData mMetaData;

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must carry the order datum and the MetaData, which every error answer
        // reads for its API domain.
        mOrderDatum = args.getParcelable("extra_order_datum");
        mMetaData = (MetaData) args.getSerializable("meta_data");
        mHelper = new IabHelper(getActivity(), null);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    answer(NcResultBuilder.buildError(mMetaData.getApiDomain(), NcError.Error.IAB_SETUP, result.toString()));
                } else {
                    // Only a successful setup starts the purchase flow; a failed one closes the
                    // screen with IAB_SETUP.
                    launchPurchaseFlow();
                }
            }
        });
    }

    private void launchPurchaseFlow() {
        try {
            // The order's developer payload, built by PaymentUtils, goes to the store with the
            // purchase.
            mHelper.launchPurchaseFlow(getActivity(), mOrderDatum.getGoodsKey(), REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (result.isFailure()) {
                        answer(NcResultBuilder.buildError(mMetaData.getApiDomain(), purchaseError(result.getResponse()), result.toString()));
                    } else {
                        complete(purchase);
                    }
                }
            }, PaymentUtils.buildDeveloperPayload(mOrderDatum));
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The helper is already running another async call; this answers UNKNOWN and closes
            // the screen.
            answer(NcResultBuilder.buildError(mMetaData.getApiDomain(), NcError.Error.UNKNOWN, "IabAsyncInProgressException"));
        }
    }

    private static NcError.Error purchaseError(int response) {
        // Both the helper's own cancel code and the store's user-cancel response become
        // USER_CANCELED. An already-owned item gets its own error, and any other response becomes
        // IAB_PURCHASE_FAIL.
        if (response == IabHelper.IABHELPER_USER_CANCELLED || response == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            return NcError.Error.USER_CANCELED;
        }
        return response == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ? NcError.Error.IAB_ITEM_ALREADY_OWNED : NcError.Error.IAB_PURCHASE_FAIL;
    }

    /** The server completes the order with the purchase's signature and data. */
    private void complete(final Purchase purchase) {
        // The store has taken the payment: the server's completion is the answer, and closing the
        // screen meanwhile is no cancel.
        isFinished = true;
        GooglePaymentManager.get().requestCompletePayment(mOrderDatum, purchase.getSignature(), purchase.getOriginalJson(), new PurchaseCallback() {
            @Override
            public void onComplete(HttpResponse response) {
                NcJSONObject data = new NcJSONObject();
                // On a server error the order datum is still included, unpaid, with the error
                // built from the response.
                if (response.hasError()) {
                    data.put("order_datum", mOrderDatum.toJsonObject());
                    answer(NcResultBuilder.build(data, NcJSONObject.buildNpError(mMetaData.getApiDomain(), response)));
                    return;
                }
                // The order is marked paid and the store's order id becomes its payment key before
                // the order is logged and answered.
                mOrderDatum.setStatus(2);
                mOrderDatum.setPaymentKey(purchase.getOrderId());
                PaymentUtils.sendCompletedPaymentLog(mOrderDatum, mMetaData);
                data.put("order_datum", mOrderDatum.toJsonObject());
                answer(NcResultBuilder.buildSuccess(data));
            }
        }, mMetaData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the helper never sees the purchase screen's result, and the
        // purchase listener never runs.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private void answer(NcResult result) {
        // The screen is closed before the callback runs.
        finish();
        NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Payment);
        if (callback != null) {
            callback.onCompleted(result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // complete sets isFinished before its server request, so a close after the store's payment
        // is not answered as a cancel; any other close answers USER_CANCELED once, since the flag
        // is set here.
        if (!isFinished) {
            isFinished = true;
            NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Payment);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(mMetaData.getApiDomain(), NcError.Error.USER_CANCELED));
            }
        }
    }
}
