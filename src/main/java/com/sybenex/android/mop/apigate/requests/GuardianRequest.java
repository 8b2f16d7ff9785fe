/*
 * Builds the one GET of the guardian policies, authorized as the app with no token value and with
 * no parameters.
 */
package com.sybenex.android.mop.apigate.requests;

import com.android.volley.Request;
import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;

/**
 * The request of the guardian policies.
 */
public class GuardianRequest {
    public static BaseHttpRequest getPolicies(BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Request.Method.GET, "/guardian/v1.0/policies", null, new NcAccessToken(NcAccessToken.Type.APP, null), listener);
    }
}
