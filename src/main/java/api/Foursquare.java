/*
 * Wraps Foursquare v2 calls and the OAuth flow that gets the user token they send. The constructor
 * restores only a token from the "foursquare-auth" preferences, so isAuthorized has no expiry to
 * check. get and post send through the shared send with the token and unwrap the reply with
 * getResponse, which fails unless the meta code is "200". The FoursquareAuth dialog loads the
 * authenticate page and catches the redirect to the callback URL. It trades the code for a token
 * on a worker thread and saves the token when run is called again on the handler thread.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foursquare API.
 */
public class Foursquare extends Social {

    private String clientId, clientSecret, callbackURL, token;

    /**
     * Creates a Foursquare API instance. After user authorizes your application
     * you will get authentication token, that can be used to act on behalf of user.
     */
    public Foursquare(Context context, String clientId, String clientSecret, String callbackURL) {
        super(context);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.callbackURL = callbackURL;
        SharedPreferences prefs = context.getSharedPreferences("foursquare-auth", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
    }

    private static JSONObject getResponse(String resp) throws JSONException {
        JSONObject json = new JSONObject(resp);
        // meta.code is compared as a string; any other value, such as "401", raises
        // IllegalArgumentException without detail, and a missing meta or response object makes
        // JSONObject throw JSONException.
        if (!"200".equals(json.getJSONObject("meta").getString("code"))) throw new IllegalArgumentException();
        return json.getJSONObject("response");
    }

    public JSONObject get(String method, Object... params) throws Exception {
        return getResponse(send(false, "https://api.foursquare.com/v2/" + method, params, token));
    }

    public boolean isAuthorized() {
        return token != null;
    }

    public JSONObject post(String method, Object... params) throws Exception {
        return getResponse(send(true, "https://api.foursquare.com/v2/" + method, params, token));
    }

    public Dialog showAuthorization() {
        return new FoursquareAuth();
    }

    private class FoursquareAuth extends Authorization {

        private String code;

        public FoursquareAuth() {
            token = null; // force authorization
            loadUrl("https://foursquare.com/oauth2/authenticate?client_id=" + clientId + "&response_type=code&redirect_uri=" + URLEncoder.encode(callbackURL) + "&display=touch");
        }

        @Override
        void pageStarted(WebView webView, String url) {
            // Detection is a prefix match, so the callback URL must be the exact start of the URL
            // the server redirects to.
            if (url.startsWith(callbackURL)) {
                webView.stopLoading();
                // A redirect without a code parameter cancels the dialog instead of starting the
                // exchange.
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
            // On the second pass, on the handler thread, a failed exchange stops here after
            // showing the error and cancelling.
            if (handleException()) return;
            if (token == null) {
                try {
                    String uri = "https://foursquare.com/oauth2/access_token?client_id=" + clientId + "&client_secret=" + clientSecret + "&grant_type=authorization_code&redirect_uri=" + URLEncoder.encode(callbackURL) + "&code=" + code;
                    // The exchange is a GET with every value in the query string, since null
                    // params and a null token add nothing more; the reply is plain JSON whose
                    // access_token is read directly, not through getResponse.
                    JSONObject json = new JSONObject(send(false, uri, null, null));
                    token = json.getString("access_token");
                    postHandler(null);
                } catch (Throwable ex) {
                    postHandler(ex);
                }
            } else {
                dismiss("foursquare-auth", "token", token);
            }
        }
    }
}
