package com.sybenex.android.mop.internal.validate;

/**
 * One check of an API's arguments.
 */
public interface Validator {
    boolean isValid();

    /** What failed, naming the field. */
    String getMessage();
}
