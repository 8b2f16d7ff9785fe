/*
 * Checks only that an object is non-null, so an empty string or an empty collection still passes.
 * The message names the parameter.
 */
package com.sybenex.android.mop.internal.validate;

/**
 * Fails when the value is null.
 */
public class NotNullValidator implements Validator {
    private final String mName;
    private final Object mValue;

    public NotNullValidator(String name, Object value) {
        mName = name;
        mValue = value;
    }

    @Override
    public boolean isValid() {
        return mValue != null;
    }

    @Override
    public String getMessage() {
        return "Parameter '" + mName + "' cannot be null.";
    }
}
