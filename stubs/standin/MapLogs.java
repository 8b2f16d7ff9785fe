/*
 * Part of the platform's stand-in server: the MAP log, which keeps every event it receives so that
 * a run can read them back (GET), and the latency server's route.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class MapLogs {
    static final int INVALID_APP_ID = 80001;
    static final int NO_LOGS = 80002;
    static final int INVALID_EVENT_TYPE = 80003;

    private final JSONArray mLogs = new JSONArray();

    MapLogs(PlatformServer server) {
        server.route("POST", "/map/v1\\.0/logs", call -> {
            JSONArray logs = call.params().optJSONArray("logs");
            if (logs == null || logs.length() == 0) {
                throw new PlatformServer.ServerError(400, NO_LOGS, "No logs");
            }
            for (int i = 0; i < logs.length(); i++) {
                JSONObject log = logs.getJSONObject(i);
                if (log.optString("app_id").isEmpty()) {
                    throw new PlatformServer.ServerError(400, INVALID_APP_ID, "A log without app_id");
                }
                if (log.optString("event_type").isEmpty()) {
                    throw new PlatformServer.ServerError(400, INVALID_EVENT_TYPE, "A log without event_type");
                }
            }
            synchronized (mLogs) {
                for (int i = 0; i < logs.length(); i++) {
                    mLogs.put(logs.getJSONObject(i));
                }
            }
            return new JSONObject().put("received", logs.length());
        });
        server.route("GET", "/map/v1\\.0/logs", call -> {
            synchronized (mLogs) {
                return new JSONObject().put("logs", new JSONArray(mLogs.toString()));
            }
        });
        server.route("GET", "/latency", call -> new JSONObject().put("pong", System.currentTimeMillis()));
    }
}
