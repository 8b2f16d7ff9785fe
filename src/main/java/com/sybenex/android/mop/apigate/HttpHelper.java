package com.sybenex.android.mop.apigate;

import android.util.Base64;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The request headers: the JWT of the Authorization header, the bearer form and the user agent.
 */
class HttpHelper {
    private static final String TAG = "HttpHelper";

    /**
     * A JWT signed with RS256 by the app signature (a base64 PKCS#8 private key). Its payload holds
     * the app id, the token's type and value, the time, and the request parameters under "params".
     */
    static String buildJwtHeader(NcAccessToken token, JSONObject claims, String appId, String appSignature) {
        try {
            JSONObject header = new JSONObject().put("alg", "RS256").put("typ", "JWT");
            JSONObject payload = new JSONObject();
            payload.put("app_id", appId);
            payload.put("iat", System.currentTimeMillis() / 1000);
            if (token != null) {
                payload.put("token_type", token.getType().name());
                payload.put("token", token.getValue());
            }
            payload.put("params", claims);
            String content = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
            return content + "." + sign(content, appSignature);
        } catch (JSONException e) {
            LogUtils.e(TAG, "Exception : ", e);
            return null;
        }
    }

    static String buildBearerHeader(String token) {
        return "Bearer " + token;
    }

    static String buildUserAgent() {
        return String.format("NcMobileSdk/%s (Android %s; %s; %s) %s/%s", NcDeviceUtils.getLibVersion(),
                NcDeviceUtils.getAndroidVersion(), NcDeviceUtils.getModel(), NcDeviceUtils.getManufacturer(),
                NcMobileSdk.getAppIdInternal(), NcMobileSdk.getAppVersionInternal());
    }

    /** The signature part, empty when the app signature is no usable key. */
    private static String sign(String content, String appSignature) {
        try {
            byte[] key = Base64.decode(appSignature, Base64.DEFAULT);
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return encode(signature.sign());
        } catch (Exception e) {
            LogUtils.e(TAG, "The app signature cannot sign : %s", e.toString());
            return "";
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
