/*
 * Holds one refunded payment for a refund row: its payment id and goods key, the display strings
 * for goods, price and refund date, and whether it can be re-paid. Only the re-pay flag can change
 * after construction, through setRepaymentAble. The adapter reads that flag on each bind to enable
 * or disable the row's button.
 */
package com.sybenex.android.mop.internal;

/**
 * One refunded payment of the refund screen's list.
 */
public class RefundListViewItem {
    private final String mPaymentId;
    private final String mPgGoodsKey;
    private final String mGoodsName;
    private final String mPrice;
    private final String mRefundDate;
    private boolean mRepaymentAble;

    public RefundListViewItem(String paymentId, String pgGoodsKey, String goodsName, String price, String refundDate, boolean repaymentAble) {
        mPaymentId = paymentId;
        mPgGoodsKey = pgGoodsKey;
        mGoodsName = goodsName;
        mPrice = price;
        mRefundDate = refundDate;
        mRepaymentAble = repaymentAble;
    }

    public String getPaymentId() {
        return mPaymentId;
    }

    public String getPgGoodsKey() {
        return mPgGoodsKey;
    }

    public String getGoodsName() {
        return mGoodsName;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getRefundDate() {
        return mRefundDate;
    }

    public boolean isRepaymentAble() {
        return mRepaymentAble;
    }

    public void setRepaymentAble(boolean repaymentAble) {
        mRepaymentAble = repaymentAble;
    }
}
