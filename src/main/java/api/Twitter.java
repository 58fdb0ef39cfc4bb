/*
 * Signs Twitter API requests with OAuth 1.0 HMAC-SHA1, passes them to the inherited send, and runs
 * the three-step authorization inside a dialog. get and post send caller parameters through call.
 * call builds the Authorization header, the body or query string, and the signature from the
 * consumer pair plus the shared token and tokenSecret fields. TwitterAuth fills those fields. Each
 * run on a fresh thread picks its step from which of token, verifier and tokenSecret are set, and
 * the last step hands them to dismiss under the preference names the constructor reads back.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Twitter extends Social {
	private String consumerKey, consumerSecret, callbackURL;
	/**
	 * Both stay null until they are loaded from preferences or obtained by TwitterAuth. token
	 * first holds the request token and is later replaced by the access token.
	 */
	private String token, tokenSecret;

	public Twitter(Context context, String consumerKey, String consumerSecret, String callbackURL) {
		super(context);
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackURL = callbackURL;

		// Reads what an earlier authorization stored under these keys; both fields stay null when
		// nothing was saved.
		SharedPreferences prefs = context.getSharedPreferences("twitter-auth", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
		tokenSecret = prefs.getString("secret", null);
	}

	/**
	 * Standard Base64 with '=' padding, one 4-char group per 3 input bytes. For the single byte 77
	 * ('M') the buffer is [77,0,0], giving alphabet indices 19 and 16, so the output is "TQ" plus
	 * two pads: "TQ==".
	 */
	private static String base64Encode(byte[] bytes) {
		char[] encoded = new char[(bytes.length + 2) / 3 * 4];
		final byte[] base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
		int buffer[] = new int[3];
		for (int i = 0, x = 0, bound = bytes.length; x < encoded.length; x += 4, i += buffer.length) {
			for (int y = 0; y < buffer.length; ++y) {
				buffer[y] = (i + y < bound) ? bytes[i + y] : 0;
				// Java bytes are signed, so negative values are shifted back into 0..255 before
				// the bit shifts.
				if (buffer[y] < 0) buffer[y] += 256;
			}
			encoded[x] = (char)base64[buffer[0] >> 2];
			encoded[x + 1] = (char)base64[((buffer[0] & 0x3) << 4) + (i + 1 < bound ? (buffer[1] >> 4) : 0)];
			encoded[x + 2] = (i + 1 < bound) ? (char)base64[((buffer[1] & 0xf) << 2) + (i + 2 < bound ? (buffer[2] >> 6) : 0)] : '=';
			encoded[x + 3] = (i + 2 < bound) ? (char)base64[buffer[2] & 0x3f] : '=';
		}
		return new String(encoded);
	}

	private  String call(String urlString, Object... twitterParams) throws Exception {
		return call(true, urlString, true, twitterParams);
	}

	/**
	 * twitterParams alternate key and value. With oauthParams true they join the OAuth header, as
	 * oauth_callback and oauth_verifier do; otherwise they form the request body or query string.
	 */
	private  String call(boolean post, String urlString, boolean oauthParams, Object[] twitterParams) throws Exception {
		List<String> cypherParams = new ArrayList<>();
		if (oauthParams) for (int x = 0; x < twitterParams.length; x += 2) {
			// A pair whose value is null is dropped entirely, key included.
			if (twitterParams[x + 1] != null) {
				cypherParams.add(twitterParams[x].toString());
				cypherParams.add(encode(twitterParams[x + 1].toString()));
			}
		}

		cypherParams.add("oauth_consumer_key");
		cypherParams.add(consumerKey);
		cypherParams.add("oauth_nonce");
		cypherParams.add(Long.toString(System.currentTimeMillis(), 36));
		cypherParams.add("oauth_signature_method");
		cypherParams.add("HMAC-SHA1");
		cypherParams.add("oauth_timestamp");
		cypherParams.add(String.valueOf(System.currentTimeMillis() / 1000));
		cypherParams.add("oauth_version");
		cypherParams.add("1.0");
		if (token != null) {
			cypherParams.add("oauth_token");
			cypherParams.add(token);
		}

		StringBuffer buffer = new StringBuffer("OAuth ");

		Map<String, String> params = new HashMap<>();
		for (int x = 0, bound = cypherParams.size(); x < bound; x += 2) {
			String key = cypherParams.get(x), value = cypherParams.get(x + 1);
			if (x > 0) buffer.append(',');
			buffer.append(key).append("=\"").append(value).append('"');
			params.put(key, value);
		}

		// A request carrying a stream value is sent as multipart
		boolean requestMultipart = false;
		if (!oauthParams) for (int x = 1; x < twitterParams.length; x += 2) {
			if (twitterParams[x] instanceof InputStream) {
				requestMultipart = true;
				break;
			}
		}
		StringBuffer body = new StringBuffer();
		if (!oauthParams) {
			for (int x = 0; x < twitterParams.length; x += 2) {
				// Stream values never enter the encoded body. In a multipart request the remaining
				// fields are also kept out of the signed set, so only the OAuth fields are signed.
				if (twitterParams[x + 1] == null || twitterParams[x + 1] instanceof InputStream) continue;
				String key = twitterParams[x].toString(), value = encode(twitterParams[x + 1].toString());
				if (x > 0) body.append('&');
				body.append(key).append('=').append(value);
				if (!requestMultipart) params.put(key, value);
			}
		}

		// The signature base string is the method, the encoded URL and the encoded key-sorted
		// key=value list, joined by '&'. The sort matters because the server rebuilds the same
		// string to check the signature.
		StringBuffer cypherBase = new StringBuffer(post ? "POST" : "GET")
				.append('&').append(encode(urlString)).append('&');

		ArrayList<String> keys = new ArrayList<>(params.keySet());
		Collections.sort(keys);
		StringBuffer bodyBuffer = new StringBuffer();

		for (int x = 0, bound = keys.size(); x < bound; ++x) {
			String key = keys.get(x), value = params.get(key);
			if (x > 0) bodyBuffer.append('&');
			bodyBuffer.append(key).append('=').append(value);
		}
		cypherBase.append(encode(bodyBuffer.toString()));

		// The signing key is consumerSecret, then '&', then the token secret, which is empty
		// before an access token exists.
		StringBuffer cypherKey = new StringBuffer(consumerSecret);
		cypherKey.append('&');
		if (tokenSecret != null) cypherKey.append(tokenSecret);

		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(cypherKey.toString().getBytes(), "HmacSHA1"));
		String signatureEncoded = encode(base64Encode(mac.doFinal(cypherBase.toString().getBytes())));
		buffer.append(",oauth_signature=\"").append(signatureEncoded).append("\"");

		// For GET the body is moved into the query string; for POST it is sent as the body.
		return send(post, requestMultipart, true, (!post && body.length() > 0 ? urlString + '?' + body : urlString), body.toString(), buffer.toString(), twitterParams);
	}

	/**
	 * URLEncoder does form encoding, so these replacements produce the percent-encoding that OAuth
	 * signs: "a b*~" becomes "a%20b%2A~".
	 */
	private static String encode(String string) throws UnsupportedEncodingException {
		return URLEncoder.encode(string, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
	}

	/**
	 * Extracts one value from a form-style response. For "oauth_token=abc&oauth_token_secret=def"
	 * and find "oauth_token=", the value starts after the 12-char key and stops at '&', giving
	 * "abc". A missing key gives null, and the last value runs to the end.
	 */
	private static String getParam(String response, String find) {
		int index = response.indexOf(find);
		if (index == -1) return null;
		else index += find.length();

		int end = response.indexOf('&', index);
		if (end == -1) return response.substring(index);
		else return response.substring(index, end);
	}

	public String get(String path, Object... parameters) throws Exception {
		return call(false, "https://api.twitter.com/1/" + path + ".json", false, parameters);
	}

	/**
	 * True once a token secret is held, either from preferences or from a finished TwitterAuth.
	 */
	public boolean isAuthorized() {
		return tokenSecret != null;
	}

	public String post(String path, Object... parameters) throws Exception {
		return call(true, "https://api.twitter.com/1/" + path + ".json", false, parameters);
	}

	public Dialog showAuthorization() {
		return new TwitterAuth();
	}

	private class TwitterAuth extends Authorization {
		private String verifier;

		{
			// Discards any held credentials so the first run starts at the request-token step.
			tokenSecret = token = null;
			new Thread(this).start();
		}

		@Override
		void pageStarted(WebView view, String url) {
			// Reaching the callback URL ends the browser part. Its oauth_verifier value lets run
			// move to the access-token exchange; without one the dialog is cancelled.
			if (url.startsWith(callbackURL)) {
				view.stopLoading();

				verifier = Twitter.getParam(url, "oauth_verifier=");
				if (verifier == null) cancel();
				else {
					((ViewGroup)view.getParent()).removeView(view);
					new Thread(this).start();
				}
			}
		}

		@Override
		public void run() {
			if (handleException()) return;

			// The steps, in order: with no token, fetch a request token; with a token but no
			// verifier, show the authorize page; with a verifier but no secret, exchange it for
			// the access pair; once a secret is present, dismiss and store.
			if (token == null) {
				try {
					String response = call("https://api.twitter.com/oauth/request_token"
							, "oauth_callback", callbackURL);
					token = Twitter.getParam(response, "oauth_token=");
					postHandler(null);
				} catch (Throwable exception) { postHandler(exception); }
			} else if (verifier == null) loadUrl("https://api.twitter.com/oauth/authorize?oauth_token=" + token);
			else if (tokenSecret != null ) dismiss("twitter-auth", "token", token, "secret", tokenSecret);
			else {
				try {
					String response = call("https://api.twitter.com/oauth/access_token"
							, "oauth_callback", callbackURL, "oauth_verifier", verifier);
					token = Twitter.getParam(response, "oauth_token=");
					tokenSecret = Twitter.getParam(response, "oauth_token_secret=");
					postHandler(null);
				} catch (Throwable exception) { postHandler(exception); }
			}
		}
	}
}
