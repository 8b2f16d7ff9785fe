/*
 * Records user attributes and sends analytics events, each public call forwarding to the shared
 * MapManager instance. The short overloads pass null for any callback or metadata they lack, so
 * every call reaches one full variant. That variant stamps the metadata through setApiInfo with
 * TAG, the method name and an NcDomain constant, builds a Validate, records the arguments with
 * setLog, and returns early if validation fails. The attribute setters close their API log record
 * themselves through ApiLogManager. The send methods wrap the callback with ApiLogHelper and pass
 * the callback and metadata on to MapManager.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

public class NcLogger {
	/**
	 * Passed as the first argument to every setApiInfo call in the full variants, so each API log
	 * record names this class.
	 */
	private static final String TAG = "NcLogger";

	/**
	 * The private constructor stops instantiation; every member is static and the class holds no
	 * state of its own.
	 */
	private NcLogger() {

	}

	public static void setUserId(String userId) {
		setUserId(userId, null);
	}

	/**
	 * MetaData.get receives either the caller's metadata or null from the short overload.
	 * setApiInfo then stamps the result with this API's name and NcDomain.NcLogger_SetUserId.
	 * Validate is built from the metadata alone because the setters take no callback to report
	 * through.
	 */
	public static void setUserId(String userId, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "setUserId", NcDomain.NcLogger_SetUserId);
		Validate valid = new Validate(metaData);
		// setLog takes a format string plus arguments in String.format style. For example, userId
		// "u42" records "userId=u42", and a null userId records "userId=null".
		valid.setLog("userId=%s", userId);
		// On a failed check the method returns before the MapManager setter and before the end
		// call, so nothing is stored and this method does not close the record.
		if (!valid.isValid()) {
			return;
		}
		MapManager.get().setUserId(userId);
		// With no callback to carry the outcome, the setter closes its own API log record here,
		// and only after MapManager has taken the new value.
		ApiLogManager.get().end(metaData);
	}

	public static void setReferrer(String referrer) {
		setReferrer(referrer, null);
	}

	public static void setReferrer(String referrer, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "setReferrer", NcDomain.NcLogger_SetReferrer);
		Validate valid = new Validate(metaData);
		valid.setLog("referrer=%s", referrer);
		if (!valid.isValid()) {
			return;
		}
		MapManager.get().setReferrer(referrer);
		ApiLogManager.get().end(metaData);
	}

	public static void setStore(String store) {
		setStore(store, null);
	}

	public static void setStore(String store, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "setStore", NcDomain.NcLogger_SetStore);
		Validate valid = new Validate(metaData);
		valid.setLog("store=%s", store);
		if (!valid.isValid()) {
			return;
		}
		MapManager.get().setStore(store);
		ApiLogManager.get().end(metaData);
	}

	public static void setUserLevel(int userLevel) {
		setUserLevel(userLevel, null);
	}

	public static void setUserLevel(int userLevel, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "setUserLevel", NcDomain.NcLogger_SetUserLevel);
		Validate valid = new Validate(metaData);
		// %d matches the int argument, so a level of 7 records "userLevel=7".
		valid.setLog("userLevel=%d", userLevel);
		if (!valid.isValid()) {
			return;
		}
		MapManager.get().setUserLevel(userLevel);
		ApiLogManager.get().end(metaData);
	}

	public static void setUserGroup(String userGroup1, String userGroup2) {
		setUserGroup(userGroup1, userGroup2, null);
	}

	public static void setUserGroup(String userGroup1, String userGroup2, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "setUserGroup", NcDomain.NcLogger_SetUserGroup);
		Validate valid = new Validate(metaData);
		valid.setLog("userGroup1=%s, userGroup2=%s", userGroup1, userGroup2);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().setUserGroup(userGroup1, userGroup2);
		ApiLogManager.get().end(metaData);
	}

	public static void setAbInfo(Map<String, String> abInfo) {
		setAbInfo(abInfo, null);
	}

	public static void setAbInfo(Map<String, String> abInfo, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "setAbInfo", NcDomain.NcLogger_SetAbInfo);
		Validate valid = new Validate(metaData);
		// The map is formatted through its toString under %s, so every key and value appears in
		// the log record.
		valid.setLog("abInfo=%s", abInfo);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().setAbInfo(abInfo);
		ApiLogManager.get().end(metaData);
	}

	@Deprecated
	public static void sendInstallLog() {
		// The cast is required because two three-argument overloads differ only in a MetaData or
		// NcCallback third parameter. A bare null would match both, and the call would not
		// compile.
		sendInstallLog(null, null, (MetaData) null);
	}

	@Deprecated
	public static void sendInstallLog(MetaData metaData) {
		sendInstallLog(null, null, metaData);
	}

	public static void sendInstallLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber) {
		sendInstallLog(userData1AsString, userData2AsNumber, (MetaData) null);
	}

	public static void sendInstallLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, MetaData metaData) {
		sendInstallLog(userData1AsString, userData2AsNumber, null, metaData);
	}

	public static void sendInstallLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, NcCallback callback) {
		sendInstallLog(userData1AsString, userData2AsNumber, callback, null);
	}

	/**
	 * The callback is wrapped before Validate is built, so a failed check reports through the
	 * wrapped callback. Unlike the setters, this method makes no end call. It hands the wrapped
	 * callback and the stamped metadata to MapManager instead.
	 */
	public static void sendInstallLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "sendInstallLog", NcDomain.NcLogger_SendInstallLog);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		valid.setLog("userData1=%s, userData2=%s", userData1AsString, userData2AsNumber);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().sendInstallLog(userData1AsString, userData2AsNumber, callback, metaData);
	}

	@Deprecated
	public static void sendStartLog() {
		// Four nulls resolve without a cast because only one sendStartLog overload takes four
		// parameters.
		sendStartLog(null, null, null, null);
	}

	@Deprecated
	public static void sendStartLog(MetaData metaData) {
		sendStartLog(null, null, null, metaData);
	}

	public static void sendStartLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber) {
		sendStartLog(userData1AsString, userData2AsNumber, (MetaData) null);
	}

	public static void sendStartLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, MetaData metaData) {
		sendStartLog(userData1AsString, userData2AsNumber, null, metaData);
	}

	public static void sendStartLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, NcCallback callback) {
		sendStartLog(userData1AsString, userData2AsNumber, callback, null);
	}

	public static void sendStartLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "sendStartLog", NcDomain.NcLogger_SendStartLog);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		valid.setLog("userData1=%s, userData2=%s", userData1AsString, userData2AsNumber);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().sendStartLog(userData1AsString, userData2AsNumber, callback, metaData);
	}

	@Deprecated
	public static void sendEndLog() {
		// As with sendStartLog, the single four-parameter overload is the only candidate, so the
		// bare nulls are unambiguous.
		sendEndLog(null, null, null, null);
	}

	@Deprecated
	public static void sendEndLog(MetaData metaData) {
		sendEndLog(null, null, null, metaData);
	}

	public static void sendEndLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber) {
		sendEndLog(userData1AsString, userData2AsNumber, (MetaData) null);
	}

	public static void sendEndLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, MetaData metaData) {
		sendEndLog(userData1AsString, userData2AsNumber, null, metaData);
	}

	public static void sendEndLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, NcCallback callback) {
		sendEndLog(userData1AsString, userData2AsNumber, callback, null);
	}

	public static void sendEndLog(Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "sendEndLog", NcDomain.NcLogger_SendEndLog);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		valid.setLog("userData1=%s, userData2=%s", userData1AsString, userData2AsNumber);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().sendEndLog(userData1AsString, userData2AsNumber, callback, metaData);
	}

	@Deprecated
	public static void sendPurchaseLog(String itemName, String itemId, double price, String currency, MetaData metaData) {
		// The event name, both user-data maps and the callback are filled with null, and the
		// stamped metadata flows through the full variant as usual.
		sendPurchaseLog(itemName, itemId, price, currency, null, null, null, null, metaData);
	}

	@Deprecated
	public static void sendPurchaseLog(String itemName, String itemId, double price, String currency, String eventName, MetaData metaData) {
		sendPurchaseLog(itemName, itemId, price, currency, eventName, null, null, null, metaData);
	}

	public static void sendPurchaseLog(String itemName, String itemId, double price, String currency, String eventName, Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber) {
		sendPurchaseLog(itemName, itemId, price, currency, eventName, userData1AsString, userData2AsNumber, (MetaData) null);
	}

	public static void sendPurchaseLog(String itemName, String itemId, double price, String currency, String eventName, Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, MetaData metaData) {
		sendPurchaseLog(itemName, itemId, price, currency, eventName, userData1AsString, userData2AsNumber, null, metaData);
	}

	public static void sendPurchaseLog(String itemName, String itemId, double price, String currency, String eventName, Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, NcCallback callback) {
		sendPurchaseLog(itemName, itemId, price, currency, eventName, userData1AsString, userData2AsNumber, callback, null);
	}

	public static void sendPurchaseLog(String itemName, String itemId, double price, String currency, String eventName, Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "sendPurchaseLog", NcDomain.NcLogger_SendPurchaseLog);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		// The labels differ from the parameter names: itemName is logged as goodsName, itemId as
		// goodsId and eventName as campaignId. %.0f rounds half up, so a price of 9.99 records
		// "price=10" and 2.5 records "price=3".
		valid.setLog("goodsName=%s, goodsId=%s, price=%.0f, currencyCode=%s, campaignId=%s, userData1=%s, userData2=%s",
                itemName, itemId, price, currency, eventName, userData1AsString, userData2AsNumber);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().sendPurchaseLog(itemName, itemId, price, currency, eventName, userData1AsString, userData2AsNumber, callback, metaData);
	}

	@Deprecated
	public static void sendCustomLog(String eventSeq, String eventName, MetaData metaData) {
		// The deprecated forms put eventSeq and eventName in the eventGroupId and eventId
		// positions of the full variant, and fill the rest with null.
		sendCustomLog(eventSeq, eventName, null, null, null, null, null, metaData);
	}

	@Deprecated
	public static void sendCustomLog(String eventSeq, String eventName, String eventParam1AsString, String eventParam2AsString, MetaData metaData) {
		sendCustomLog(eventSeq, eventName, eventParam1AsString, eventParam2AsString, null, null, null, metaData);
	}

	@Deprecated
	public static void sendCustomLog(String eventGroupId, String eventId, String eventParam1AsString, String eventParam2AsString, Map<String, Long> eventValuePairAsNumber, MetaData metaData) {
		sendCustomLog(eventGroupId, eventId, eventParam1AsString, eventParam2AsString, eventValuePairAsNumber, null, null, metaData);
	}

	@Deprecated
	public static void sendCustomLog(String eventGroupId, String eventId, String eventParam1AsString, String eventParam2AsString, Map<String, Long> eventValuePairAsNumber, Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, MetaData metaData) {
		// Every deprecated sendCustomLog form ends here with forceSend fixed to true.
		sendCustomLog(eventGroupId, eventId, eventParam1AsString, eventParam2AsString, eventValuePairAsNumber, userData1AsString, userData2AsNumber, true, metaData);
	}

	public static void sendCustomLog(String eventGroupId, String eventId, String eventParam1AsString, String eventParam2AsString, Map<String, Long> eventValuePairAsNumber, Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, boolean forceSend) {
		sendCustomLog(eventGroupId, eventId, eventParam1AsString, eventParam2AsString, eventValuePairAsNumber, userData1AsString, userData2AsNumber, forceSend, (MetaData) null);
	}

	public static void sendCustomLog(String eventGroupId, String eventId, String eventParam1AsString, String eventParam2AsString, Map<String, Long> eventValuePairAsNumber, Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, boolean forceSend, MetaData metaData) {
		sendCustomLog(eventGroupId, eventId, eventParam1AsString, eventParam2AsString, eventValuePairAsNumber, userData1AsString, userData2AsNumber, forceSend, null, metaData);
	}

	public static void sendCustomLog(String eventGroupId, String eventId, String eventParam1AsString, String eventParam2AsString, Map<String, Long> eventValuePairAsNumber, Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, boolean forceSend, NcCallback callback) {
		sendCustomLog(eventGroupId, eventId, eventParam1AsString, eventParam2AsString, eventValuePairAsNumber, userData1AsString, userData2AsNumber, forceSend, callback, null);
	}

	public static void sendCustomLog(String eventGroupId, String eventId, String eventParam1AsString, String eventParam2AsString, Map<String, Long> eventValuePairAsNumber, Map<String, String> userData1AsString, Map<String, Long> userData2AsNumber, boolean forceSend, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "sendCustomLog", NcDomain.NcLogger_SendCustomLog);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		// eventGroupId is logged as name and eventId as category. The boolean forceSend prints as
		// "true" or "false" under %s.
		valid.setLog("name=%s, category=%s, param1=%s, param2=%s, values=%s, userData1=%s, userData2=%s, forceSend=%s",
                eventGroupId, eventId, eventParam1AsString, eventParam2AsString, eventValuePairAsNumber, userData1AsString, userData2AsNumber, forceSend);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().sendCustomLog(eventGroupId, eventId, eventParam1AsString, eventParam2AsString, eventValuePairAsNumber, userData1AsString, userData2AsNumber, forceSend, callback, metaData);
	}

	/**
	 * abGroup and abList are boxed Double, so null is accepted and passed through. Under %s in
	 * setLog it records as "null".
	 */
	public static void sendAbLog(String abSeq, Double abGroup, Double abList) {
		sendAbLog(abSeq, abGroup, abList, (MetaData) null);
	}

	public static void sendAbLog(String abSeq, Double abGroup, Double abList, MetaData metaData) {
		sendAbLog(abSeq, abGroup, abList, null, metaData);
	}

	public static void sendAbLog(String abSeq, Double abGroup, Double abList, NcCallback callback) {
		sendAbLog(abSeq, abGroup, abList, callback, null);
	}

	public static void sendAbLog(String abSeq, Double abGroup, Double abList, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "sendAbLog", NcDomain.NcLogger_SendAbLog);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		valid.setLog("name=%s, value1=%s, value2=%s", abSeq, abGroup, abList);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().sendAbLog(abSeq, abGroup, abList, callback, metaData);
	}

	public static void sendCampaignViewLog(String eventSeq, long viewingTimeAsSeconds) {
		sendCampaignViewLog(eventSeq, viewingTimeAsSeconds, (MetaData) null);
	}

	public static void sendCampaignViewLog(String eventSeq, long viewingTimeAsSeconds, MetaData metaData) {
		sendCampaignViewLog(eventSeq, viewingTimeAsSeconds, null, metaData);
	}

	public static void sendCampaignViewLog(String eventSeq, long viewingTimeAsSeconds, NcCallback callback) {
		sendCampaignViewLog(eventSeq, viewingTimeAsSeconds, callback, null);
	}

	/**
	 * Only eventSeq and the duration are checked and logged. The long duration formats under %d,
	 * so 30 records "duration=30".
	 */
	public static void sendCampaignViewLog(String eventSeq, long viewingTimeAsSeconds, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "sendCampaignViewLog", NcDomain.NcLogger_SendCampaignViewLog);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		// eventSeq is logged under the label campaignId, the same label the click log uses.
		valid.setLog("campaignId=%s, duration=%d", eventSeq, viewingTimeAsSeconds);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().sendCampaignViewLog(eventSeq, viewingTimeAsSeconds, callback, metaData);
	}

	public static void sendCampaignClickLog(String eventSeq) {
		sendCampaignClickLog(eventSeq, (MetaData) null);
	}

	public static void sendCampaignClickLog(String eventSeq, MetaData metaData) {
		sendCampaignClickLog(eventSeq, null, metaData);
	}

	public static void sendCampaignClickLog(String eventSeq, NcCallback callback) {
		sendCampaignClickLog(eventSeq, callback, null);
	}

	/**
	 * eventSeq is forwarded unchanged with the wrapped callback; this method does no conversion.
	 */
	public static void sendCampaignClickLog(String eventSeq, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "sendCampaignClickLog", NcDomain.NcLogger_SendCampaignClickLog);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		valid.setLog("campaignId=%s", eventSeq);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().sendCampaignClickLog(eventSeq, callback, metaData);
	}

	public static boolean setConfiguration(Map<String, Object> info) {
		return setConfiguration(info, null);
	}

	/**
	 * This is the only NcLogger method with a return value. A null info fails NotNullValidator
	 * under the name "params", and the method returns false without touching MapManager.
	 */
	public static boolean setConfiguration(Map<String, Object> info, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "setConfiguration", NcDomain.NcLogger_SetConfiguration);
		Validate valid = new Validate(metaData);
		valid.addValidator(new NotNullValidator("params", info));
		if (!valid.isValid()) {
			return false;
		}

		// The log record is closed with true before MapManager runs, so the logged outcome does
		// not depend on the value setConfiguration returns below.
		ApiLogManager.get().end(true, metaData);
		// The caller receives MapManager's own result, which may be false even though the API log
		// already recorded success.
		return MapManager.get().setConfiguration(info);
	}

	public static void sendLatencyLog() {
		sendLatencyLog((MetaData) null);
	}

	public static void sendLatencyLog(MetaData metaData) {
		sendLatencyLog(null, metaData);
	}

	public static void sendLatencyLog(NcCallback callback) {
		sendLatencyLog(callback, null);
	}

	/**
	 * No arguments are recorded because there are none, and no validator is added, so the outcome
	 * of isValid rests on Validate's own checks.
	 */
	public static void sendLatencyLog(NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "sendLatencyLog", NcDomain.NcLogger_SendLatencyLog);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().sendLatencyLog(callback, metaData);
	}

	/**
	 * There is no pushId-and-MetaData overload. The bare null therefore resolves to the single
	 * two-argument form taking an NcCallback.
	 */
	public static void sendPushLog(String pushId) {
		sendPushLog(pushId, null);
	}

	public static void sendPushLog(String pushId, NcCallback callback) {
		sendPushLog(pushId, callback, null);
	}

	public static void sendPushLog(String pushId, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "sendPushLog", NcDomain.NcLogger_SendPushLog);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		valid.setLog("pushId=%s", pushId);
		if (!valid.isValid()) {
			return;
		}

		MapManager.get().sendPushLog(pushId, callback, metaData);
	}

	/** @hide */
	static void sendSdkCustomPaymentLog(String orderId, String productId, String price, boolean isSub, String storeCode, String currency) {
		// This package-private path passes null metadata and skips setApiInfo, Validate and
		// callback wrapping.
		sendSdkCustomPaymentLog(orderId, productId, price, isSub, storeCode, currency, null);
	}

	/** @hide */
	static void sendSdkCustomPaymentLog(String orderId, String productId, String price, boolean isSub, String storeCode, String currency, MetaData metaData) {
		// The metadata reaches MapManager exactly as given, possibly null, with no API tag and no
		// validation.
		MapManager.get().sendSdkCustomPaymentLog(orderId, productId, price, isSub, storeCode, currency, metaData);
	}
}
