/*
 * Supplies the refund list's rows from an in-memory list of items, kept in the order they were
 * added. Each row is inflated from a layout looked up by name and filled with the item's goods
 * name, price and refund date. Its re-pay button is enabled from the item's flag. Pressing the
 * button calls the listener with the row position, the payment id and the goods key.
 */
package com.sybenex.android.mop.internal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the refund screen: goods, price, refund date and a re-pay button, enabled while the
 * payment can be re-paid.
 */
public class RefundListViewAdapter extends BaseAdapter {
    public interface ListButtonClickListener {
        void onListButtonClick(int position, String paymentId, String pgGoodsKey);
    }

    private final ListButtonClickListener mListener;
    private final List<RefundListViewItem> mItems = new ArrayList<>();

    public RefundListViewAdapter(ListButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * Adding does not signal a data-set change by itself, so an item added after the list is shown
     * appears only once that change is signalled.
     */
    public void addItem(RefundListViewItem item) {
        mItems.add(item);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The layout id is resolved from its name at runtime; attachToRoot is false because
            // the list view attaches the returned row itself.
            row = LayoutInflater.from(parent.getContext()).inflate(ResourceUtils.getLayoutResId(parent.getContext(), "ncmop_view_refund_list_item"), parent, false);
        }
        final RefundListViewItem item = mItems.get(position);
        text(row, "txt_refund_goods_name", item.getGoodsName());
        text(row, "txt_refund_price", item.getPrice());
        text(row, "txt_refund_date", item.getRefundDate());
        Button repay = row.findViewById(ResourceUtils.getIdResId(row.getContext(), "btn_refund_repay"));
        // Reused rows keep the enabled state and listener of their previous item, so both are set
        // again on every bind.
        repay.setEnabled(item.isRepaymentAble());
        // The listener captures this bind's final position and item, so a recycled row reports the
        // item it shows now, not the one it was created for.
        repay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListButtonClick(position, item.getPaymentId(), item.getPgGoodsKey());
            }
        });
        return row;
    }

    private static void text(View row, String idName, String text) {
        ((TextView) row.findViewById(ResourceUtils.getIdResId(row.getContext(), idName))).setText(text);
    }
}
