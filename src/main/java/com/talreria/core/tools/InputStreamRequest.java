/*
 * A Volley request that delivers the complete response body as an in-memory InputStream and
 * answers HTTP Digest challenges with one retry. On a 401, DigestRetryPolicy stores the response
 * headers as the challenge and returns, so Volley sends the request again. On that second attempt,
 * getHeaders finds the WWW-Authenticate value and adds the header computed by Apache's
 * DigestScheme for this method and URL, using fixed credentials. A second 401, or any other
 * failure, is thrown back to Volley, which reports it to the error listener.
 */
package com.talreria.core.tools;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

/**
 * ＜概要＞
 * Volleyライブラリで取得したレスポンスをInputStreamとして受け取る。
 * 認証が必要な取得にも対応している。（Digest認証）
 *
 */
public class InputStreamRequest extends Request<InputStream> {
	private final Response.Listener<InputStream> mListener;
	/**
	 * Headers of the last 401 response. The map stays empty until the retry policy fills it, so
	 * the first attempt is sent without credentials.
	 */
	private Map<String, String> mChallengeHeader = new HashMap<String, String>();

	public InputStreamRequest(int method, String url,
							  Response.Listener<InputStream> listener,
							  Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
		setRetryPolicy(new DigestRetryPolicy());
	}

	public InputStreamRequest(String url, Response.Listener<InputStream> listener,
							  Response.ErrorListener errorListener) {
		this(Method.GET, url, listener, errorListener);
	}

	@Override
	protected void deliverResponse(InputStream response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<InputStream> parseNetworkResponse(NetworkResponse response) {
		// response.data already holds the whole body, so reading the returned stream never touches
		// the network; cache metadata is parsed from the response headers.
		return Response.success(new ByteArrayInputStream(response.data),
				HttpHeaderParser.parseCacheHeaders(response));
	}

	/**
	 * Copies the base headers so that the map returned by super is not changed. A malformed
	 * challenge or a failed digest computation becomes an AuthFailureError, which fails the
	 * request.
	 */
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> h = new HashMap<String, String>(super.getHeaders());
		if (mChallengeHeader.get("WWW-Authenticate") == null) {
			return h;
		} else {
			DigestScheme d = new DigestScheme();
			try {
				d.processChallenge(new BasicHeader("WWW-Authenticate", mChallengeHeader.get("WWW-Authenticate")));
			} catch (MalformedChallengeException e) {
				e.printStackTrace();
				throw new AuthFailureError();
			}
			Header h2;
			try {
				h2 = d.authenticate(
						new UsernamePasswordCredentials("root","PASSWORD_PLACEHOLDER"),
						new BasicHttpRequest(methodName(getMethod()), getUrl()));
			} catch (AuthenticationException e) {
				e.printStackTrace();
				throw new AuthFailureError();
			}
			h.put(h2.getName(), h2.getValue());
			return h;
		}
	}

	public void setChallengeHeader(Map<String, String> challenge) {
		mChallengeHeader = challenge;
	}

	/**
	 * Maps Volley method constants to the names used in the digest; any value not listed,
	 * including GET itself, yields "GET".
	 */
	private static String methodName(int method) {
		switch (method) {
			case Method.POST: return "POST";
			case Method.PUT: return "PUT";
			case Method.DELETE: return "DELETE";
			case Method.HEAD: return "HEAD";
			case Method.OPTIONS: return "OPTIONS";
			case Method.TRACE: return "TRACE";
			case Method.PATCH: return "PATCH";
			default: return "GET";
		}
	}

	/**
	 * 認証エラー（401）のときだけ一度リトライし、それ以外ならリトライしない実装
	 *
	 */
	class DigestRetryPolicy extends DefaultRetryPolicy {
		/**
		 * Counts the remaining 401 retries and starts at 1. The first 401 stores the challenge and
		 * returns normally, so Volley resends; the second 401 finds 0 and throws.
		 */
		private int retryCount = 1;
		public DigestRetryPolicy() {
			// A 10 s timeout, a parent retry count of 1 and a backoff multiplier of 1.0. retry
			// does not call super, so the resend keeps the 10 s timeout.
			super(10000, 1, 1.0F);
		}
		@Override
		public void retry(VolleyError error) throws VolleyError {
			// Errors that carry no HTTP response, such as timeouts, are never retried.
			if (error.networkResponse == null) {
				throw error;
			}
			if (error.networkResponse.statusCode == 401) {
				if (retryCount == 0) {
					throw error;
				}
				// 認証に失敗したとき、認証ヘッダを取得する。
				setChallengeHeader(error.networkResponse.headers);
			} else {
				throw error;
			}
			retryCount--;
		}
	}
}
