package com.sybenex.android.mop;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Caller-defined context of one API call: the class tag, API name and domain for the API log, and
 * the transaction info that Unity hands in. JSON is kept as text, since JSONObject is not
 * Serializable.
 */
public class MetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mTag;
    private String mApiName;
    private int mApiDomain;
    private String mTransactionInfo;
    private int mLogSequenceId;

    public static MetaData get() {
        return get(null);
    }

    /** Returns the given instance, or a new one when it is null. */
    public static MetaData get(MetaData metaData) {
        return metaData != null ? metaData : new MetaData();
    }

    /** Builds the metadata from Unity's {@code _transactionInfo} object, which may be null. */
    public static MetaData fromJson(JSONObject transactionInfo) {
        MetaData metaData = new MetaData();
        if (transactionInfo != null) {
            metaData.mTransactionInfo = transactionInfo.toString();
        }
        return metaData;
    }

    public MetaData setApiInfo(String tag, String apiName, NcDomain domain) {
        mTag = tag;
        mApiName = apiName;
        mApiDomain = domain.getCode();
        return this;
    }

    public String getTag() {
        return mTag;
    }

    public String getApiName() {
        return mApiName;
    }

    /** The code of the NcDomain given to setApiInfo. */
    public int getApiDomain() {
        return mApiDomain;
    }

    public String getTransactionInfo() {
        return mTransactionInfo;
    }

    /** An increasing id that pairs the start and the end of one HTTP call in the API log. */
    public synchronized int nextLogSequenceId() {
        return ++mLogSequenceId;
    }
}
