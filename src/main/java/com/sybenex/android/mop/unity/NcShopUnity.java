/*
 * Relays Unity calls for shop features to NcShop and sends each NcResult back to the named Unity
 * object through UnityUtils.sendMessage, together with the caller's callbackId. Each method parses
 * the JSON parameter string into SdkParams, pulls out typed arguments, and passes
 * params.getMetaData() as the last argument of the NcShop call. All methods except getLimits post
 * this work to the current Unity activity's UI thread, so they return before any parsing happens.
 * The quota, limit and display methods share a recipient step: they rebuild the recipientInfo JSON
 * into a map for NcShop. On completion they attach the same normalized values to the reply data
 * under recipient_info.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcShop;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity-facing bridge to NcShop. Every method takes the receiving Unity object and callback names,
 * a callbackId echoed back with the reply, and a JSON parameter string. A JSONException or a
 * non-numeric game_server_id while reading the parameters is answered with INVALID_JSON_DATA under
 * that method's NcDomain instead of a result.
 */
public class NcShopUnity {
	/**
	 * Passed as the first argument of every UnityUtils.sendJsonErrorMessage call in this class.
	 */
	private static final String TAG = "NcShopUnity";

	/**
	 * Shows the abnormal-refund alert and picks the NcShop overload by whether the parameters
	 * carry displayType.
	 */
	public static void showAbnormalRefundAlert(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		// The NcShop call receives UnityPlayer.currentActivity, so parsing and the call both run
		// on that activity's UI thread rather than on the thread that called this method.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					// When displayType is present, its integer value is passed through. When it is
					// absent, the overload without a display type is used, and no default is
					// chosen here.
					if(params.hasKey("displayType")) {
						int displayType = params.getInt("displayType");
						NcShop.showAbnormalRefundAlert(UnityPlayer.currentActivity, displayType, new NcCallback() {
							@Override
							public void onCompleted(NcResult result) {
								// The callbackId captured from the outer call is echoed so the
								// Unity side can match this reply to its request.
								UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
							}
						}, params.getMetaData());
					} else {
						NcShop.showAbnormalRefundAlert(UnityPlayer.currentActivity, new NcCallback() {
							@Override
							public void onCompleted(NcResult result) {
								UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
							}
						}, params.getMetaData());
					}
				} catch(JSONException e) {
					// A JSONException while reading the parameters means NcShop is never called,
					// and the error reply carries the raw jsonParamsString and this method's own
					// NcDomain.
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_ShowAbnormalRefundAlert, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});

	}

	/**
	 * Calls NcShop.showAbnormalRefundRestriction with the current activity, and reads no parameter
	 * key apart from the metadata.
	 */
	public static void showAbnormalRefundRestriction(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					NcShop.showAbnormalRefundRestriction(UnityPlayer.currentActivity, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_ShowAbnormalRefundRestriction, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Looks up payment goods quotas for the goodsKeys list, optionally scoped to the recipient
	 * described by recipientInfo.
	 */
	public static void getPaymentGoodsQuotas(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					List<String> goodsKeysList = params.getStringList("goodsKeys");
					JSONObject recipientInfoJson = params.getJsonObject("recipientInfo");

					// Both stay null when getJsonObject returns null for recipientInfo. NcShop
					// then receives a null map, and the reply later gets recipient_info set to
					// JSON null.
					JSONObject recipientInfoForReply = null;
					Map<String, Object> recipientInfoMap = null;

					if(recipientInfoJson != null) {
						recipientInfoMap = new HashMap<String, Object>();

						// isNull is true both for a missing key and for an explicit JSON null, so
						// either way the key is left out of the map. game_server_id is read as a
						// string and parsed, so "12" and 12 both become the integer 12, while
						// "abc" throws NumberFormatException.
						if(!recipientInfoJson.isNull("game_server_id")) {
							recipientInfoMap.put("game_server_id", Integer.parseInt(recipientInfoJson.getString("game_server_id")));
						}

						if(!recipientInfoJson.isNull("char_key")) {
							recipientInfoMap.put("char_key", recipientInfoJson.getString("char_key"));
						}

						if(!recipientInfoJson.isNull("char_name")) {
							recipientInfoMap.put("char_name", recipientInfoJson.getString("char_name"));
						}

						// The reply copy is built from the normalized map, not from the raw input,
						// so it holds the parsed integer and only the three recognised keys. For
						// example, {"game_server_id":"3","char_key":"k","x":1} is echoed as
						// {"game_server_id":3,"char_key":"k"}.
						recipientInfoForReply = new JSONObject(recipientInfoMap);
					}

					// Copied into a final local because the anonymous callback can only capture
					// effectively final variables, and recipientInfoForReply is reassigned above.
					final JSONObject finalRecipientInfoForReply = recipientInfoForReply;
					NcShop.getPaymentGoodsQuotas(goodsKeysList, recipientInfoMap, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							// recipient_info is added only when the result carries data; otherwise
							// the result is forwarded unchanged.
							if(result.getData() != null) {
								if(finalRecipientInfoForReply != null) {
									result.getData().put("recipient_info", finalRecipientInfoForReply);
								} else {
									// JSONObject.NULL keeps the key present with a JSON null
									// value, so every data-bearing reply contains recipient_info.
									result.getData().put("recipient_info", JSONObject.NULL);
								}
							}

							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException | NumberFormatException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetPaymentGoodsQuotas, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Follows the same flow as getPaymentGoodsQuotas, but is keyed by goodsIds and also passes
	 * currencyGroupId to NcShop.
	 */
	public static void getGameGoodsQuotas(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					List<String> goodsIdsList = params.getStringList("goodsIds");
					String currencyGroupId = params.getString("currencyGroupId");
					JSONObject recipientInfoJson = params.getJsonObject("recipientInfo");

					JSONObject recipientInfoForReply = null;
					Map<String, Object> recipientInfoMap = null;

					if(recipientInfoJson != null) {
						recipientInfoMap = new HashMap<String, Object>();

						// Uses the same normalization as getPaymentGoodsQuotas, so a non-numeric
						// game_server_id aborts the call with NumberFormatException before NcShop
						// is reached.
						if(!recipientInfoJson.isNull("game_server_id")) {
							recipientInfoMap.put("game_server_id", Integer.parseInt(recipientInfoJson.getString("game_server_id")));
						}

						if(!recipientInfoJson.isNull("char_key")) {
							recipientInfoMap.put("char_key", recipientInfoJson.getString("char_key"));
						}

						if(!recipientInfoJson.isNull("char_name")) {
							recipientInfoMap.put("char_name", recipientInfoJson.getString("char_name"));
						}

						recipientInfoForReply = new JSONObject(recipientInfoMap);
					}

					final JSONObject finalRecipientInfoForReply = recipientInfoForReply;
					NcShop.getGameGoodsQuotas(goodsIdsList, currencyGroupId, recipientInfoMap, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							if(result.getData() != null) {
								if(finalRecipientInfoForReply != null) {
									result.getData().put("recipient_info", finalRecipientInfoForReply);
								} else {
									result.getData().put("recipient_info", JSONObject.NULL);
								}
							}

							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException | NumberFormatException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetGameGoodsQuotas, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Fetches the abnormal-refund policy info. No key other than the metadata is read from the
	 * parameters.
	 */
	public static void getAbnormalRefundPolicyInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					NcShop.getAbnormalRefundPolicyInfo(new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetAbnormalRefundPolicyInfo, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Requests a page of warehouse items, passing pageIndex and pageSize as read and handing the
	 * nested parameters object to NcShop without conversion.
	 */
	public static void getMyWarehouseItems(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					int pageIndex = params.getInt("pageIndex");
					int pageSize = params.getInt("pageSize");
					NcShop.getMyWareHouseItems(params.getJsonObject("parameters"), pageIndex, pageSize, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetMyWarehouseItems, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Reads the caller's limit for an optional recipient. Unlike the goods methods, it copies only
	 * game_server_id and char_key, so a char_name in recipientInfo is neither sent nor echoed.
	 */
	public static void getMyLimit(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					JSONObject recipientInfoJson = params.getJsonObject("recipientInfo");

					JSONObject recipientInfoForReply = null;
					Map<String, Object> recipientInfoMap = null;

					if(recipientInfoJson != null) {
						recipientInfoMap = new HashMap<String, Object>();

						if(!recipientInfoJson.isNull("game_server_id")) {
							recipientInfoMap.put("game_server_id", Integer.parseInt(recipientInfoJson.getString("game_server_id")));
						}

						if(!recipientInfoJson.isNull("char_key")) {
							recipientInfoMap.put("char_key", recipientInfoJson.getString("char_key"));
						}

						recipientInfoForReply = new JSONObject(recipientInfoMap);
					}

					final JSONObject finalRecipientInfoForReply = recipientInfoForReply;
					NcShop.getMyLimit(recipientInfoMap, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							if(result.getData() != null) {
								if(finalRecipientInfoForReply != null) {
									result.getData().put("recipient_info", finalRecipientInfoForReply);
								} else {
									result.getData().put("recipient_info", JSONObject.NULL);
								}
							}

							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException | NumberFormatException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetMyLimit, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Registers the limit named by limitId, using the same two-key recipient normalization and
	 * recipient_info echo as getMyLimit.
	 */
	public static void registerMyLimit(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					String limitId = params.getString("limitId");
					JSONObject recipientInfoJson = params.getJsonObject("recipientInfo");

					JSONObject recipientInfoForReply = null;
					Map<String, Object> recipientInfoMap = null;

					if(recipientInfoJson != null) {
						recipientInfoMap = new HashMap<String, Object>();

						if(!recipientInfoJson.isNull("game_server_id")) {
							recipientInfoMap.put("game_server_id", Integer.parseInt(recipientInfoJson.getString("game_server_id")));
						}

						if(!recipientInfoJson.isNull("char_key")) {
							recipientInfoMap.put("char_key", recipientInfoJson.getString("char_key"));
						}

						recipientInfoForReply = new JSONObject(recipientInfoMap);
					}

					final JSONObject finalRecipientInfoForReply = recipientInfoForReply;
					NcShop.registerMyLimit(limitId, recipientInfoMap, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							if(result.getData() != null) {
								if(finalRecipientInfoForReply != null) {
									result.getData().put("recipient_info", finalRecipientInfoForReply);
								} else {
									result.getData().put("recipient_info", JSONObject.NULL);
								}
							}

							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException | NumberFormatException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_RegisterMyLimit, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Unlike every other method in this class, getLimits does not post to the UI thread. Parsing
	 * and the NcShop call run on whichever thread invoked it.
	 */
	public static void getLimits(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		try {
			SdkParams params = new SdkParams(jsonParamsString);
			NcShop.getLimits(new NcCallback() {
				@Override
				public void onCompleted(NcResult result) {
					UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
				}
			}, params.getMetaData());
		} catch(JSONException e) {
			UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetLimits, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
		}
	}

	/**
	 * Fetches the goods list for displayKey in currencyGroupId, using the same three-key recipient
	 * normalization and recipient_info echo as getPaymentGoodsQuotas.
	 */
	public static void getGameGoodsListForDisplay(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					String displayKey = params.getString("displayKey");
					String currencyGroupId = params.getString("currencyGroupId");
					JSONObject recipientInfoJson = params.getJsonObject("recipientInfo");

					JSONObject recipientInfoForReply = null;
					Map<String, Object> recipientInfoMap = null;

					if(recipientInfoJson != null) {
						recipientInfoMap = new HashMap<String, Object>();

						if(!recipientInfoJson.isNull("game_server_id")) {
							recipientInfoMap.put("game_server_id", Integer.parseInt(recipientInfoJson.getString("game_server_id")));
						}

						if(!recipientInfoJson.isNull("char_key")) {
							recipientInfoMap.put("char_key", recipientInfoJson.getString("char_key"));
						}

						if(!recipientInfoJson.isNull("char_name")) {
							recipientInfoMap.put("char_name", recipientInfoJson.getString("char_name"));
						}

						recipientInfoForReply = new JSONObject(recipientInfoMap);
					}

					final JSONObject finalRecipientInfoForReply = recipientInfoForReply;
					NcShop.getGameGoodsListForDisplay(displayKey, currencyGroupId, recipientInfoMap, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							if(result.getData() != null) {
								if(finalRecipientInfoForReply != null) {
									result.getData().put("recipient_info", finalRecipientInfoForReply);
								} else {
									result.getData().put("recipient_info", JSONObject.NULL);
								}
							}

							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException | NumberFormatException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetGameGoodsListForDisplay, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
}
