/*
 * Sends one API call over Volley and hands its outcome to a Listener. The constructor takes the
 * method, route, params, token, flag bits, response shape and timeout, and reads the host and app
 * credentials from the SDK. execute or executeMapRequest stores the metadata and puts a
 * StringRequest on one of two shared static queues. That request builds the URL as host plus
 * route, picks the Authorization scheme from the flag bits, and sends a JSON body only when the
 * body bit is set. The HttpResponseHandler made for this instance is given both of Volley's
 * listener roles, and onResponse(response, error) wraps an outcome as an HttpResponse, closes the
 * API log entry and calls the listener.
 */
package com.sybenex.android.mop.apigate;

import android.text.TextUtils;

import com.sybenex.android.mop.ApiLogManager;
import com.sybenex.android.mop.ConsoleManager;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class BaseHttpRequest {

    private static final String TAG = BaseHttpRequest.class.getSimpleName();

    /**
     * Shared by every instance, created on first use and then reused; map requests use the second
     * queue so they never share the general one.
     */
    private static RequestQueue mRequestQueue;
    private static RequestQueue mMapRequestQueue;

    /**
     * Sent as the X-B3-Sampled value when the trace headers are added.
     */
    private final String BIT_TRACE_SAMPLED = "1";
    private static final String DEFAULT_ENCODING = "UTF-8";
    public static final int MAX_RETRY_COUNT = 2;
    public static final int FLAG_NULL = 0;
    public static final String HTTP_DATE_HEADER = "Date";

    /**
     * Bit flags combined with OR and tested by hasFlagBit, e.g. jwt|header = 1|16 = 17; jwt is
     * checked before bearer, so with both set JWT wins.
     */
    public class RequestType {
        public static final int jwt = 1 << 0;
        public static final int bearer = 1 << 1;
        public static final int header = 1 << 4;
        public static final int body = 1 << 5;
    }

    public enum ResponseType {
        object, array
    }

    private int mMethod;
    protected String mUrl;
    private MetaData mMetaData;
    private int mRequestType;
    protected NcAccessToken mAccessToken;
    private JSONObject mParams;
    private Listener mListener;
    private ResponseType mResponseType;
    private HttpResponseHandler mResponseHandler;
    /**
     * Passed in milliseconds to DefaultRetryPolicy; mRetryCount stays 0 unless setRetry is called,
     * so by default no retry is made.
     */
    private int mTimeout = 0;
    private int mRetryCount = 0;
    private String mHost;
    private String mAppId;
    private String mAppSignature;
    /**
     * Written from Volley's parse step when a response arrives, so it stays null until a response
     * has been parsed.
     */
    private String mResponseServerDate;
    private AtomicBoolean refreshed = new AtomicBoolean(false);
    /**
     * Static counter shared by all instances; getAndIncrement gives the first request id 0, the
     * next 1, and so on, used only to tag log lines.
     */
    private static AtomicLong mMaxTransactionId = new AtomicLong(0);
    private long mTxId;
    private String mMethodString;
    /**
     * Taken from the metadata when the start entry is logged and reused for the matching end
     * entry.
     */
    private int mLogSequenceId;

    public BaseHttpRequest(int method, String route, JSONObject params, NcAccessToken accessToken, Integer requestType, ResponseType responseType, int timeout, Listener listener) {
        mTxId = mMaxTransactionId.getAndIncrement();
        mMethod = method;
        mUrl = route;
        mParams = params;
        // A null requestType means 17 (jwt|header): the JWT is built from the params, and no body
        // is sent because the body bit is clear.
        if (requestType == null) {
            mRequestType = RequestType.jwt | RequestType.header;
        } else {
            mRequestType = requestType;
        }
        mAccessToken = accessToken;
        mListener = listener;

        if (responseType == null) {
            mResponseType = ResponseType.object;
        } else {
            mResponseType = responseType;
        }

        mTimeout = timeout;
        mResponseHandler = new HttpResponseHandler(this);
        // Host and app credentials are read once here; setHost and setAppInfo replace them before
        // execute.
        mHost = NcEnvironment.get().getApiUrl();

        mAppId = NcMobileSdk.getAppIdInternal();
        mAppSignature = NcMobileSdk.getAppSignatureInternal();
        mResponseServerDate = null;

        // API LOG
        switch (method) {
            case Request.Method.GET:
                mMethodString = "GET";
                break;
            case Request.Method.POST:
                mMethodString = "POST";
                break;
            case Request.Method.PUT:
                mMethodString = "PUT";
                break;
            case Request.Method.DELETE:
                mMethodString = "DELETE";
                break;
            default:
                mMethodString = "DEPRECATED_GET_OR_POST";
                break;
        }
    }

    public void setHost(String host) {
        mHost = host;
    }

    public void setAppInfo(String appId, String appSignature) {
        mAppId = appId;
        mAppSignature = appSignature;
    }

    public String getHost() {
        return mHost;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setRetry(int retryCount) {
        mRetryCount = retryCount;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setRefreshed() {
        refreshed.set(true);
    }

    public boolean isRefreshed() {
        return refreshed.get();
    }

    public Listener getListener() {
        return mListener;
    }

    public String getResponseServerDate() {
        return mResponseServerDate;
    }

    public void setResponseType(ResponseType responseType) {
        mResponseType = responseType;
    }

    public ResponseType getResponseType() {
        return mResponseType;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Hook run after the host check and before the request is built; empty here so subclasses can
     * override it.
     */
    protected void onStart() {

    }

    public interface Listener {

        void onResponse(HttpResponse response);

        void onError(HttpResponse error);
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(NcMobileSdk.getApplicationContext());
        }
        return mRequestQueue;
    }

    private RequestQueue getMapRequestQueue() {
        if (mMapRequestQueue == null) {
            mMapRequestQueue = Volley.newRequestQueue(NcMobileSdk.getApplicationContext());
        }
        return mMapRequestQueue;
    }

    /**
     * The metadata must be stored before queuing because doApiRequest and onResponse use it to
     * decide whether to write API log entries.
     */
    public void execute(MetaData metaData) {
        mMetaData = metaData;
        executeRequestInternal(getRequestQueue());
    }

    public void executeMapRequest(MetaData metaData) {
        mMetaData = metaData;
        executeRequestInternal(getMapRequestQueue());
    }

    private void executeRequestInternal(RequestQueue requestQueue) {
        // With a null or empty host nothing is queued; the listener, if any, gets a
        // NOT_SET_SERVER_URL error at once, otherwise only the error log remains.
        if (TextUtils.isEmpty(mHost)) {
            LogUtils.e(TAG, "Http host is not set.");
            if (mListener != null) {
                NcJSONObject error = NcError.buildErrorJsonObject(NcError.Error.NOT_SET_SERVER_URL, "Http host is not set.");
                HttpResponse response = new HttpResponse(this, null, error);
                mListener.onError(response);
            }
            return;
        }

        onStart();
        doApiRequest(requestQueue, mMethod, mUrl, mParams, mAccessToken);
    }


    /* module private */

    private StringRequest doApiRequest(RequestQueue requestQueue, int method, String route, final JSONObject params, final NcAccessToken accessToken) {
        // Plain concatenation, so the route must carry its own leading separator: host H with
        // route "/users/me" gives "H/users/me".
        String url = mHost + route;

        StringRequest stringRequest = new StringRequest(method, url, mResponseHandler, mResponseHandler) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is sent only when params exist and the body bit is set; returning null
                // makes Volley send no body.
                if (params != null && hasFlagBit(RequestType.body)) {
                    try {
                        return params.toString().getBytes(DEFAULT_ENCODING);
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
                        return null;
                    }
                }
                return null;
            }

            @Override
            protected Response<String> parseNetworkResponse(final NetworkResponse response) {
                try {
                    // The Date header is recorded for getResponseServerDate; a failure here is
                    // only logged, so the body is still parsed by the superclass.
                    String date = response.headers.get(HTTP_DATE_HEADER);
                    log("parseNetworkResponse headers getDate : ", date);
                    mResponseServerDate = date;
                } catch (Exception exception) {
                    LogUtils.e(TAG, "parseNetworkResponse Exception: ", exception);
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();

                /* Build "Authorization" header */
                boolean needParam = hasFlagBit(RequestType.header);
                JSONObject requestContent = null;

                if (needParam) {
                    requestContent = params;
                }

                String authToken = null;
                // Bearer mode reads accessToken.getValue(), so it needs a non-null token; with
                // neither bit set the Authorization entry is put with a null value.
                if (hasFlagBit(RequestType.jwt)) {
                    authToken = HttpHelper.buildJwtHeader(accessToken, requestContent == null ? new JSONObject() : requestContent, mAppId, mAppSignature);
                } else if (hasFlagBit(RequestType.bearer)) {
                    authToken = HttpHelper.buildBearerHeader(accessToken.getValue());
                }
                headerMap.put("Authorization", authToken);

                headerMap.put("charset", "UTF-8");
                headerMap.put("User-Agent", HttpHelper.buildUserAgent());
                headerMap.put("Accept-Encoding", "identity");
                headerMap.put("Accept-Language", NcMobileSdk.getLanguageCodeInternal());

                // The token itself is kept out of the log
                log("API Authorization", authToken == null ? null : "(hidden)");
                log("API User-Agent", HttpHelper.buildUserAgent());
                log("API Accept-Language", NcMobileSdk.getLanguageCodeInternal());

                /* Add tracing headers while the console is active */
                if (ConsoleManager.get().getActivationStatus()) {
                    headerMap.put("X-B3-TraceId", Utils.getRandomHexString(16));
                    headerMap.put("X-B3-SpanId", Utils.getRandomHexString(8));
                    headerMap.put("X-B3-Sampled", BIT_TRACE_SAMPLED);
                    log("API X_B3_TRACEID", headerMap.get("X-B3-TraceId"));
                    log("API X_B3_SPANID", headerMap.get("X-B3-SpanId"));
                    log("API X_B3_SAMPLED", headerMap.get("X-B3-Sampled"));
                }

                return headerMap;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }
        };

        log("API URL", url);
        log("API Method", String.valueOf(method));
        log("API Params", params == null ? "" : params.toString());

        // getHeaders is called here apart from Volley's own call, so the logged Authorization and
        // trace ids are generated again for the log; a JSON or auth exception leaves paramForLog
        // partly filled.
        JSONObject paramForLog = new JSONObject();
        try {
            paramForLog.put("header", new JSONObject(stringRequest.getHeaders()));
            paramForLog.put("body", params);
        } catch (JSONException e) {
            // Ignore
        } catch (AuthFailureError authFailureError) {
            // Ignore
        }

        // A start entry is written only when API logging is active for this metadata; the sequence
        // id taken here pairs it with the end entry.
        if (ApiLogManager.get().isActive(mMetaData)) {
            mLogSequenceId = mMetaData.nextLogSequenceId();
            ApiLogManager.get().npLogStart(mLogSequenceId, getApiGroupName(), mMethodString + "|" + mHost + mUrl, paramForLog, mMetaData);
        }

        // Caching is off so each execute reaches the network.
        stringRequest.setShouldCache(false);
        // A backoff of 0.0f keeps the timeout the same on each retry; with mRetryCount 0 only one
        // attempt is made.
        stringRequest.setRetryPolicy(buildRetryPolicy(mTimeout, mRetryCount, 0.0f));
        requestQueue.add(stringRequest);

        return stringRequest;
    }

    /**
     * A non-null error takes precedence and any response is dropped; the built HttpResponse is
     * returned as well as passed to the listener.
     */
    public HttpResponse onResponse(NcJSONObject response, NcJSONObject error) {
        HttpResponse httpResponse;
        if (error != null) {
            httpResponse = new HttpResponse(this, null, error);
            if (ApiLogManager.get().isActive(mMetaData)) {
                ApiLogManager.get().npLogEnd(mLogSequenceId, getApiGroupName(), mMethodString + "|" + mHost + mUrl, false, httpResponse.getError(), mMetaData);
            }
            if (mListener != null) {
                mListener.onError(httpResponse);
            }
        } else {
            httpResponse = new HttpResponse(this, response, null);
            if (ApiLogManager.get().isActive(mMetaData)) {
                ApiLogManager.get().npLogEnd(mLogSequenceId, getApiGroupName(), mMethodString + "|" + mHost + mUrl, true, httpResponse.getData(), mMetaData);
            }
            if (mListener != null) {
                mListener.onResponse(httpResponse);
            }
        }
        return httpResponse;
    }

    /**
     * Every bit of target must be set: with mRequestType 17, 17 & 32 = 0, so the body bit tests
     * false.
     */
    private boolean hasFlagBit(int target) {
        return (mRequestType & target) == target;
    }

    private long getTxId() {
        return mTxId;
    }

    /**
     * Only runs when logging is enabled; output reads like "API URL[3]: ...", where 3 is the
     * transaction id.
     */
    public void log(String tag, String message) {
        if (NcEnvironment.get().getCurrentEnableLog()) {
            LogUtils.d(TAG, String.format("%s[%d]: %s", tag, getTxId(), message));
        }
    }

    /**
     * DefaultRetryPolicy's retry throws once attempts run out, so the log line below is reached
     * only when another attempt will actually be made.
     */
    private DefaultRetryPolicy buildRetryPolicy(int timeout, int maxRetryCount, float backoffMultiplier) {

        return new DefaultRetryPolicy(timeout, maxRetryCount, backoffMultiplier) {
            @Override
            public void retry(VolleyError error) throws VolleyError {
                super.retry(error);
                LogUtils.n(TAG, "DefaultRetryPolicy Retry = " + getCurrentRetryCount());
            }
        };
    }

    /**
     * Returns the first non-empty segment of the route: "/users/me" splits into "", "users", "me"
     * and gives "users"; an empty route or "/" gives null.
     */
    private String getApiGroupName() {
        String[] splitByDelimiter = mUrl.split("/");
        if (splitByDelimiter != null && splitByDelimiter.length > 0) {
            for (String name : splitByDelimiter) {
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        }
        return null;
    }
}
