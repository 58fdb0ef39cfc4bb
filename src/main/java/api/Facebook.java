/*
 * Wraps Graph API calls for one app and runs the login flow that obtains the user token they send.
 * The constructor restores a token and an expiry time from the "facebook-auth" preferences. get
 * and post prefix the method with the Graph base URL and hand the stored token to the shared send.
 * showAuthorization opens a FacebookAuth dialog that clears the token, loads the OAuth page and
 * catches the redirect to the success URL. It then exchanges the returned code for a token on a
 * worker thread and, when run executes again on the handler thread, saves the token and expiry.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;

/**
 * Facebook API.
 */
public class Facebook extends Social {

    /**
     * Redirect target given to the OAuth dialog; a page start whose URL begins with this string
     * marks the end of the login.
     */
    private final String siteUrl = "https://www.facebook.com/connect/login_success.html";

    private String appId, appSecret, token;
    /**
     * Absolute expiry in epoch milliseconds; 0 when nothing was stored, which makes isAuthorized
     * return false.
     */
    private long expires;

    /**
     * Creates a Facebook API instance. You must use your application id
     * and secret key to get access token from Facebook.
     */
    public Facebook(Context context, String appId, String appSecret) {
        super(context);
        this.appId = appId;
        this.appSecret = appSecret;
        SharedPreferences prefs = context.getSharedPreferences("facebook-auth", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        expires = prefs.getLong("expires", 0L);
    }

    /**
     * Returns the text after name up to the next '&' or the end of s, or null when name is absent.
     * Example: for "access_token=abc&expires=3600" and "expires=", i is 17 and j is 25, no '&'
     * follows, so "3600" is returned.
     */
    private static String getParam(String s, String name) {
        int i = s.indexOf(name);
        if (i == -1) return null;
        int j = i + name.length();
        i = s.indexOf('&', j);
        if (i == -1) return s.substring(j);
        return s.substring(j, i);
    }

    public String get(String method, Object... params) throws Exception {
        return send(false, "https://graph.facebook.com/" + method, params, token);
    }

    /**
     * Checks if user authorization was already done, so it can be skipped.
     */
    public boolean isAuthorized() {
        return token != null && expires >= System.currentTimeMillis();
    }

    public String post(String method, Object... params) throws Exception {
        return send(true, "https://graph.facebook.com/" + method, params, token);
    }

    public Dialog showAuthorization(String scope) {
        return new FacebookAuth(scope);
    }

    private class FacebookAuth extends Authorization {

        private String code;

        public FacebookAuth(String scope) {
            token = null; // force authorization
            loadUrl("https://m.facebook.com/dialog/oauth?client_id=" + appId + "&redirect_uri=" + URLEncoder.encode(siteUrl) + "&scope=" + scope);
        }

        @Override
        void pageStarted(WebView webView, String url) {
            // Only the redirect is intercepted and other pages keep loading in the WebView; a
            // redirect without a code parameter is treated as a refused login and cancels the
            // dialog.
            if (url.startsWith(siteUrl)) {
                webView.stopLoading();
                code = Uri.parse(url).getQueryParameter("code");
                if (code != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                    // Removing the WebView uncovers the progress spinner behind it while the code
                    // exchange runs on the new thread.
                    new Thread(this).start();
                } else {
                    cancel();
                }
            }
        }

        @Override
        public void run() {
            // run executes twice: first on the worker thread with token null to fetch the token,
            // then through postHandler on the handler thread, where a failure stops here and a set
            // token is saved.
            if (handleException()) return;
            if (token == null) {
                try {
                    String uri = "https://graph.facebook.com/oauth/access_token?client_id=" + appId + "&redirect_uri=" + Uri.parse(siteUrl) + "&client_secret=" + appSecret + "&code=" + code;
                    String r = send(false, uri, null, null);
                    token = getParam(r, "access_token=");
                    // The reply gives the lifetime in seconds, so expires=3600 puts the expiry
                    // 3,600,000 ms after now; a missing field makes parseLong throw, which is
                    // reported through postHandler.
                    expires = System.currentTimeMillis() + Long.parseLong(getParam(r, "expires=")) * 1000L;
                    postHandler(null);
                } catch (Throwable ex) {
                    postHandler(ex);
                }
            } else {
                dismiss("facebook-auth", "token", token, "expires", expires);
            }
        }
    }
}
