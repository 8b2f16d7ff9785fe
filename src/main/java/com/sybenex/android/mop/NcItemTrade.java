package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Locale;

/**
 * <pre>
 * The item trade: calls of the item-trade API ("/itemtrade/…") through the API gate with the
 * session, the body as the request's parameters; the server's data or error comes back.
 * </pre>
 */
public class NcItemTrade {
    private static final String TAG = "NcItemTrade";
    private static final String API_PATH = "/itemtrade/";
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};

    public static void callApi(String httpMethod, String path, JSONObject body, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "callApi", NcDomain.NcItemTrade_CallApi);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("httpMethod=%s, path=%s, body=%s", httpMethod, path, body);
        validate.addValidator(new NotEmptyValidator("httpMethod", httpMethod));
        if (!validate.isValid()) {
            return;
        }
        int method = Arrays.asList(METHODS).indexOf(httpMethod.toUpperCase(Locale.US));
        if (method < 0) {
            wrapped.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER, "Unknown http method " + httpMethod));
            return;
        }
        if (path == null || !path.startsWith(API_PATH) || path.contains("..")) {
            wrapped.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.ITEM_TRADE_INVALID_API_PATH, "Not an item-trade API path: " + path));
            return;
        }
        ItemTradeManager.get().requestWithSession(method, path, body, wrapped, metaData);
    }

    /** The item trade's requests, with the session handling of the managers. */
    private static class ItemTradeManager extends BaseManager {
        private static final ItemTradeManager INSTANCE = new ItemTradeManager();

        static ItemTradeManager get() {
            return INSTANCE;
        }
    }
}
