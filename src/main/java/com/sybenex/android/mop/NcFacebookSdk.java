package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.Validate;

/**
 * The Facebook module of the SDK: once initialized, NcAuth and the login screen can use Facebook.
 */
public class NcFacebookSdk {
    private static final String TAG = "NcFacebookSdk";

    public static void initialize() {
        initialize(null);
    }

    public static void initialize(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcFacebookSdk_Initialize);
        Validate validate = new Validate(metaData);
        if (!validate.isValid()) {
            return;
        }
        FacebookAuthManager.get().registerModule();
        ApiLogManager.get().end(metaData);
    }
}
