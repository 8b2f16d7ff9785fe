/*
 * Builds and shows an agreement dialog from layout, string and drawable resources looked up by
 * name, with a prefix chosen by targetDisplay. An out-of-range targetDisplay is answered at once
 * without a dialog. Three checkbox rows feed the result: the first gates the start button, and the
 * other two show a dated toast when ticked. Start reports the boxes as they stand, agree-and-start
 * ticks all of them first, and closing or back cancels. A one-element flag shared by these
 * handlers lets the callback be answered at most once.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The agreement dialog: the terms (required), advertising notifications and night notifications.
 * UI types 1, 2 and 3 differ in their texts. A row whose key ("agreement_0" to "agreement_2") has
 * a URL in the url map opens it in the SDK's web screen. The callback gets
 * {"agreement_0":true,"agreement_1":…,"agreement_2":…}, or USER_CANCELED when the dialog is closed.
 */
class AgreementManager {
    /**
     * Row count, used for the ids txt_agreement_i and chk_agreement_i and for the result keys.
     */
    private static final int ITEM_COUNT = 3;
    private static AgreementManager mInstance;

    /**
     * Lazily created and synchronized, so concurrent first calls share one instance. The instance
     * has no fields; each showAgreement call keeps its own state in locals.
     */
    static synchronized AgreementManager get() {
        if (mInstance == null) {
            mInstance = new AgreementManager();
        }
        return mInstance;
    }

    void showAgreement(final Activity activity, int targetDisplay, final Map<String, String> urlMap, final NcCallback callback, final MetaData metaData) {
        // For example, 0 or 4 is answered with INVALID_PARAMETER, and no dialog is shown.
        if (targetDisplay < 1 || targetDisplay > 3) {
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER, "targetDisplay must be 1, 2 or 3."));
            return;
        }
        // Every text in the dialog is read under this prefix; for example, targetDisplay 2 reads
        // ncmop_agreement_ui_type_2_title.
        final String prefix = "ncmop_agreement_ui_type_" + targetDisplay + "_";
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceUtils.getLayoutResId(activity, "ncmop_view_agreement"));

        // An array, so the anonymous listeners can share and flip one flag.
        final boolean[] answered = {false};
        final CheckBox[] checkBoxes = new CheckBox[ITEM_COUNT];
        final Button start = (Button) find(dialog, "btn_start");
        final Button agreeAndStart = (Button) find(dialog, "btn_agreement_and_start");

        ((TextView) find(dialog, "txt_title")).setText(ResourceUtils.getString(activity, prefix + "title"));
        start.setText(ResourceUtils.getString(activity, prefix + "btn_start"));
        agreeAndStart.setText(ResourceUtils.getString(activity, prefix + "btn_all_check_and_start"));

        for (int i = 0; i < ITEM_COUNT; i++) {
            final int item = i;
            TextView text = (TextView) find(dialog, "txt_agreement_" + i);
            String label = ResourceUtils.getString(activity, prefix + "item_" + i);
            // Only the first row gets a second line, from the item_0_sub string.
            text.setText(i == 0 ? label + "\n" + ResourceUtils.getString(activity, prefix + "item_0_sub") : label);
            // A null map or a missing or empty URL leaves the row without a link icon or click
            // listener. Otherwise a link icon goes at the row's end, and a tap opens the URL.
            final String url = urlMap == null ? null : urlMap.get("agreement_" + i);
            if (url != null && !url.isEmpty()) {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceUtils.getDrawableResId(activity, "ncmop_img_agreement_link"), 0);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NcMobileSdk.openWebView(activity, url, false, null);
                    }
                });
            }
            checkBoxes[i] = (CheckBox) find(dialog, "chk_agreement_" + i);
            checkBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // Unticking item 0 disables start again. Items 1 and 2 show a toast only when
                    // ticked, with the current date formatted by the date-format resource in the
                    // default locale.
                    if (item == 0) {
                        setStartEnabled(activity, start, isChecked);
                    } else if (isChecked) {
                        String date = new SimpleDateFormat(ResourceUtils.getString(activity, "ncmop_agreement_ui_type_date_format"), Locale.getDefault()).format(new Date());
                        String toast = item == 1 ? "ncmop_agreement_ui_type_1_toast_push_ad" : "ncmop_agreement_ui_type_1_toast_push_night";
                        Toast.makeText(activity, ResourceUtils.getString(activity, toast, date), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // Start is disabled at first because nothing is ticked.
        setStartEnabled(activity, start, false);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads each box as it stands, so agreement_0 is true whenever start could be
                // pressed.
                answer(answered, callback, agreed(checkBoxes));
                dialog.dismiss();
            }
        });
        agreeAndStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked on an unticked box fires its listener, so this enables start and
                // shows the toasts of the rows that were unticked.
                for (CheckBox checkBox : checkBoxes) {
                    checkBox.setChecked(true);
                }
                answer(answered, callback, agreed(checkBoxes));
                dialog.dismiss();
            }
        });
        find(dialog, "btn_agreement_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() runs the cancel listener, which answers USER_CANCELED; a back press
                // cancels the same way.
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                answer(answered, callback, NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED));
            }
        });
        dialog.show();
    }

    /**
     * Resolves an id by its resource entry name, then finds the view in the dialog's content.
     */
    private static View find(Dialog dialog, String idName) {
        return dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), idName));
    }

    private static void setStartEnabled(Activity activity, Button start, boolean enabled) {
        start.setEnabled(enabled);
        // The enabled state and the background drawable change together, so the button's look
        // follows whether it can be pressed.
        start.setBackgroundResource(ResourceUtils.getDrawableResId(activity, enabled ? "ncmop_btn_agreement_enable" : "ncmop_btn_agreement_disable"));
    }

    private static NcResult agreed(CheckBox[] checkBoxes) {
        NcJSONObject data = new NcJSONObject();
        for (int i = 0; i < checkBoxes.length; i++) {
            // Keys agreement_0 to agreement_2, in box order, each holding that box's checked
            // state.
            data.put("agreement_" + i, checkBoxes[i].isChecked());
        }
        return NcResultBuilder.buildSuccess(data);
    }

    /**
     * The first answer wins, and later ones, such as a second tap before the dialog closes, are
     * dropped. dismiss() does not run the cancel listener, so a start button never also yields
     * USER_CANCELED.
     */
    private static void answer(boolean[] answered, NcCallback callback, NcResult result) {
        if (!answered[0]) {
            answered[0] = true;
            callback.onCompleted(result);
        }
    }
}
