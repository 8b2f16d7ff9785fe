/*
 * Part of the platform's stand-in server: the item-trade API, a list of trade items in memory
 * (first from platform-data.json) that GET reads and POST, PUT and DELETE change. Every call needs
 * a session; a new item is its seller's.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class ItemTrade {
    static final int ITEM_NOT_FOUND = 3010;

    private final Accounts mAccounts;
    private final Map<String, JSONObject> mItems = new LinkedHashMap<>();
    private int mNextId = 1;

    ItemTrade(PlatformServer server, Accounts accounts, JSONObject data) throws JSONException {
        mAccounts = accounts;
        JSONArray items = data.getJSONArray("trade_items");
        for (int i = 0; i < items.length(); i++) {
            add(items.getJSONObject(i));
        }
        server.route("GET", "/itemtrade/v1\\.0/items", call -> {
            mAccounts.gameAccountId(call.token());
            return new JSONObject().put("items", new JSONArray(mItems.values()));
        });
        server.route("POST", "/itemtrade/v1\\.0/items", call -> add(call.params().put("seller", mAccounts.gameAccountId(call.token()))));
        server.route("GET", "/itemtrade/v1\\.0/items/([^/;]+)", call -> {
            mAccounts.gameAccountId(call.token());
            return item(call.path(1));
        });
        server.route("PUT", "/itemtrade/v1\\.0/items/([^/;]+)", call -> {
            mAccounts.gameAccountId(call.token());
            JSONObject item = item(call.path(1));
            for (Iterator<String> keys = call.params().keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("item_id") && !key.equals("seller")) {
                    item.put(key, call.params().get(key));
                }
            }
            return item;
        });
        server.route("DELETE", "/itemtrade/v1\\.0/items/([^/;]+)", call -> {
            mAccounts.gameAccountId(call.token());
            return mItems.remove(item(call.path(1)).getString("item_id"));
        });
    }

    private JSONObject add(JSONObject item) throws JSONException {
        String id = "item-" + mNextId++;
        mItems.put(id, item.put("item_id", id));
        return item;
    }

    private JSONObject item(String id) throws PlatformServer.ServerError {
        JSONObject item = mItems.get(id);
        if (item == null) {
            throw new PlatformServer.ServerError(404, ITEM_NOT_FOUND, "No trade item " + id);
        }
        return item;
    }
}
