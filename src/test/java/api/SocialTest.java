/*
 * Tests the Facebook, Twitter, Foursquare and Gowalla clients under Robolectric. Each client is
 * subclassed with a send override that stores the outgoing request in requests and answers with
 * the next string from replies, so each test queues one reply per request it expects.
 * Authorization dialogs are driven by finding their WebView, feeding it a redirect URL through its
 * WebViewClient, and pumping the main looper until the dialog closes. Credentials are seeded into
 * and read back from SharedPreferences files named per service. The Twitter test recomputes the
 * HMAC-SHA1 signature itself and compares it with the one in the Authorization header.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The api classes with the HTTP exchange replaced by recorded requests and queued replies. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /** One request as Social.send would put it on the wire. */
    static class Request {
        /**
         * These mirror send's arguments, with body holding postParams; the params array is not
         * kept.
         */
        boolean post, multipart, usePostParams;
        String uri, body, authorization;
    }

    /**
     * Kept in call order, so index i is the i-th request a client made.
     */
    private final List<Request> requests = new ArrayList<>();
    private final Queue<String> replies = new ArrayDeque<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private String record(boolean post, boolean multipart, boolean usePostParams, String uri, String body, String authorization) {
        Request r = new Request();
        r.post = post; r.multipart = multipart; r.usePostParams = usePostParams; r.uri = uri; r.body = body; r.authorization = authorization;
        requests.add(r);
        // Queue.remove throws when no reply is left, so an unexpected extra request fails the test
        // instead of getting null.
        return replies.remove();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until the condition holds, while the dialog's worker thread runs. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms for up to 5 s of wall time. Idling the main looper runs the tasks
        // queued on it, so work posted there takes effect before the condition is checked.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    /**
     * The tests rely on the client's WebViewClient reacting to onPageStarted with the redirect
     * URL, as if the page had begun loading it.
     */
    private static void redirect(Dialog dialog, String url) {
        WebView web = webView(dialog.getWindow().getDecorView());
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    /**
     * Private preferences of the test activity; the same name gives the same store the clients
     * read and write.
     */
    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private Facebook facebook() {
        // "app1" and "secret1" reappear in the asserted URLs as client_id and client_secret.
        return new Facebook(activity, "app1", "secret1") {
            @Override
            String send(boolean post, boolean multipart, boolean usePostParams, String uri, String postParams, String authorization, Object[] params) {
                return record(post, multipart, usePostParams, uri, postParams, authorization);
            }
        };
    }

    private Twitter twitter() {
        // The tilde in the consumer secret is unreserved, so the signing keys checked below start
        // with "cs~&".
        return new Twitter(activity, "ck", "cs~", "app://cb") {
            @Override
            String send(boolean post, boolean multipart, boolean usePostParams, String uri, String postParams, String authorization, Object[] params) {
                return record(post, multipart, usePostParams, uri, postParams, authorization);
            }
        };
    }

    @Test
    public void encodesParametersIntoTheQueryOrTheBody() throws Exception {
        // A token that expires a minute from now makes isAuthorized true without a login; commit
        // writes synchronously, before the client reads.
        prefs("facebook-auth").edit().putString("token", "tok").putLong("expires", System.currentTimeMillis() + 60_000).commit();
        replies.addAll(Arrays.asList("a", "b", "c"));
        Facebook fb = facebook();
        assertTrue(fb.isAuthorized());

        // Expected: the token comes first, the pair with a null value is dropped, 5 becomes "5",
        // the space becomes "+", and "&", "=" and é are percent-encoded, é as its two UTF-8 bytes.
        fb.get("me/feed", "q", "a b&c=é", "skip", null, "n", 5);
        fb.post("me/feed", "message", "hi there");
        fb.post("me/photos", "source", new ByteArrayInputStream(new byte[1]), "message", "hi");

        assertEquals("https://graph.facebook.com/me/feed?oauth_token=tok&q=a+b%26c%3D%C3%A9&n=5", requests.get(0).uri);
        assertFalse(requests.get(0).post);
        assertEquals("https://graph.facebook.com/me/feed", requests.get(1).uri);
        // A plain POST carries its parameters in the body and leaves the URL bare.
        assertEquals("oauth_token=tok&message=hi+there", requests.get(1).body);
        // For the multipart upload, the stream goes in the body, while the token and the other
        // parameters stay in the query.
        assertTrue(requests.get(2).multipart);
        assertEquals("https://graph.facebook.com/me/photos?oauth_token=tok&message=hi", requests.get(2).uri);

        // An expiry one millisecond in the past makes a fresh client unauthorized.
        prefs("facebook-auth").edit().putLong("expires", System.currentTimeMillis() - 1).commit();
        assertFalse(facebook().isAuthorized());
    }

    @Test
    public void facebookLoginStoresTokenAndExpiry() throws Exception {
        // A form-encoded reply whose expiry is given in seconds.
        replies.add("access_token=T1&expires=3600");
        Dialog dialog = facebook().showAuthorization("email");
        assertEquals("https://m.facebook.com/dialog/oauth?client_id=app1&redirect_uri=https%3A%2F%2Fwww.facebook.com%2Fconnect%2Flogin_success.html&scope=email",
                shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadedUrl());
        long before = System.currentTimeMillis();
        redirect(dialog, "https://www.facebook.com/connect/login_success.html?code=C9");
        // The token exchange runs off the main thread after the redirect, and the dialog closes
        // once it is done.
        await(() -> !dialog.isShowing());

        assertTrue(requests.get(0).uri.endsWith("&client_secret=secret1&code=C9"));
        assertEquals("T1", prefs("facebook-auth").getString("token", null));
        long expires = prefs("facebook-auth").getLong("expires", 0);
        // The expiry should be the login time plus 3600 s in milliseconds; because the exact
        // moment is unknown, it is bounded by the clock before and after.
        assertTrue(expires >= before + 3_600_000 && expires <= System.currentTimeMillis() + 3_600_000);
        assertTrue(facebook().isAuthorized());
    }

    @Test
    public void foursquareUnwrapsTheResponseEnvelope() throws Exception {
        // The first reply's "response" object is unwrapped; the second carries meta code 400,
        // which get must turn into an IllegalArgumentException.
        replies.addAll(Arrays.asList("{\"meta\":{\"code\":200},\"response\":{\"venue\":\"v1\"}}", "{\"meta\":{\"code\":400},\"response\":{}}"));
        Foursquare fs = new Foursquare(activity, "id", "secret", "app://cb") {
            @Override
            String send(boolean post, boolean multipart, boolean usePostParams, String uri, String postParams, String authorization, Object[] params) {
                return record(post, multipart, usePostParams, uri, postParams, authorization);
            }
        };
        JSONObject response = fs.get("venues/v1");
        assertEquals("v1", response.getString("venue"));
        try {
            fs.get("venues/v2");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void gowallaRenewsWithTheRefreshTokenAndStoresAllThree() throws Exception {
        // Only a refresh token is stored, so showAuthorization should renew with it and close
        // without any redirect.
        prefs("gowalla-auth").edit().putString("refresh", "R0").commit();
        replies.add("{\"access_token\":\"A1\",\"refresh_token\":\"R1\",\"expires_in\":60}");
        Gowalla gowalla = new Gowalla(activity, "key", "secret", "app://cb") {
            @Override
            String send(boolean post, boolean multipart, boolean usePostParams, String uri, String postParams, String authorization, Object[] params) {
                return record(post, multipart, usePostParams, uri, postParams, authorization);
            }
        };
        Dialog dialog = gowalla.showAuthorization("read");
        await(() -> !dialog.isShowing());

        assertEquals("client_id=key&client_secret=secret&grant_type=refresh_token&refresh_token=R0", requests.get(0).body);
        assertEquals("A1", prefs("gowalla-auth").getString("token", null));
        assertEquals("R1", prefs("gowalla-auth").getString("refresh", null));
        assertTrue(gowalla.isAuthorized());
    }

    @Test
    public void twitterSignsItsCallsAndStoresTheAccessToken() throws Exception {
        // The three replies serve the request token, the access token and the timeline call, in
        // that order.
        replies.addAll(Arrays.asList("oauth_token=RT&oauth_token_secret=RS", "oauth_token=AT&oauth_token_secret=AS", "[]"));
        Dialog dialog = twitter().showAuthorization();
        WebView web = webView(dialog.getWindow().getDecorView());
        // The authorize page loads only after the request-token reply has been handled, which
        // supplies the RT token in this URL.
        await(() -> "https://api.twitter.com/oauth/authorize?oauth_token=RT".equals(shadowOf(web).getLastLoadedUrl()));
        redirect(dialog, "app://cb?oauth_token=RT&oauth_verifier=V5");
        await(() -> !dialog.isShowing());

        // The request-token call has no token secret yet, so its key is the consumer secret
        // followed by a bare "&", and there are no query parameters.
        assertSigned(requests.get(0), "POST", "https://api.twitter.com/oauth/request_token", "", "cs~&");
        // The verifier taken from the redirect must travel in the access-token request's header.
        assertTrue(requests.get(1).authorization.contains("oauth_verifier=\"V5\""));
        assertEquals("AT", prefs("twitter-auth").getString("token", null));
        assertEquals("AS", prefs("twitter-auth").getString("secret", null));

        Twitter authorized = twitter();
        assertTrue(authorized.isAuthorized());
        authorized.get("statuses/home_timeline", "count", 5, "q", "a b*");
        Request call = requests.get(2);
        // Unlike the Facebook query, a space becomes %20 and "*" becomes %2A.
        assertEquals("https://api.twitter.com/1/statuses/home_timeline.json?count=5&q=a%20b%2A", call.uri);
        assertTrue(call.authorization.contains("oauth_token=\"AT\""));
        // Signed with the consumer secret and the access token secret joined by "&".
        assertSigned(call, "GET", "https://api.twitter.com/1/statuses/home_timeline.json", "count=5&q=a%20b%2A", "cs~&AS");
    }

    private static String percent(String s) throws Exception {
        // URLEncoder produces form encoding; the replacements turn it into RFC 3986
        // percent-encoding, so "a b*" becomes "a%20b%2A" and "~" stays as it is.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** Checks the HMAC-SHA1 signature as RFC 5849 section 3.4 builds it. */
    private static void assertSigned(Request request, String method, String url, String query, String key) throws Exception {
        TreeMap<String, String> params = new TreeMap<>();
        String signature = null;
        // Merges the header's parameters, after "OAuth ", with the query's pairs into one
        // comma-separated list.
        for (String pair : (request.authorization.substring("OAuth ".length()) + (query.isEmpty() ? "" : "," + query.replace('&', ','))).split(",")) {
            String[] kv = pair.split("=", 2);
            // Quotes are stripped and the value is decoded, then re-encoded by percent, so header
            // and query values end up encoded the same way.
            String value = URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8");
            // The signature itself is kept out of the base string and saved for the comparison.
            if (kv[0].equals("oauth_signature")) signature = value;
            else params.put(percent(kv[0]), percent(value));
        }
        StringBuilder normalized = new StringBuilder();
        // The TreeMap orders the pairs by encoded name, and they are joined with "&".
        for (String name : params.keySet()) normalized.append(normalized.length() > 0 ? "&" : "").append(name).append('=').append(params.get(name));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        // The signature base string is the method, the encoded URL and the encoded normalized
        // parameters, joined by "&".
        String base = method + "&" + percent(url) + "&" + percent(normalized.toString());
        // The Base64 of the HMAC-SHA1 over the base string must equal the signature the client
        // sent.
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))), signature);
    }
}
