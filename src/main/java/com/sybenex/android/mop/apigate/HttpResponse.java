package com.sybenex.android.mop.apigate;

/**
 * The answer of one request: the data of a success, or the error of a failure
 * ({"error":code,"text":…} and whatever else the server sent).
 */
public class HttpResponse {
    private final BaseHttpRequest mRequest;
    private final NcJSONObject mData;
    private final NcJSONObject mError;

    public HttpResponse(BaseHttpRequest request, NcJSONObject data, NcJSONObject error) {
        mRequest = request;
        mData = data;
        mError = error;
    }

    public BaseHttpRequest getRequest() {
        return mRequest;
    }

    public NcJSONObject getData() {
        return mData;
    }

    public NcJSONObject getError() {
        return mError;
    }

    public boolean hasError() {
        return mError != null;
    }

    @Override
    public String toString() {
        return "HttpResponse{url=" + (mRequest == null ? null : mRequest.getUrl()) + ", data=" + mData + ", error=" + mError + "}";
    }
}
