/*
 * Exposes NcLogger to Unity through static methods that each take a JSON parameter string, read
 * named fields and metadata from it through SdkParams, and forward them to the matching NcLogger
 * call. The setters and setConfiguration run on the caller's thread. They report a parse failure
 * only through UnityUtils.printJsonErrorMessage or LogUtils.d, never to a Unity callback, and
 * setConfiguration returns false. The send methods take a Unity object name, callback method and
 * callbackId. They parse and call NcLogger on the Android UI thread, then route the NcResult, or
 * an INVALID_JSON_DATA error when parsing fails, back to that Unity callback with the same
 * callbackId.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcLogger;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

public class NcLoggerUnity {

    /**
     * Used both as the log tag and as the tag handed to sendJsonErrorMessage; it is derived from
     * the class name, so renaming the class changes it.
     */
    private static final String TAG = NcLoggerUnity.class.getSimpleName();

    /**
     * Private so that this holder of static entry points cannot be instantiated.
     */
    private NcLoggerUnity() {
    }

    /**
     * Sets a user ID.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code userId} is the ID of the user.
     */
    public static void setUserId(String jsonParamsString) {
        // Runs on the calling thread with no callback. If the string cannot be parsed or userId
        // cannot be read, NcLogger.setUserId is skipped and the failure is only printed.
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            // getMetaData reads the metadata from the same parsed string, and every NcLogger call
            // in this class takes it as its last argument.
            NcLogger.setUserId(params.getString("userId"), params.getMetaData());
        } catch (JSONException e) {
            // Each setter passes its own NcDomain constant, so the printed error names the setter
            // that failed.
            UnityUtils.printJsonErrorMessage(NcDomain.NcLogger_SetUserId, e);
        }
    }

    /**
     * Sets the referrer.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code referrer} is the referrer value.
     */
    public static void setReferrer(String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            // Same flow as setUserId; only the key read and the error domain differ.
            NcLogger.setReferrer(params.getString("referrer"), params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcLogger_SetReferrer, e);
        }
    }

    /**
     * Sets the store.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code store} is the store value.
     */
    public static void setStore(String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            // Same flow as setUserId, reading the store key instead.
            NcLogger.setStore(params.getString("store"), params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcLogger_SetStore, e);
        }
    }

    /**
     * Sets the level of the user.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code userLevel} is the level of the user.
     */
    public static void setUserLevel(String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            // userLevel is read with getInt rather than getString. If that read throws
            // JSONException, the level is not set and only the printed error records it.
            NcLogger.setUserLevel(params.getInt("userLevel"), params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcLogger_SetUserLevel, e);
        }
    }

    /**
     * Sets the two user groups of the user.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code userGroup1} and {@code userGroup2} are the user's groups.
     */
    public static void setUserGroup(String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            // Both groups are read before the call, so if either read throws JSONException,
            // neither group is set.
            NcLogger.setUserGroup(params.getString("userGroup1"), params.getString("userGroup2"), params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcLogger_SetUserGroup, e);
        }
    }

    /**
     * Sets the A/B test info.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code abInfo} is a string map with the A/B test info.
     */
    public static void setAbInfo(String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            // abInfo is read as a string map and passed whole, so the map replaces nothing here;
            // it is handed straight to NcLogger.setAbInfo with the metadata.
            NcLogger.setAbInfo(params.getStringMap("abInfo"), params.getMetaData());
        } catch (JSONException e) {
            // Unlike the other setters, a failure here goes to LogUtils.d with the raw parameter
            // string rather than to printJsonErrorMessage, and it carries no NcDomain.
            LogUtils.d(TAG, "JSON Exception : " + jsonParamsString);
        }
    }

    /**
     * Sends the install log.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code userData1} is a string map of user data.<br>
     *                         {@code userData2} is a long map of user data.
     */
    public static void sendInstallLog(
            final String unityObjectName,
            final String unityCallbackName,
            final String callbackId,
            final String jsonParamsString) {

        // Activity.runOnUiThread runs the task at once when already on the UI thread and queues it
        // otherwise. This method can therefore return before NcLogger.sendInstallLog is called.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh SdkParams is parsed on every call and the class keeps no state
                    // besides TAG, so each request depends only on its own string.
                    SdkParams params = new SdkParams(jsonParamsString);
                    // A JSONException from parsing or from either map read skips sendInstallLog,
                    // and the catch below answers Unity instead.
                    NcLogger.sendInstallLog(
                            params.getStringMap("userData1"),
                            params.getLongMap("userData2"),
                            new NcCallback() {
                                // The callback echoes callbackId so the Unity side can match this
                                // result to its request; every send method in this class uses the
                                // same callback shape.
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            params.getMetaData()
                    );
                } catch (JSONException e) {
                    // The error goes to the same Unity object and method as a normal result, with
                    // the same callbackId, so the Unity side gets an answer on either path.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendInstallLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });

    }

    /**
     * Sends the start log.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code userData1} is a string map of user data.<br>
     *                         {@code userData2} is a long map of user data.
     */
    public static void sendStartLog(
            final String unityObjectName,
            final String unityCallbackName,
            final String callbackId,
            final String jsonParamsString) {
        // Same flow as sendInstallLog; only the NcLogger method and the error domain differ.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcLogger.sendStartLog(
                            params.getStringMap("userData1"),
                            params.getLongMap("userData2"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            params.getMetaData()
                    );
                } catch (JSONException e) {
                    // NcLogger_SendStartLog tells the Unity side which call failed, since all send
                    // methods share INVALID_JSON_DATA as the error code.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendStartLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Sends the end log.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code userData1} is a string map of user data.<br>
     *                         {@code userData2} is a long map of user data.
     */
    public static void sendEndLog(
            final String unityObjectName,
            final String unityCallbackName,
            final String callbackId,
            final String jsonParamsString) {

        // Same flow as sendInstallLog, ending in NcLogger.sendEndLog.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcLogger.sendEndLog(
                            params.getStringMap("userData1"),
                            params.getLongMap("userData2"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            params.getMetaData()
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendEndLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Sends the purchase log.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code goodsName}, {@code goodsId}, {@code price}, {@code currencyCode} and
     *                         {@code campaignId} describe the purchase.<br>
     *                         {@code userData1} is a string map of user data.<br>
     *                         {@code userData2} is a long map of user data.
     */
    public static void sendPurchaseLog(
            final String unityObjectName,
            final String unityCallbackName,
            final String callbackId,
            final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // All seven fields are read into locals before the call, and the first getter
                    // that throws JSONException stops the rest. For example, if currencyCode
                    // fails, the goodsName, goodsId and price already read are dropped, no
                    // purchase log is sent, and Unity gets INVALID_JSON_DATA with callbackId.
                    String goodsName = params.getString("goodsName");
                    String goodsId = params.getString("goodsId");
                    Double price = params.getDouble("price");
                    String currencyCode = params.getString("currencyCode");
                    String campaignId = params.getString("campaignId");
                    Map<String, String> userData1 = params.getStringMap("userData1");
                    Map<String, Long> userData2 = params.getLongMap("userData2");

                    // Arguments are positional. goodsName and goodsId are both strings, as are
                    // currencyCode and campaignId, so swapping either pair would still compile.
                    NcLogger.sendPurchaseLog(
                            goodsName,
                            goodsId,
                            price,
                            currencyCode,
                            campaignId,
                            userData1,
                            userData2,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            params.getMetaData()
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendPurchaseLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });

    }

    /**
     * Sends a custom log.
     *
     * @param jsonParamsString JSON string with all parameters.<br>
     *                         {@code name}, {@code category}, {@code param1}, {@code param2} and
     *                         {@code values} describe the event.<br>
     *                         {@code immediately} is passed on as the immediate flag.<br>
     *                         {@code userData1} is a string map of user data.<br>
     *                         {@code userData2} is a long map of user data.
     */
    public static void sendCustomLog(
            final String unityObjectName,
            final String unityCallbackName,
            final String callbackId,
            final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // immediately is read before the other fields and is passed as the flag that
                    // follows the two user data maps.
                    boolean immediately = params.getBoolean("immediately");
                    // values and userData2 are both long maps and sit in different positions, so
                    // their order must match NcLogger.sendCustomLog exactly; a swap would still
                    // compile.
                    NcLogger.sendCustomLog(params.getString("name"), params.getString("category"), params.getString("param1"),
                            params.getString("param2"), params.getLongMap("values"), params.getStringMap("userData1"), params.getLongMap("userData2"),
                            immediately, new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendCustomLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
        // Posts an empty task to the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Sends an A/B log built from eventName and the doubles value1 and value2. It runs on the UI
     * thread and answers Unity the same way as the other send methods, turning a JSONException
     * into INVALID_JSON_DATA.
     */
    public static void sendAbLog(final String unityObjectName,
                                 final String unityCallbackName,
                                 final String callbackId,
                                 final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcLogger.sendAbLog(params.getString("eventName"), params.getDouble("value1"),
                            params.getDouble("value2"), new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendAbLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });

    }

    /**
     * Forwards campaignId and a long duration to NcLogger.sendCampaignViewLog. Unlike the send
     * methods above it, its catch takes any Exception.
     */
    public static void sendCampaignViewLog(final String unityObjectName,
                                           final String unityCallbackName,
                                           final String callbackId,
                                           final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // duration is read with getLong, the only single long value read in this
                    // class.
                    NcLogger.sendCampaignViewLog(params.getString("campaignId"), params.getLong("duration"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (Exception e) {
                    // This catches any Exception, not only JSONException, and answers Unity with
                    // INVALID_JSON_DATA for callbackId.
                    LogUtils.d(TAG, "Exception on sendCampaignViewLog : %s", e.getMessage());
                    // The try also covers the NcLogger call, so an exception that call throws
                    // before returning is reported to Unity as INVALID_JSON_DATA instead of
                    // propagating on the UI thread.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendCampaignViewLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });

    }

    /**
     * Same flow as sendCampaignViewLog but with only campaignId and no duration, again catching
     * any Exception.
     */
    public static void sendCampaignClickLog(final String unityObjectName,
                                            final String unityCallbackName,
                                            final String callbackId,
                                            final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcLogger.sendCampaignClickLog(params.getString("campaignId"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (Exception e) {
                    // As in sendCampaignViewLog, any exception answers INVALID_JSON_DATA.
                    LogUtils.d(TAG, "Exception on sendCampaignClickLog : %s", e.getMessage());
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendCampaignClickLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and returns NcLogger.setConfiguration's result
     * directly, so Unity gets a boolean instead of a callback.
     */
    public static boolean setConfiguration(String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            // parameters is read with getObjectMap, the only object-valued map read in this class.
            return NcLogger.setConfiguration(sdkParams.getObjectMap("parameters"), sdkParams.getMetaData());
        } catch (JSONException e) {
            LogUtils.d(TAG, "Exception on setConfiguration : %s", e.getMessage());
            // A parse failure returns false, which the caller cannot tell apart from
            // NcLogger.setConfiguration itself returning false.
            return false;
        }
    }

    /**
     * Sends a latency log that carries only the metadata. It runs on the UI thread with the same
     * callback routing as the other send methods and reports any exception as INVALID_JSON_DATA.
     */
    public static void sendLatencyLog(final String unityObjectName,
                                      final String unityCallbackName,
                                      final String callbackId,
                                      final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing is inside the try, so a malformed string reaches the catch before
                    // NcLogger.sendLatencyLog is called.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    sdkParams.getString("campaignId");
                    NcLogger.sendLatencyLog(
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, sdkParams.getMetaData()
                    );
                } catch (Exception e) {
                    // Any exception answers Unity with INVALID_JSON_DATA for callbackId.
                    LogUtils.d(TAG, "Exception on sendLatencyLog : %s", e.getMessage());
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendLatencyLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
        // Posts an empty task to the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Reads pushId and forwards it with the metadata to NcLogger.sendPushLog on the UI thread. Any
     * exception, whether from parsing or from the call, is answered with INVALID_JSON_DATA for
     * callbackId.
     */
    public static void sendPushLog(final String unityObjectName,
                                      final String unityCallbackName,
                                      final String callbackId,
                                      final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    String pushId = sdkParams.getString("pushId");
                    NcLogger.sendPushLog(pushId,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            sdkParams.getMetaData());
                } catch (Exception e) {
                    // Any exception answers Unity with INVALID_JSON_DATA for callbackId.
                    LogUtils.d(TAG, "Exception on sendPushLog : %s", e.getMessage());
                    // The domain NcLogger_SendPushLog distinguishes this failure from the other
                    // send methods, which share the same error code.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendPushLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

}
