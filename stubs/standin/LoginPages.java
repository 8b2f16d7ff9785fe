/*
 * Part of the platform's stand-in server: its plain web pages. The login page (PLAYNC), the
 * third-party auth page and the sign-up page each post their form back here; the server issues a
 * token and redirects to the page's return URL with it. The account page links the web logout.
 */
package standin;

import java.util.List;

class LoginPages {
    private final Accounts mAccounts;

    LoginPages(PlatformServer server, Accounts accounts) {
        mAccounts = accounts;
        server.route("GET", "/login", call -> page("PLAYNC login", "/login", "PLAYNC id", "Log in",
                hidden("return_url", call.query("return_url"))));
        server.route("POST", "/login", call -> redirect(call.form("return_url"), "authn_token",
                mAccounts.issueToken("plaync:" + call.form("id"))));
        server.route("GET", "/thirdparty", call -> page("Log in with " + first(call.query("auth_provider_code")), "/thirdparty",
                "Account id", "Log in", hidden("auth_provider_code", call.query("auth_provider_code")) + hidden("return_url", call.query("return_url"))));
        server.route("POST", "/thirdparty", call -> redirect(call.form("return_url"), "authn_token",
                mAccounts.issueToken(call.form("auth_provider_code") + ":" + call.form("id"))));
        server.route("GET", "/signup/proc", call -> page("Sign up", "/signup/proc", null, "Agree and sign up",
                hidden("signup_session", call.query("signup_session")) + hidden("signup_return_url", call.query("signup_return_url"))));
        server.route("POST", "/signup/proc", call -> {
            String loginToken = mAccounts.signUp(call.form("signup_session"));
            if (loginToken == null) {
                return new PlatformServer.Redirect(call.form("signup_return_url") + "?error=" + Accounts.KEY_NOT_FOUND);
            }
            return redirect(call.form("signup_return_url"), "login_token", loginToken);
        });
        server.route("GET", "/account", call -> new PlatformServer.Html("<html><body><h1>Your account</h1>"
                + "<a href=\"ncmop://logout\">Log out</a></body></html>"));
    }

    private static PlatformServer.Redirect redirect(String returnUrl, String key, String token) {
        return new PlatformServer.Redirect(returnUrl + (returnUrl.contains("?") ? "&" : "?") + key + "=" + token);
    }

    private static String first(List<String> values) {
        return values.isEmpty() ? "" : escape(values.get(0));
    }

    private static String hidden(String name, List<String> values) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + first(values) + "\">";
    }

    private static PlatformServer.Html page(String title, String action, String field, String button, String hidden) {
        return new PlatformServer.Html("<html><body><h1>" + escape(title) + "</h1><form method=\"post\" action=\"" + action + "\">"
                + (field == null ? "" : "<label>" + field + " <input name=\"id\"></label>")
                + hidden + "<button type=\"submit\">" + button + "</button></form></body></html>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
