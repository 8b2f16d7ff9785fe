/*
 * Shows a refund list in a translucent, title-less dialog and lets the user restore each refunded
 * payment. show calls setData, which shows the spinner and hands a Handler to the subclass's
 * getRefundData. When that handler gets a message, addItem loads the first page of at most
 * ITEM_COUNT rows from mRefundKeyList and mRefundListViewItemMap, and onScroll loads more near the
 * list's end. A row button runs NcPaymentV2.restore. Every restored payment id is dropped from the
 * pending keys, and once none remain mStatus becomes RESULT_ALL_COMPLETED, the all button turns
 * enabled, and pressing it shows the success alert that closes everything.
 */
package com.sybenex.android.mop.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.NcPaymentV2;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.billing.google.R;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RefundDialog extends BaseNcDialog implements
		View.OnClickListener, AbsListView.OnScrollListener,
		RefundListViewAdapter.ListButtonClickListener {
	private static final String TAG = RefundDialog.class.getSimpleName();

	/**
	 * Page size: with 25 keys, three addItem calls load indexes 0–9, 10–19 and 20–24.
	 */
	private static final int ITEM_COUNT = 10;
	public static final String REFUND_DATE_PATTERN = "yyyy-MM-dd HH:mm";

	/**
	 * The negative codes make the error alert's confirm or cancel close this dialog. Only
	 * RESULT_ALL_COMPLETED lets the all button show the success alert.
	 */
	public static final int RESULT_ALL_COMPLETED = 0;
	public static final int RESULT_NOT_COMPLETED = 1;
	public static final int RESULT_INIT_ERROR = -1;
	public static final int RESULT_NO_DATA = -2;
	public static final int RESULT_EXIST_UNFINISHED_ORDER_DATA = -3;

	protected List<String> mRefundKeyList;
	protected List<String> mRefundKeyListForAdapter;
	protected Map<String, RefundListViewItem> mRefundListViewItemMap;

	protected ListView mRefundListView;
	private RefundListViewAdapter mAdapter;

	private ImageButton mCloseBtn;
	private Button mAllBtn;

	// Refund Footer
	private TextView mAskToCSCenterTextView;

	private int mItemIndex;
	/**
	 * Set only while addItem runs, so onScroll does not start a second page load in the middle of
	 * one.
	 */
	private boolean mListViewLock;

	protected int mStatus;

	/**
	 * When opened from an Activity, that Activity's window flags are copied onto this dialog, so
	 * window settings such as fullscreen carry over.
	 */
	protected RefundDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		if (mContext instanceof Activity) {
			int flags = ((Activity) mContext).getWindow().getAttributes().flags;
			getWindow().addFlags(flags);
		}
	}

	/**
	 * Called from setupUi, so every setup starts with no pages loaded and the status at
	 * RESULT_INIT_ERROR until something changes it.
	 */
	private void init() {
		mListViewLock = false;
		mItemIndex = 0;
		mStatus = RESULT_INIT_ERROR;

		mRefundKeyList = new ArrayList<String>();
		mRefundKeyListForAdapter = new ArrayList<String>();
		mAdapter = new RefundListViewAdapter(this);

		mProgressSpinner.setCancelable(false);
	}

	private void progressOn() {
		mProgressSpinner.show();
	}

	private void progressOff() {
		mProgressSpinner.dismiss();
	}

	private void setData() {
		progressOn();

		// Handler() binds to the looper of the thread that called show, so handleMessage, and with
		// it the first addItem, runs on that thread. The spinner stays up until a message arrives.
		getRefundData(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				addItem();
				progressOff();
			}
		});
	}

	protected abstract void getRefundData(Handler handler);

	@Override
	protected void setupUi() {
		init();

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		View v = LayoutInflater.from(NcMobileSdk.getApplicationContext())
				.inflate(ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), 
						"ncmop_view_refund"), null);
		View listHeader = LayoutInflater.from(NcMobileSdk.getApplicationContext())
				.inflate(ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), 
						"ncmop_view_refund_list_header"), null);
		View listFooter = LayoutInflater.from(NcMobileSdk.getApplicationContext())
				.inflate(ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), 
						"ncmop_view_refund_list_footer"), null);

		mCloseBtn = (ImageButton) v.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), 
				"btn_refund_close"));
		mAllBtn = (Button) listFooter.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), 
				"btn_refund_all"));

		mCloseBtn.setOnClickListener(this);
		mAllBtn.setOnClickListener(this);

		mAskToCSCenterTextView = (TextView) listFooter
				.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), 
						"txt_refund_footer_1"));

		setFooterText(
				mAskToCSCenterTextView,
				ResourceUtils
						.getString(
								NcMobileSdk.getApplicationContext(),
								"ncmop_refund_title_footer_1"));

		mRefundListView = (ListView) v.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), 
				"refund_list_view"));
		// The header is added as non-selectable. Both header and footer count in the ListView's
		// totalItemCount that onScroll uses.
		mRefundListView.addHeaderView(listHeader, null, false);
		mRefundListView.addFooterView(listFooter);
		mRefundListView.setAdapter(mAdapter);
		mRefundListView.setOnScrollListener(this);
		setContentView(v);
	}

	@Override
	public void show() {
		// Data loading starts only after the dialog is visible, so the spinner appears over it.
		super.show();

		setData();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		LogUtils.d(TAG, "dismiss");
	}

	@Override
	public void onClick(View v) {
		if (v == mCloseBtn) {
			dismiss();
		} else if (v == mAllBtn) {
			// Before all entries are restored this button does nothing.
			if (mStatus == RESULT_ALL_COMPLETED) {
				showRefundSuccessAlert();
			}
		}
	}

	@Override
	public void onListButtonClick(int position, String paymentId,
			String pgGoodsKey) {
		LogUtils.d(TAG, "List Button : paymentId=[%s], pgGoodsKey=[%s]",
				paymentId, pgGoodsKey);

		// The spinner is closed again by changeListItemByRefundSuccess or showRefundErrorAlert.
		progressOn();

		// Each restored parent_payment_id is marked as done. If the success list is empty, missing
		// or unparsable, the clicked item falls back to requestRePayment. A failed restore shows
		// the error alert.
		NcPaymentV2.restore(true, null, new NcCallback() {
			@Override
			public void onCompleted(NcResult result) {
				if (!result.hasError()) {
					NcJSONObject data = result.getData();

					try {
						JSONArray jsonArray = data.getJSONArray("success");
						// A JSON null returned here also falls back to requestRePayment.
						if (jsonArray == null || jsonArray.length() <= 0) {
							requestRePayment(paymentId, pgGoodsKey);
						} else {
							LogUtils.d(TAG, "success- " + jsonArray);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject obj = (JSONObject) jsonArray.get(i);

								String restorePaymentId = obj
										.getString("parent_payment_id");
								
								LogUtils.d(TAG, "payment_id- " + restorePaymentId);
								changeListItemByRefundSuccess(restorePaymentId);
							}
						}
					} catch (JSONException e) {
						LogUtils.e(TAG, e.getMessage());
						requestRePayment(paymentId, pgGoodsKey);
					}
				} else {
					showRefundErrorAlert(result);
				}
			}
		}, null);
	}

	protected abstract void requestRePayment(String paymentId, String pgGoodsKey);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True once the last row is in view: with 12 total rows (header, 10 items, footer) and 5
		// visible, first visible 7 meets 7 >= 12 - 5. Zero total rows means the list is not laid
		// out yet, so nothing is loaded.
		if (firstVisibleItem >= totalItemCount - visibleItemCount) {
			if (totalItemCount != 0) {
				if (!mListViewLock) {
					if (mItemIndex < mRefundKeyList.size()) {
						addItem();
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public int getStatus() {
		return mStatus;
	}

	private void setFooterText(TextView textView, String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}

		String link = null;

		// Only the first bracketed part becomes the link: "Ask [here] now" gives link "here" and
		// text "Ask here now", but all brackets are removed.
		Pattern p = Pattern.compile("\\[(.*?)\\]");
		Matcher m = p.matcher(text);

		if (m.find()) {
			link = m.group(1);
			text = text.replaceAll("\\[|\\]", "");
		}

		if (link == null) {
			textView.setText(text);
		} else {
			// Zero alpha makes the tap highlight invisible, so touching the link shows no colored
			// box.
			textView.setHighlightColor(Color.parseColor("#00ffffff"));
			// The span covers the first occurrence of the link text in the stripped string, here 4
			// to 8.
			int textStart = text.indexOf(link);
			int textEnd = textStart + link.length();
			SpannableString spannable = SpannableString.valueOf(text);
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(Color.parseColor("#cfa26b"));
					ds.setUnderlineText(true);
				}

				@Override
				public void onClick(View widget) {
					String url = NcEnvironment.get().getRefundContactUrl();
					if (!TextUtils.isEmpty(url)) {
						NcMobileSdk.openWebView((Activity) mContext, url,
								NcEnvironment.get()
										.isRefundContactUrlSsoEnabled(),
								new NcCallback() {
									@Override
									public void onCompleted(NcResult result) {
										if (result != null) {
											LogUtils.d(
													TAG,
													"openWebView Completed: "
															+ result.getData());
										}
									}
								}, null);
					}
				}
			};
			spannable.setSpan(clickableSpan, textStart, textEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(spannable);

			// ClickableSpan gets taps only under LinkMovementMethod, so it is installed unless
			// already present.
			MovementMethod movementMethod = textView.getMovementMethod();
			if ((movementMethod == null)
					|| !(movementMethod instanceof LinkMovementMethod)) {
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	/**
	 * Copies up to ITEM_COUNT keys from mItemIndex into the adapter and advances mItemIndex past
	 * each one read, empty ones included. Empty keys add no row, and they are also left out of
	 * mRefundKeyListForAdapter, so its positions match the adapter's.
	 */
	private void addItem() {
		mListViewLock = true;

		int addedItemCount = 0;
		while (mItemIndex < mRefundKeyList.size()
				&& addedItemCount < ITEM_COUNT) {
			String key = mRefundKeyList.get(mItemIndex);

			// Row data comes from mRefundListViewItemMap, which this class never assigns, so it
			// holds whatever the subclass has put there.
			if (!TextUtils.isEmpty(key)) {
				RefundListViewItem item = mRefundListViewItemMap.get(key);
				mAdapter.addItem(item);
				mRefundKeyListForAdapter.add(key);
			}

			++addedItemCount;
			++mItemIndex;
		}

		mAdapter.notifyDataSetChanged();
		mListViewLock = false;
	}

	protected void changeListItemByRefundSuccess(String parentPaymentId) {
		// Both the map's entry and the adapter's entry are marked, since getItem might not return
		// the same object.
		RefundListViewItem item = mRefundListViewItemMap.get(parentPaymentId);
		if (item != null) {
			item.setRepaymentAble(false);
		}

		// A row not paged in yet has no adapter index.
		int index = mRefundKeyListForAdapter.indexOf(parentPaymentId);
		// mRefundKeyListForAdapter never shrinks, so its indexes stay aligned with adapter
		// positions after restores.
		if (index >= 0) {
			item = (RefundListViewItem) mAdapter.getItem(index);
			item.setRepaymentAble(false);
		}

		mAdapter.notifyDataSetChanged();

		// mRefundKeyList now holds only entries still waiting for restore. Once it is empty, the
		// status becomes all completed and the all button gets its enabled background. A key
		// already paged in moves the paging index back with it, so no later key is skipped.
		int keyIndex = mRefundKeyList.indexOf(parentPaymentId);
		// Example: 15 keys with 10 paged in; removing the key at 4 sets mItemIndex to 9, which now
		// points at the old 11th key, the next one not yet shown.
		if (keyIndex >= 0 && keyIndex < mItemIndex) {
			--mItemIndex;
		}
		mRefundKeyList.remove(parentPaymentId);

		progressOff();

		// The status changes here and, in this class, nowhere else but init.
		if (mRefundKeyList.size() <= 0) {
			mStatus = RESULT_ALL_COMPLETED;
			mAllBtn.setBackgroundResource(ResourceUtils.getDrawableResId(
					NcMobileSdk.getApplicationContext(), "ncmop_btn_refund_all_enable"));
		}
	}

	private void showRefundSuccessAlert() {
		AlertDialog.Builder alert_rebilling_success = new AlertDialog.Builder(
				mContext);

		final AlertDialog alertDialog;
		final View alert_rebilling_success_view;

		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no inflater the alert is built without a view and so has no confirm button.
		if (li != null) {
			alert_rebilling_success_view = li.inflate(
					R.layout.ncmop_view_refund_rebilling_completed,
					(ViewGroup) findViewById(R.id.linearlayout_refund_rebilling_completed));
		} else {
			alert_rebilling_success_view = null;
		}

		alert_rebilling_success.setView(alert_rebilling_success_view);
		alertDialog = alert_rebilling_success.create();

		if (alert_rebilling_success_view != null) {
			TextView txt_confirm = (TextView) alert_rebilling_success_view
					.findViewById(R.id.btn_refund_rebilling_completed_confirm);

			txt_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Confirm closes both the alert and the refund dialog.
					alertDialog.dismiss();
					dismiss();
				}
			});
		}

		alertDialog.show();
	}

	protected void showRefundErrorAlert(NcResult result) {
		showRefundErrorAlert(NcError.Error.INVALID_JSON_DATA.getErrorCode(), result);
	}

	protected void showRefundErrorAlert(int defaultErrorCode, NcResult result) {
		int errorCode = defaultErrorCode;
		try {
			if (result != null) {
				// The server's error code replaces the default. If reading it throws, the default
				// stays.
				errorCode = result.getError().getInt("error");
			} else {
				// With no result and no data, the code is set to RESULT_INIT_ERROR so that the
				// no-data message is chosen below.
				if (mStatus == RESULT_NO_DATA) {
					errorCode = RESULT_INIT_ERROR;
				}
			}
		} catch (Exception e) {
			LogUtils.w(TAG, result.toJsonString());
		}

		String alertMessage;
		if (errorCode == RESULT_INIT_ERROR) {
			alertMessage = ResourceUtils.getString(
					NcMobileSdk.getApplicationContext(), "ncmop_refund_alert_no_data");
		} else {
			alertMessage = ResourceUtils.getString(
					NcMobileSdk.getApplicationContext(), "ncmop_refund_alert_error_message",
					errorCode);
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setMessage(alertMessage);
		alert.setPositiveButton(ResourceUtils.getString(
				NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// While rows are still pending (RESULT_NOT_COMPLETED) or all are done, closing the
				// alert leaves the refund list open so the user can go on.
				if (mStatus == RESULT_INIT_ERROR
						|| mStatus == RESULT_NO_DATA
						|| mStatus == RESULT_EXIST_UNFINISHED_ORDER_DATA) {
					dismiss();
				}
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mStatus == RESULT_INIT_ERROR
						|| mStatus == RESULT_NO_DATA
						|| mStatus == RESULT_EXIST_UNFINISHED_ORDER_DATA) {
					dismiss();
				}
			}
		}).show();

		progressOff();
	}
}
