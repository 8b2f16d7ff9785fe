/*
 * Built with an optional callback and the metadata, filled through setLog and addValidator, then
 * checked once with isValid. A true result lets the API go on. The log entry starts before any
 * check, so calls that fail are logged too. Only one failure is reported: the initialization check
 * is made first, and the validators stop at the first one that fails.
 */
package com.sybenex.android.mop.internal.validate;

import com.sybenex.android.mop.ApiLogManager;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The entry check of a public API: it starts the API log entry, checks that the SDK is
 * initialized (unless told not to) and runs the validators in order. A failure answers the
 * callback with NOT_INITIALIZED or INVALID_PARAMETER, or is only logged when there is none.
 */
public class Validate {
    private static final String TAG = "Validate";

    private final NcCallback mCallback;
    private final MetaData mMetaData;
    private final boolean mCheckInitialized;
    private final List<Validator> mValidators = new ArrayList<>();
    private String mLog;

    public Validate(MetaData metaData) {
        this(null, metaData, true);
    }

    public Validate(MetaData metaData, boolean checkInitialized) {
        this(null, metaData, checkInitialized);
    }

    public Validate(NcCallback callback, MetaData metaData) {
        this(callback, metaData, true);
    }

    public Validate(NcCallback callback, MetaData metaData, boolean checkInitialized) {
        mCallback = callback;
        mMetaData = MetaData.get(metaData);
        mCheckInitialized = checkInitialized;
    }

    public Validate setLog(String format, Object... args) {
        // Without arguments the format is stored as it is, so a log text containing % is not
        // passed through String.format.
        mLog = args.length == 0 ? format : String.format(format, args);
        return this;
    }

    public Validate addValidator(Validator validator) {
        mValidators.add(validator);
        return this;
    }

    public boolean isValid() {
        ApiLogManager.get().start(mMetaData, mLog);

        NcError.Error error = null;
        String message = null;
        // When the SDK is not initialized, none of the validators run.
        if (mCheckInitialized && !NcMobileSdk.isInitialized()) {
            error = NcError.Error.NOT_INITIALIZED;
            message = "NcMobileSdk is not initialized.";
        } else {
            for (Validator validator : mValidators) {
                if (!validator.isValid()) {
                    error = NcError.Error.INVALID_PARAMETER;
                    message = validator.getMessage();
                    // Order decides what is reported: when two validators fail, the message comes
                    // from the one added first.
                    break;
                }
            }
        }
        if (error == null) {
            return true;
        }

        LogUtils.e(TAG, "%s : %s", mMetaData.getApiName(), message);
        // Without a callback the failure is only logged; the caller learns of it only from the
        // false return and has to stop there.
        if (mCallback != null) {
            mCallback.onCompleted(NcResultBuilder.buildError(mMetaData.getApiDomain(), error, message));
        }
        return false;
    }
}
