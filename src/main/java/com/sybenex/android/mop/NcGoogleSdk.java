package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.Validate;

/**
 * The Google module of the SDK: once initialized, NcAuth and the login screen can use Google.
 */
public class NcGoogleSdk {
    private static final String TAG = "NcGoogleSdk";

    public static void initialize() {
        initialize(null);
    }

    public static void initialize(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcGoogleSdk_Initialize);
        Validate validate = new Validate(metaData);
        if (!validate.isValid()) {
            return;
        }
        GoogleAuthManager.get().registerModule();
        ApiLogManager.get().end(metaData);
    }
}
