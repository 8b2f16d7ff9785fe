/*
 * Part of the platform's stand-in server: the payment service. Orders (pay/try) get a payment id
 * and are completed with the store's proof: the purchase data must name the order's goods and
 * carry its payment id in the developer payload. It also answers payment info, goods quotas,
 * purchase limits, the warehouse of goods bought, and the refunded payments ("rebilling") of
 * platform-data.json, which a re-payment (an order with the refunded one as parent) settles.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Payments {
    static final int INVALID_PARAM = 6800;
    static final int DATA_MISMATCH = 6801;
    static final int PAYMENT_ID_NOT_EXIST = 6805;

    private static class Payment {
        final String mId = Accounts.random();
        final String mGameAccountId;
        final JSONObject mOrder;
        boolean mCompleted;
        boolean mRefunded;

        Payment(String gameAccountId, JSONObject order) {
            mGameAccountId = gameAccountId;
            mOrder = order;
        }

        JSONObject info() throws JSONException {
            return new JSONObject().put("payment_id", mId).put("pg_goods_key", mOrder.optString("pg_goods_key"))
                    .put("pg_goods_type", mOrder.optInt("pg_goods_type", 1)).put("pg_goods_name", mOrder.optString("pg_goods_name"))
                    .put("payment_amount", mOrder.optLong("payment_amount")).put("currency_code", mOrder.optString("currency_code"))
                    .put("delivery_status", mCompleted ? 2 : 1);
        }
    }

    private final Accounts mAccounts;
    private final Map<String, Payment> mPayments = new LinkedHashMap<>();
    private final JSONObject mQuotas;
    private final JSONArray mLimits;
    private final int mRebillingLimit;
    /** Game account → registered limit id. */
    private final Map<String, String> mMyLimits = new HashMap<>();
    /** Currency group → the goods bought with it. */
    private final JSONObject mGameGoods;

    Payments(PlatformServer server, Accounts accounts, JSONObject data) throws JSONException {
        mAccounts = accounts;
        JSONObject payment = data.getJSONObject("payment");
        mQuotas = payment.getJSONObject("quotas");
        mLimits = payment.getJSONArray("limits");
        mRebillingLimit = payment.getInt("rebilling_limit");
        mGameGoods = payment.getJSONObject("game_goods");
        JSONArray refunded = payment.getJSONArray("refunded");
        for (int i = 0; i < refunded.length(); i++) {
            JSONObject order = refunded.getJSONObject(i);
            Payment refundedPayment = new Payment(order.getString("game_account_id"), order);
            refundedPayment.mCompleted = true;
            refundedPayment.mRefunded = true;
            mPayments.put(refundedPayment.mId, refundedPayment);
        }

        server.route("POST", "/mpay/v1\\.0/payment/try", call -> {
            String gameAccountId = mAccounts.gameAccountId(call.token());
            Payment order = new Payment(gameAccountId, call.params());
            mPayments.put(order.mId, order);
            return new JSONObject().put("payment_id", order.mId);
        });
        server.route("POST", "/mpay/v1\\.0/payment/complete/google(?:/unfinished)?", call -> {
            mAccounts.gameAccountId(call.token());
            Payment order = complete(call.params().optString("payment_id"), call.params().optString("data_signature"),
                    call.params().optString("purchase_data"));
            return new JSONObject().put("payment_id", order.mId).put("pg_payment_key", new JSONObject(call.params().optString("purchase_data")).optString("orderId"));
        });
        server.route("POST", "/mpay/v1\\.0/payment/promo/complete/google", call -> {
            String gameAccountId = mAccounts.gameAccountId(call.token());
            JSONObject paymentData = call.params().optJSONObject("payment_data");
            if (paymentData == null || paymentData.optString("data_signature").isEmpty()) {
                throw new PlatformServer.ServerError(400, INVALID_PARAM, "No payment data");
            }
            Payment order = new Payment(gameAccountId, call.params());
            order.mCompleted = true;
            mPayments.put(order.mId, order);
            return new JSONObject().put("pg_payment_key", new JSONObject(paymentData.getString("purchase_data")).optString("orderId"));
        });
        server.route("GET", "/mpay/v1\\.0/payment/info", call -> {
            String gameAccountId = mAccounts.gameAccountId(call.token());
            Payment order = mPayments.get(first(call.query("payment_id")));
            if (order == null || !order.mGameAccountId.equals(gameAccountId)) {
                throw new PlatformServer.ServerError(404, PAYMENT_ID_NOT_EXIST, "No payment " + call.query("payment_id"));
            }
            return order.info();
        });
        server.route("GET", "/mpay/v1\\.0/rebilling", call -> {
            JSONArray rebillings = new JSONArray();
            for (Payment order : refunded(mAccounts.gameAccountId(call.token()))) {
                rebillings.put(order.info().put("refund_date", order.mOrder.optString("refund_date")));
            }
            return new JSONObject().put("rebillings", rebillings);
        });
        server.route("GET", "/mpay/v1\\.0/rebilling/count", call -> {
            int count = refunded(mAccounts.gameAccountId(call.token())).size();
            return new JSONObject().put("count", count).put("limit", mRebillingLimit).put("is_restricted", count >= mRebillingLimit);
        });
        server.route("GET", "/mpay/v1\\.0/goods/quotas", call -> {
            String gameAccountId = mAccounts.gameAccountId(call.token());
            JSONArray goodsKeys = call.params().optJSONArray("goods_keys");
            JSONArray quotas = new JSONArray();
            for (int i = 0; goodsKeys != null && i < goodsKeys.length(); i++) {
                String goodsKey = goodsKeys.getString(i);
                int limit = mQuotas.optInt(goodsKey, -1);
                int bought = bought(gameAccountId, goodsKey).size();
                quotas.put(new JSONObject().put("goods_key", goodsKey).put("limit", limit).put("purchased", bought)
                        .put("remaining", limit < 0 ? -1 : Math.max(0, limit - bought)));
            }
            return new JSONObject().put("quotas", quotas);
        });
        server.route("GET", "/mpay/v1\\.0/game_goods/quotas", call -> {
            mAccounts.gameAccountId(call.token());
            JSONArray goodsIds = call.params().optJSONArray("goods_ids");
            JSONArray quotas = new JSONArray();
            for (int i = 0; goodsIds != null && i < goodsIds.length(); i++) {
                JSONObject goods = gameGoods(call.params().optString("currency_group_id"), goodsIds.getString(i));
                if (goods != null) {
                    quotas.put(new JSONObject().put("goods_id", goods.getString("goods_id")).put("limit", goods.getInt("quota"))
                            .put("purchased", 0).put("remaining", goods.getInt("quota")));
                }
            }
            return new JSONObject().put("currency_group_id", call.params().optString("currency_group_id")).put("quotas", quotas);
        });
        server.route("GET", "/mpay/v1\\.0/game_goods/display", call -> {
            mAccounts.gameAccountId(call.token());
            String group = call.params().optString("currency_group_id");
            JSONArray all = mGameGoods.optJSONArray(group);
            JSONArray shown = new JSONArray();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject goods = all.getJSONObject(i);
                if (goods.getJSONArray("display_keys").toString().contains("\"" + call.params().optString("display_key") + "\"")) {
                    shown.put(new JSONObject().put("goods_id", goods.getString("goods_id")).put("name", goods.getString("name"))
                            .put("price", goods.getInt("price")));
                }
            }
            return new JSONObject().put("display_key", call.params().optString("display_key")).put("currency_group_id", group).put("goods", shown);
        });
        server.route("GET", "/mpay/v1\\.0/limits", call -> {
            mAccounts.gameAccountId(call.token());
            return new JSONObject().put("limits", mLimits);
        });
        server.route("GET", "/mpay/v1\\.0/limits/me", call -> {
            String key = limitKey(call);
            return new JSONObject().put("limit_id", mMyLimits.containsKey(key) ? mMyLimits.get(key) : JSONObject.NULL);
        });
        server.route("POST", "/mpay/v1\\.0/limits/me", call -> {
            String limitId = call.params().optString("limit_id");
            boolean known = false;
            for (int i = 0; i < mLimits.length(); i++) {
                known |= mLimits.getJSONObject(i).getString("limit_id").equals(limitId);
            }
            if (!known) {
                throw new PlatformServer.ServerError(400, INVALID_PARAM, "No limit " + limitId);
            }
            mMyLimits.put(limitKey(call), limitId);
            return new JSONObject().put("limit_id", limitId);
        });
        server.route("GET", "/mpay/v1\\.0/warehouse/items", call -> {
            List<Payment> bought = bought(mAccounts.gameAccountId(call.token()), null);
            int pageIndex = call.params().optInt("page_index");
            int pageSize = Math.max(1, call.params().optInt("page_size", 10));
            JSONArray items = new JSONArray();
            for (int i = pageIndex * pageSize; i < Math.min(bought.size(), (pageIndex + 1) * pageSize); i++) {
                Payment order = bought.get(i);
                items.put(new JSONObject().put("payment_id", order.mId).put("goods_key", order.mOrder.optString("pg_goods_key"))
                        .put("goods_name", order.mOrder.optString("pg_goods_name")));
            }
            return new JSONObject().put("items", items).put("total_count", bought.size()).put("page_index", pageIndex).put("page_size", pageSize);
        });
    }

    /** A goods of a game currency group, null when there is none. */
    private JSONObject gameGoods(String group, String goodsId) throws JSONException {
        JSONArray all = mGameGoods.optJSONArray(group);
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getString("goods_id").equals(goodsId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static String first(List<String> values) {
        return values.isEmpty() ? "" : values.get(0);
    }

    /** The limit's owner: the game account and the recipient's server and character. */
    private String limitKey(PlatformServer.Call call) throws PlatformServer.ServerError {
        return mAccounts.gameAccountId(call.token()) + "/" + call.params().optInt("game_server_id") + "/" + call.params().optString("char_key");
    }

    /** Completes an order with a purchase of its goods whose payload names it. */
    private Payment complete(String paymentId, String signature, String purchaseData) throws PlatformServer.ServerError, JSONException {
        Payment order = mPayments.get(paymentId);
        if (order == null) {
            throw new PlatformServer.ServerError(404, PAYMENT_ID_NOT_EXIST, "No payment " + paymentId);
        }
        // This step only checks that the signature is present. Google Play signs purchase data so
        // that a server can verify it against the app's public key, and this code never does that
        // check.
        if (signature.isEmpty() || purchaseData.isEmpty()) {
            throw new PlatformServer.ServerError(400, INVALID_PARAM, "No purchase data");
        }
        JSONObject purchase = new JSONObject(purchaseData);
        String payload = purchase.optString("developerPayload");
        if (!purchase.optString("productId").equals(order.mOrder.optString("pg_goods_key"))
                || payload.isEmpty() || !new JSONObject(payload).optString("pid").equals(paymentId)) {
            throw new PlatformServer.ServerError(400, DATA_MISMATCH, "The purchase is not of payment " + paymentId);
        }
        order.mCompleted = true;
        Payment parent = mPayments.get(order.mOrder.optString("parent_payment_id"));
        if (parent != null) {
            parent.mRefunded = false;
        }
        return order;
    }

    private List<Payment> refunded(String gameAccountId) {
        List<Payment> refunded = new ArrayList<>();
        for (Payment order : mPayments.values()) {
            if (order.mRefunded && order.mGameAccountId.equals(gameAccountId)) {
                refunded.add(order);
            }
        }
        return refunded;
    }

    /** The completed payments of an account, of one goods key or of all. */
    private List<Payment> bought(String gameAccountId, String goodsKey) {
        List<Payment> bought = new ArrayList<>();
        for (Payment order : mPayments.values()) {
            if (order.mCompleted && !order.mRefunded && order.mGameAccountId.equals(gameAccountId)
                    && (goodsKey == null || goodsKey.equals(order.mOrder.optString("pg_goods_key")))) {
                bought.add(order);
            }
        }
        return bought;
    }
}
