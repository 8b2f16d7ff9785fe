/*
 * Relays a Unity call to NcItemTrade.callApi. On the Android UI thread it parses the JSON
 * parameter string and passes on its http_method, path, body and metadata. The NcResult goes back
 * to the named Unity object and method, tagged with callbackId. A JSON parse failure reaches that
 * same callback as INVALID_JSON_DATA instead of being thrown.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcItemTrade;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcItemTradeUnity {

    private static final String TAG = NcItemTradeUnity.class.getSimpleName();

    /**
     * Private so that this holder of static entry points cannot be instantiated.
     */
    private NcItemTradeUnity() {
    }

    public static void callApi(
            final String unityObjectName,
            final String unityCallbackName,
            final String callbackId,
            final String jsonParamsString) {
        // Nothing is returned to the caller; the outcome, whether a result or a parse error,
        // reaches Unity only through unityCallbackName with the same callbackId.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    NcItemTrade.callApi(
                            sdkParams.getString("http_method"),
                            sdkParams.getString("path"),
                            sdkParams.getJsonObject("body"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            sdkParams.getMetaData()
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcItemTrade_CallApi,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
