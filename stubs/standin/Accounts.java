/*
 * Part of the platform's stand-in server: accounts, the two-step session login, sessions (verify,
 * refresh, logout), guest and authn tokens, and game account moves. The accounts of
 * platform-data.json sign in by their identities ("provider:id"); a provider's token is that
 * provider's id, and an unknown one becomes a new account. Tokens that the server issued (guest
 * tokens, authn tokens of its login pages and sessions) log in as their account. An account can link
 * another provider's identity.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Accounts {
    static final int ACCOUNT_NOT_FOUND = 3002;
    static final int KEY_NOT_FOUND = 3010;
    static final int SESSION_TIMEOUT = 3100;
    static final int SESSION_INVALID = 3101;
    static final int TOKEN_INVALID = 3303;
    static final int SESSION_PERSISTENT = 3325;
    static final int EXTERNAL_ASSOCIATION_EXISTS = 3329;
    static final int IDENTICAL_USER = 3780;
    static final int NEED_SIGNUP = 24900;
    private static final long DEFAULT_SESSION_SECONDS = 24 * 3600;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static class Account {
        String mUserId;
        String mGameAccountId;
        String mLoginName;
        String mUserName;
        long mSessionSeconds = DEFAULT_SESSION_SECONDS;
        boolean mSignedUp = true;
        int mLoginError;

        JSONObject info() throws JSONException {
            return new JSONObject().put("user_id", mUserId).put("game_account_id", mGameAccountId)
                    .put("login_name", mLoginName).put("user_name", mUserName);
        }
    }

    /** A login: a session or a login session, with its provider. */
    private static class Login {
        final Account mAccount;
        final String mProvider;
        final boolean mPersistent;
        final String mSecret = random();
        final long mExpiresAt;

        Login(Account account, String provider, boolean persistent) {
            mAccount = account;
            mProvider = provider;
            mPersistent = persistent;
            mExpiresAt = System.currentTimeMillis() + account.mSessionSeconds * 1000;
        }
    }

    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Account> mIdentities = new HashMap<>();
    /** Tokens that the server issued → their account. */
    private final Map<String, Account> mIssuedTokens = new HashMap<>();
    private final Map<String, Login> mLoginSessions = new HashMap<>();
    private final Map<String, Login> mSessions = new HashMap<>();
    /** Transfer token secret → the account whose game account moves. */
    private final Map<String, Account> mTransfers = new HashMap<>();
    /** Sign-up session → the account that signs up. */
    private final Map<String, Account> mSignUps = new HashMap<>();
    private final Map<String, String> mTransferIds = new HashMap<>();

    Accounts(PlatformServer server, JSONObject data) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject json = accounts.getJSONObject(i);
            Account account = newAccount();
            account.mUserId = json.optString("user_id", account.mUserId);
            account.mGameAccountId = json.optString("game_account_id", account.mGameAccountId);
            account.mLoginName = json.optString("login_name", account.mLoginName);
            account.mUserName = json.optString("user_name", account.mUserName);
            account.mSessionSeconds = json.optLong("session_seconds", DEFAULT_SESSION_SECONDS);
            account.mSignedUp = json.optBoolean("signed_up", true);
            account.mLoginError = json.optInt("login_error");
            JSONArray identities = json.getJSONArray("identities");
            for (int j = 0; j < identities.length(); j++) {
                mIdentities.put(identities.getString(j), account);
            }
        }

        server.route("POST", "/sessions/v1\\.0/login_session", this::loginSession);
        server.route("POST", "/sessions/v1\\.0/login_session/([^/;]+);finish", this::loginFinish);
        server.route("POST", "/sessions/v1\\.0/guest_token", call -> {
            String token = random();
            Account account = newAccount();
            account.mUserName = "Guest " + account.mUserId;
            mIdentities.put("guest:" + token, account);
            return new JSONObject().put("authn_token", token);
        });
        server.route("GET", "/sessions/v1\\.0/([^/;]+)", call -> {
            Login login = session(call.path(1));
            return login.mAccount.info().put("external_account", new JSONObject().put("auth_provider_code", login.mProvider));
        });
        server.route("PUT", "/sessions/v1\\.0/([^/;]+)", this::refresh);
        server.route("DELETE", "/sessions/v1\\.0/([^/;]+)", call -> {
            mSessions.remove(call.path(1));
            return new JSONObject();
        });
        server.route("POST", "/sessions/v1\\.0/([^/;]+)/authn_token", call -> {
            String token = random();
            mIssuedTokens.put(token, session(call.path(1)).mAccount);
            return new JSONObject().put("authn_token", token);
        });
        server.route("GET", "/users/v1\\.0/me/game_accounts/move;check", call -> {
            session(call.token());
            return new JSONObject().put("is_user_changeable", 1);
        });
        server.route("POST", "/users/v1\\.0/me/game_accounts/move;start", call -> {
            Account account = session(call.token()).mAccount;
            String tokenId = random();
            String tokenSecret = random().substring(0, 8).toUpperCase();
            mTransfers.put(tokenSecret, account);
            mTransferIds.put(tokenSecret, tokenId);
            return new JSONObject().put("token_id", tokenId).put("token_secret", tokenSecret);
        });
        server.route("POST", "/users/v1\\.0/me/game_accounts/move;end", this::moveEnd);
        server.route("GET", "/users/v1\\.0/me/game_accounts/([^/;]+)", call -> {
            session(call.token());
            Account source = mTransfers.get(call.path(1));
            if (source == null) {
                throw new PlatformServer.ServerError(404, KEY_NOT_FOUND, "No transfer code " + call.path(1));
            }
            return new JSONObject().put("game_account_id", source.mGameAccountId)
                    .put("user_name", source.mUserName).put("login_name", source.mLoginName);
        });
        server.route("POST", "/users/v1\\.0/me/external_account/link", call -> {
            Account account = session(call.token()).mAccount;
            String provider = call.params().optString("auth_provider_code");
            String identity = provider + ":" + providerId(call.params().optString("authn_token"));
            Account linked = mIdentities.get(identity);
            if (linked != null && linked != account) {
                throw new PlatformServer.ServerError(409, EXTERNAL_ASSOCIATION_EXISTS, identity + " belongs to another account");
            }
            mIdentities.put(identity, account);
            return new JSONObject();
        });
    }

    private Account newAccount() {
        Account account = new Account();
        int number = 2001 + mAccounts.size();
        account.mUserId = "U-" + number;
        account.mGameAccountId = "G-" + number;
        account.mLoginName = "user" + number + "@example.com";
        account.mUserName = "User " + number;
        mAccounts.add(account);
        return account;
    }

    static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A session's login: 3101 when unknown, 3325 (persistent) or 3100 once expired. */
    private Login session(String session) throws PlatformServer.ServerError {
        Login login = mSessions.get(session);
        if (login == null) {
            throw new PlatformServer.ServerError(401, SESSION_INVALID, "Invalid session");
        }
        if (System.currentTimeMillis() > login.mExpiresAt) {
            throw login.mPersistent ? new PlatformServer.ServerError(401, SESSION_PERSISTENT, "Session refresh needed")
                    : new PlatformServer.ServerError(401, SESSION_TIMEOUT, "Session timed out");
        }
        return login;
    }

    /** The account of an authn token of a provider: its identity, or the token that was issued. */
    private Account account(String provider, String token) throws PlatformServer.ServerError {
        if (token.isEmpty()) {
            throw new PlatformServer.ServerError(400, TOKEN_INVALID, "Empty authn token");
        }
        Account issued = mIssuedTokens.remove(token);
        if (issued != null) {
            return issued;
        }
        if (provider.isEmpty() || provider.equals("np:account")) {
            throw new PlatformServer.ServerError(401, TOKEN_INVALID, "Invalid authn token");
        }
        if (provider.equals("guest")) {
            Account account = mIdentities.get("guest:" + token);
            if (account == null) {
                throw new PlatformServer.ServerError(404, ACCOUNT_NOT_FOUND, "No guest account for the token");
            }
            return account;
        }
        String identity = provider + ":" + providerId(token);
        Account account = mIdentities.get(identity);
        if (account == null) {
            account = newAccount();
            mIdentities.put(identity, account);
        }
        return account;
    }

    /** The game account of a session's user. */
    String gameAccountId(String session) throws PlatformServer.ServerError {
        return session(session).mAccount.mGameAccountId;
    }

    /** An authn token for the account of an identity, made when it is new. */
    String issueToken(String identity) {
        Account account = mIdentities.get(identity);
        if (account == null) {
            account = newAccount();
            mIdentities.put(identity, account);
        }
        String token = random();
        mIssuedTokens.put(token, account);
        return token;
    }

    /** Signs the account of a sign-up session up and answers a login token; null when unknown. */
    String signUp(String signupSession) {
        Account account = mSignUps.remove(signupSession);
        if (account == null) {
            return null;
        }
        account.mSignedUp = true;
        String token = random();
        mIssuedTokens.put(token, account);
        return token;
    }

    /** A provider token as the SDK sends it: plain, or Base64 of "id_token=…", "token=…" or "server_auth_code=…". */
    private static String providerId(String token) {
        try {
            // The provider token is not checked with the provider here. Its text is taken as the
            // provider's account id, either as sent or as the part after "=" once Base64 is
            // decoded. A Google ID token, by contrast, is a signed JWT that names its user only
            // after its signature is verified.
            String decoded = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
            if (decoded.startsWith("id_token=") || decoded.startsWith("token=") || decoded.startsWith("server_auth_code=")) {
                return decoded.substring(decoded.indexOf('=') + 1);
            }
        } catch (IllegalArgumentException notBase64) {
            // a plain token
        }
        return token;
    }

    private Object loginSession(PlatformServer.Call call) throws PlatformServer.ServerError, JSONException {
        JSONObject params = call.params();
        String provider = params.optString("auth_provider_code");
        Account account = account(provider, params.optString("authn_token"));
        if (!account.mSignedUp) {
            String signupSession = random();
            mSignUps.put(signupSession, account);
            throw new PlatformServer.ServerError(403, NEED_SIGNUP, "Sign-up needed").with("signup_session", signupSession);
        }
        if (account.mLoginError != 0) {
            throw new PlatformServer.ServerError(403, account.mLoginError, "Login refused");
        }
        String loginSession = random();
        mLoginSessions.put(loginSession, new Login(account, provider, params.optBoolean("is_persistent")));
        return new JSONObject().put("session", loginSession).put("login_session_id", loginSession.substring(0, 8));
    }

    private Object loginFinish(PlatformServer.Call call) throws PlatformServer.ServerError, JSONException {
        Login loginSession = mLoginSessions.get(call.token());
        if (loginSession == null || !call.token().startsWith(call.path(1))) {
            throw new PlatformServer.ServerError(401, SESSION_INVALID, "Invalid login session");
        }
        mLoginSessions.remove(call.token());
        String provider = loginSession.mProvider.isEmpty() || loginSession.mProvider.equals("np:account") ? "plaync" : loginSession.mProvider;
        return newSession(new Login(loginSession.mAccount, provider, loginSession.mPersistent));
    }

    private JSONObject newSession(Login login) throws JSONException {
        String session = random();
        mSessions.put(session, login);
        return login.mAccount.info().put("session", session).put("session_secret", login.mSecret)
                .put("external_account", new JSONObject().put("auth_provider_code", login.mProvider));
    }

    /** A new session for the session's secret, expired or not; the old one ends. */
    private Object refresh(PlatformServer.Call call) throws PlatformServer.ServerError, JSONException {
        Login login = mSessions.get(call.path(1));
        if (login == null || !login.mSecret.equals(call.params().optString("session_secret"))) {
            throw new PlatformServer.ServerError(401, SESSION_INVALID, "Invalid session");
        }
        mSessions.remove(call.path(1));
        return newSession(new Login(login.mAccount, login.mProvider, login.mPersistent));
    }

    /** Moves the game account of the transfer's source onto the session's user. */
    private Object moveEnd(PlatformServer.Call call) throws PlatformServer.ServerError, JSONException {
        Account target = session(call.token()).mAccount;
        String tokenSecret = call.params().optString("token_secret");
        Account source = mTransfers.get(tokenSecret);
        String tokenId = call.params().optString("token_id");
        if (source == null || (!tokenId.isEmpty() && !tokenId.equals(mTransferIds.get(tokenSecret)))) {
            throw new PlatformServer.ServerError(400, TOKEN_INVALID, "Invalid transfer token");
        }
        if (source == target) {
            throw new PlatformServer.ServerError(400, IDENTICAL_USER, "The same user");
        }
        mTransfers.remove(tokenSecret);
        target.mGameAccountId = source.mGameAccountId;
        source.mGameAccountId = newAccount().mGameAccountId;
        return new JSONObject().put("game_account_id", target.mGameAccountId);
    }
}
