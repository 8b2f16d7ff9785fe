package com.sybenex.android.mop;

/**
 * The token a request is made with: the app's own, or the user's session.
 */
public class NcAccessToken {
    public enum Type {
        APP, SESSION
    }

    private final Type mType;
    private final String mValue;

    public NcAccessToken(Type type, String value) {
        mType = type;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
