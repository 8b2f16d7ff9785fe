/*
 * Bridges calls from Unity scripts to the NcPaymentV2 payment API and returns each outcome to a
 * Unity object as a message. Every public method takes the same four strings: the Unity object and
 * method to reply to, a callback id sent back with the reply, and a JSON parameter string. Each
 * method parses that JSON into SdkParams, reads its own fields plus the shared metadata, calls the
 * matching NcPaymentV2 method, and forwards the NcResult through UnityUtils.sendMessage. If the
 * JSON cannot be parsed, it reports INVALID_JSON_DATA through UnityUtils.sendJsonErrorMessage with
 * a per-operation NcDomain value. Every method except getLimits does this work on the activity's
 * UI thread.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPaymentV2;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state between calls besides the log tag, so each request is paired with its reply only
 * by the callbackId passed back to Unity.
 */
public class NcPaymentV2Unity {

    /**
     * Passed as the first argument to sendJsonErrorMessage whenever a request's JSON cannot be
     * used.
     */
    private static final String TAG = NcPaymentV2Unity.class.getSimpleName();

    /**
     * Fetches item details for the keys in the "goodsKeys" list, for example
     * {"goodsKeys":["a","b"]}, and hands the result to Unity unchanged.
     */
    static public void getItems(final String unityObjectName,
                                final String unityCallbackName,
                                final String callbackId,
                                final String jsonParamsString) {
        // The work is handed to the UI thread through runOnUiThread, and the outcome is always
        // sent as a Unity message rather than returned, so the caller must wait for the message
        // carrying its callbackId.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A JSONException from parsing or from any field lookup below skips the SDK
                    // call and goes to the catch, so Unity still gets a reply for this callbackId.
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcPaymentV2.getItems(
                            params.getStringList("goodsKeys"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    // The NcResult is forwarded as is, and callbackId goes with it
                                    // so the Unity side can match it to the request.
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException e) {
                    // Reports the failure under the GetItems domain and includes the raw JSON
                    // string, so the receiver can see which input was rejected.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_GetItems, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Starts a purchase of one goods item, with goodsKey, goodsType and extraData taken from JSON
     * such as {"goodsKey":"k1","goodsType":1,"extraData":{}}; the current Unity activity is passed
     * along as well.
     */
    static public void purchase(final String unityObjectName,
                                final String unityCallbackName,
                                final String callbackId,
                                final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // All three fields are read before NcPaymentV2.purchase is called, so if any
                    // lookup throws JSONException, no purchase is started and only the error reply
                    // is sent.
                    String goodsKey = params.getString("goodsKey");
                    int goodsType = params.getInt("goodsType");
                    Map<String, Object> extraData = params.getObjectMap("extraData");
                    NcPaymentV2.purchase(
                            UnityPlayer.currentActivity,
                            goodsKey,
                            goodsType,
                            extraData,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException e) {
                    // The Purchase domain value in the error lets Unity tell this failure apart
                    // from the same error code raised by other operations.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_Purchase, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Restores earlier purchases, passing extraData from the JSON; the first argument to
     * NcPaymentV2.restore is the literal false, so callers cannot change it through the
     * parameters.
     */
    static public void restore(final String unityObjectName,
                               final String unityCallbackName,
                               final String callbackId,
                               final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // The extraData lookup sits inside the try, so a JSONException it raises is
                    // reported under the Restore domain instead of reaching the SDK.
                    Map<String, Object> extraData = params.getObjectMap("extraData");
                    NcPaymentV2.restore(false,
                            extraData,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_Restore, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Calls showAbnormalRefund with the current activity; the JSON supplies only metadata, but it
     * is still parsed, so malformed input is reported instead of making the call.
     */
    static public void showAbnormalRefund(final String unityObjectName,
                                          final String unityCallbackName,
                                          final String callbackId,
                                          final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcPaymentV2.showAbnormalRefund(UnityPlayer.currentActivity,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_ShowAbnormalRefund, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same pattern as showAbnormalRefund: only metadata is read from the JSON, and the current
     * activity is passed to the SDK.
     */
    static public void showAbnormalRefundAlert(final String unityObjectName,
                                               final String unityCallbackName,
                                               final String callbackId,
                                               final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcPaymentV2.showAbnormalRefundAlert(UnityPlayer.currentActivity,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_ShowAbnormalRefundAlert, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same pattern again, with its own domain value, ShowAbnormalRefundRestriction, used in the
     * error reply.
     */
    static public void showAbnormalRefundRestriction(final String unityObjectName,
                                                     final String unityCallbackName,
                                                     final String callbackId,
                                                     final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcPaymentV2.showAbnormalRefundRestriction(UnityPlayer.currentActivity,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_ShowAbnormalRefundRestriction, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Queries item quotas for the goodsKeys list, optionally for a recipient, and puts the
     * recipient it sent into the result data under "recipient_info".
     */
    static public void getItemQuotas(final String unityObjectName,
                                     final String unityCallbackName,
                                     final String callbackId,
                                     final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    List<String> goodsKeyList = params.getStringList("goodsKeys");
                    // When getJsonObject yields null, recipientInfo stays null and is passed to
                    // the SDK as null, and the reply carries JSONObject.NULL under recipient_info.
                    JSONObject jRecipientInfo = params.getJsonObject("recipientInfo");
                    Map<String, Object> recipientInfo = null;
                    JSONObject replyRecipientInfo = null;
                    if (jRecipientInfo != null) {
                        recipientInfo = new HashMap<>();
                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // either case leaves game_server_id out of the map.
                        if (!jRecipientInfo.isNull("game_server_id")) {
                            // game_server_id arrives as text and is converted to an Integer before
                            // forwarding, e.g. "101" becomes 101. A non-numeric value throws
                            // NumberFormatException, which the catch below reports as
                            // INVALID_JSON_DATA.
                            recipientInfo.put("game_server_id", Integer.parseInt(jRecipientInfo.getString("game_server_id")));
                        }
                        // Only game_server_id, char_key and char_name are copied, and other fields
                        // are dropped; for example
                        // {"game_server_id":"101","char_key":"c9","extra":1} becomes
                        // {game_server_id=101, char_key="c9"}.
                        if (!jRecipientInfo.isNull("char_key"))
                            recipientInfo.put("char_key", jRecipientInfo.getString("char_key"));
                        if (!jRecipientInfo.isNull("char_name"))
                            recipientInfo.put("char_name", jRecipientInfo.getString("char_name"));

                        // The echoed copy is built from the converted map, so Unity gets
                        // game_server_id back as the number 101 even when it sent the text "101".
                        replyRecipientInfo = new JSONObject(recipientInfo);
                    }

                    // The captured copy must be final for the anonymous callback below.
                    // replyRecipientInfo is assigned twice, so it cannot be captured directly.
                    final JSONObject finalReplyRecipientInfo = replyRecipientInfo;

                    NcPaymentV2.getItemQuotas(
                            goodsKeyList,
                            recipientInfo,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    // recipient_info is added only when the result has a data
                                    // object; a result with null data is forwarded without it.
                                    if (result.getData() != null) {
                                        if (finalReplyRecipientInfo != null) {
                                            result.getData().put("recipient_info", finalReplyRecipientInfo);
                                        } else {
                                            // An explicit JSONObject.NULL, not a missing key,
                                            // means that whenever data exists, the reply has a
                                            // recipient_info entry that Unity can read as null.
                                            result.getData().put("recipient_info", JSONObject.NULL);
                                        }
                                    }
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException | NumberFormatException e) {
                    // Reached for a NumberFormatException from game_server_id as well, so a
                    // non-numeric server id is reported the same way as malformed JSON.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_GetItemQuotas, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Fetches the abnormal refund policy info; apart from metadata, no field of the JSON is read.
     */
    static public void getAbnormalRefundPolicyInfo(final String unityObjectName,
                                                   final String unityCallbackName,
                                                   final String callbackId,
                                                   final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcPaymentV2.getAbnormalRefundPolicyInfo(
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_GetAbnormalRefundPolicyInfo, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Pages through warehouse items: pageIndex and pageSize are read as ints, and the "parameters"
     * object is passed to the SDK as a JSONObject.
     */
    static public void getMyWarehouseItems(final String unityObjectName,
                                           final String unityCallbackName,
                                           final String callbackId,
                                           final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Both page values are read before the call and passed on without a range
                    // check here, so values such as pageIndex 0 with pageSize 20 go to the SDK
                    // exactly as given.
                    int pageIndex = params.getInt("pageIndex");
                    int pageSize = params.getInt("pageSize");
                    NcPaymentV2.getMyWareHouseItems(
                            params.getJsonObject("parameters"),
                            pageIndex,
                            pageSize,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_GetMyWarehouseItems, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads the limit for a recipient; unlike getItemQuotas, only game_server_id and char_key are
     * copied, and the recipient is not added to the reply.
     */
    static public void getMyLimit(final String unityObjectName,
                                  final String unityCallbackName,
                                  final String callbackId,
                                  final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    Map<String, Object> recipientInfo = null;
                    JSONObject jRecipientInfo = params.getJsonObject("recipientInfo");
                    if (jRecipientInfo != null) {
                        recipientInfo = new HashMap<>();
                        // The text of game_server_id is parsed to an Integer, so "7" becomes 7,
                        // while "abc" throws NumberFormatException, which the catch reports as
                        // INVALID_JSON_DATA.
                        if (!jRecipientInfo.isNull("game_server_id"))
                            recipientInfo.put("game_server_id", Integer.parseInt(jRecipientInfo.getString("game_server_id")));
                        if (!jRecipientInfo.isNull("char_key")) {
                            recipientInfo.put("char_key", jRecipientInfo.getString("char_key"));
                        }
                        JSONObject recipient_info = new JSONObject(recipientInfo);
                    }
                    // recipientInfo is null here when the JSON had no recipientInfo object, and it
                    // is passed to the SDK as null.
                    NcPaymentV2.getMyLimit(
                            recipientInfo,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_GetMyLimit, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Registers the limit named by limitId for the given recipient and forwards the SDK result to
     * Unity unchanged.
     */
    static public void registerMyLimit(final String unityObjectName,
                                       final String unityCallbackName,
                                       final String callbackId,
                                       final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // limitId is read before the recipient mapping, so a JSONException on it stops
                    // the request before any recipient parsing.
                    String limitId = params.getString("limitId");
                    Map<String, Object> recipientInfo = null;
                    JSONObject jRecipientInfo = params.getJsonObject("recipientInfo");
                    // Same recipient mapping as getMyLimit: only game_server_id and char_key are
                    // copied, and a non-numeric game_server_id is reported as INVALID_JSON_DATA.
                    if (jRecipientInfo != null) {
                        recipientInfo = new HashMap<>();
                        if (!jRecipientInfo.isNull("game_server_id"))
                            recipientInfo.put("game_server_id", Integer.parseInt(jRecipientInfo.getString("game_server_id")));
                        if (!jRecipientInfo.isNull("char_key")) {
                            recipientInfo.put("char_key", jRecipientInfo.getString("char_key"));
                        }
                        JSONObject recipient_info = new JSONObject(recipientInfo);
                    }
                    NcPaymentV2.registerMyLimit(
                            limitId,
                            recipientInfo,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData()
                    );
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcPaymentV2_RegisterMyLimit, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Unlike the other entry points, runs on the calling thread with no runOnUiThread hop, so
     * parsing and the SDK call start before this method returns; the reply still comes through the
     * callback.
     */
    static public void getLimits(final String unityObjectName,
                                 final String unityCallbackName,
                                 final String callbackId,
                                 final String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);

            NcPaymentV2.getLimits(
                    new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData()
            );
        } catch (JSONException e) {
            // A parse failure here is sent from the calling thread before getLimits returns, not
            // later from the UI thread.
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                    NcDomain.NcPaymentV2_GetLimits, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }
}
