/*
 * Wraps Gowalla calls and an OAuth flow that can renew an expired token with a stored refresh
 * token instead of showing the login page again. The constructor restores the token, the refresh
 * token and the expiry from the "gowalla-auth" preferences, and keeps the preferences object so a
 * rejected refresh token can be removed later. GowallaAuth either loads the login page and waits
 * for the callback code, or starts the token request at once. In both cases run fetches a token on
 * a worker thread, then runs again on the handler thread to store all three values.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Gowalla API.
 */
public class Gowalla extends Social {

    private String apiKey, secretKey, callbackURL, token, refreshToken;
    private long expires;
    private SharedPreferences prefs;

    /**
     * Creates a Gowalla API instance. After user authorizes your application
     * you will get authentication and refresh token, that can be used to
     * act on behalf of user. When the token expires, you can
     * get a new one with this object.
     */
    public Gowalla(Context context, String apiKey, String secretKey, String callbackURL) {
        super(context);
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.callbackURL = callbackURL;
        prefs = context.getSharedPreferences("gowalla-auth", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        refreshToken = prefs.getString("refresh", null);
        expires = prefs.getLong("expires", 0L);
    }

    public String get(String method, Object... params) throws Exception {
        return send(false, "https://api.gowalla.com/" + method, params, token);
    }

    public boolean isAuthorized() {
        // The expiry is checked here, so an expired token reports false even while the refresh
        // token can still renew it.
        return token != null && expires >= System.currentTimeMillis();
    }

    public String post(String method, Object... params) throws Exception {
        return send(true, "https://api.gowalla.com/" + method, params, token);
    }

    public Dialog showAuthorization(String scope) {
        return new GowallaAuth(scope);
    }

    private class GowallaAuth extends Authorization {

        private String code;

        public GowallaAuth(String scope) {
            token = null; // force authorization
            // Without a refresh token the user must log in; with one, the dialog is still shown
            // but no page is loaded, and the renewal starts immediately.
            if (refreshToken == null) {
                loadUrl("https://gowalla.com/api/oauth/new?client_id=" + apiKey + "&response_type=code&redirect_uri=" + URLEncoder.encode(callbackURL) + "&scope=" + scope);
            } else {
                new Thread(this).start();
            }
        }

        @Override
        void pageStarted(WebView webView, String url) {
            // A callback without a code parameter cancels the dialog; with one, the WebView is
            // removed to show the spinner and the exchange starts on a worker thread.
            if (url.startsWith(callbackURL)) {
                webView.stopLoading();
                code = Uri.parse(url).getQueryParameter("code");
                if (code != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                    new Thread(this).start();
                } else {
                    cancel();
                }
            }
        }

        @Override
        public void run() {
            // On the second pass, on the handler thread, a failure stops here after showing the
            // error and cancelling.
            if (handleException()) return;
            if (token == null) {
                try {
                    // post is called while token is null, so no oauth_token is added and all
                    // values go in a url-encoded POST body; code stays null on the refresh path,
                    // which the catch below relies on.
                    JSONObject json = new JSONObject(refreshToken == null
                        ? post("api/oauth/token", "client_id", apiKey, "client_secret", secretKey, "grant_type", "authorization_code", "redirect_uri", callbackURL, "code", code)
                        : post("api/oauth/token", "client_id", apiKey, "client_secret", secretKey, "grant_type", "refresh_token", "refresh_token", refreshToken));
                    token = json.getString("access_token");
                    // The reply's refresh token replaces the stored one, and expires_in counts
                    // seconds, so a value of 7200 sets the expiry two hours after now.
                    refreshToken = json.getString("refresh_token");
                    expires = System.currentTimeMillis() + json.getLong("expires_in") * 1000L;
                    postHandler(null);
                } catch (Throwable ex) {
                    // An IOException keeps the refresh token so a later attempt can reuse it, and
                    // the login path, where code is set, never clears it.
                    if (code == null && !(ex instanceof IOException)) {
                        // The server refused the renewal, so the next authorization goes through
                        // the login page.
                        refreshToken = null;
                        prefs.edit().remove("refresh").commit();
                    }
                    postHandler(ex);
                }
            } else {
                dismiss("gowalla-auth", "token", token, "refresh", refreshToken, "expires", expires);
            }
        }
    }
}
