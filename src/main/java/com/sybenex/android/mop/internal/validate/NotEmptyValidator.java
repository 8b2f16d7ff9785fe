/*
 * Checks a string with TextUtils.isEmpty, so null and the empty string both fail while a
 * whitespace-only value passes. The message names the parameter.
 */
package com.sybenex.android.mop.internal.validate;

import android.text.TextUtils;

/**
 * Fails when the value is null or empty.
 */
public class NotEmptyValidator implements Validator {
    private final String mName;
    private final String mValue;

    public NotEmptyValidator(String name, String value) {
        mName = name;
        mValue = value;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(mValue);
    }

    @Override
    public String getMessage() {
        return "Parameter '" + mName + "' cannot be null or empty.";
    }
}
