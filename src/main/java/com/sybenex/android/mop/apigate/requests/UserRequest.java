/*
 * Builds the two POSTs of the user service's market-policy step, sign-up and agreement to the
 * market policies; the policy session token authorizes each.
 */
package com.sybenex.android.mop.apigate.requests;

import com.android.volley.Request;
import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The requests of the market policy step of a login (sign-up and agreements).
 */
public class UserRequest {
    public static BaseHttpRequest signup(String policySession, HashMap<String, String> params, BaseHttpRequest.Listener listener) {
        // The string map is copied into a JSONObject that becomes the body, its keys and values
        // sent as given.
        return new NcHttpRequest(Request.Method.POST, "/users/v1.0/signup", new JSONObject(params),
                new NcAccessToken(NcAccessToken.Type.SESSION, policySession), listener);
    }

    public static BaseHttpRequest agreementsMarketPolicies(String policySession, HashMap<String, String> params, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Request.Method.POST, "/users/v1.0/me/agreements/market_policies", new JSONObject(params),
                new NcAccessToken(NcAccessToken.Type.SESSION, policySession), listener);
    }
}
