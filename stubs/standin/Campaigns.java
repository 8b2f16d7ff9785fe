/*
 * Part of the platform's stand-in server: the campaigns of each placement, from
 * platform-data.json, and the pages of its web campaigns.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Campaigns {
    Campaigns(PlatformServer server, Accounts accounts, JSONObject data) throws JSONException {
        final JSONObject placements = data.getJSONObject("campaigns");
        server.route("GET", "/campaign/v1\\.0/placements/([^/;]+)/campaigns", call -> {
            accounts.gameAccountId(call.token());
            JSONArray campaigns = placements.optJSONArray(call.path(1));
            return new JSONObject().put("placement", call.path(1)).put("campaigns", campaigns == null ? new JSONArray() : campaigns);
        });
        server.route("GET", "/campaign/pages/([^/;]+)", call -> new PlatformServer.Html("<html><body><h1>" + call.path(1)
                + "</h1><p>Win double gems this week!</p><a href=\"https://example.com/event\">See the event</a></body></html>"));
    }
}
