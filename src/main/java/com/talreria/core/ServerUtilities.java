/*
 * Reports the device's push registration to the backend. register and unregister each build a
 * parameter map and pass it to post, which puts the parameters in a query string on the configured
 * service URL and turns any status other than 200 into an IOException. register retries up to
 * MAX_ATTEMPTS times with a randomised, doubling delay and, on success, marks the device
 * registered with GCMRegistrar. unregister tries once and clears that mark on success. Both report
 * progress and outcome through CommonUtilities.displayMessage.
 */
package com.talreria.core;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class ServerUtilities 
{
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Base delay for register's retries, to which 0–999 ms of jitter is added once per call.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	/**
	 * Register this device within the server.
	 * 
	 * @param context application's context.
	 * @param deviceID
	 * @param instanceID 
	 *            
	 * @return true if the registration succeeded.
	 */
    public static boolean register(final Context context, String deviceID, String instanceID)
    {
        // Push/Register is appended directly to the service_url string, with no separator added
        // here.
        String serverUrl = context.getString(R.string.service_url) + "Push/Register";
        Map<String, String> params = new HashMap<String, String>();
        // These keys are sent with empty values.
        params.put("ai", "");
        params.put("tags","");
        params.put("email", "");
        params.put("name", "");
        params.put("devID", deviceID);
        params.put("devType", "Android");
        params.put("i", instanceID);

        // Example: a jitter of 500 gives waits of 2500, 5000, 10000 and 20000 ms between the five
        // attempts.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        // Only IOException leads to a retry; post rethrows RuntimeExceptions as IOException, so
        // those are retried too.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d("GCMDemo", "Attempt #" + i + " to register");
            try {
                CommonUtilities.displayMessage(context,
                        context.getString(R.string.server_registering, i, MAX_ATTEMPTS));
                post(serverUrl, params);
                Log.i("GCMDemo", "PUSHNOTIFICATIONS serverUrl="+serverUrl + ", params=" + params);
                // Reached only when post returned normally, meaning the server answered with
                // status 200.
                GCMRegistrar.setRegisteredOnServer(context, true);
                String message = context.getString(R.string.server_registered);
                CommonUtilities.displayMessage(context, message);
                return true;
            } catch (IOException e) {
                Log.e("GCMDemo", "Failed to register on attempt " + i, e);
                // No sleep after the last failed attempt; control falls through to the error
                // message.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d("GCMDemo", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.d("GCMDemo", "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag for the caller and returns at once, without
                    // showing the final error message.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        String message = context.getString(R.string.server_register_error, MAX_ATTEMPTS);
        CommonUtilities.displayMessage(context, message);
        return false;
    }


	/**
	 * Unregister this device within the server.
	 *
	 * @param context application's context.
	 * @param deviceId
	 * @param instanceId
	 */
    static void unregister(final Context context, String deviceId, String instanceId)
    {
        String serverUrl = context.getString(R.string.service_url) + "Push/Unregister";
        Map<String, String> params = new HashMap<String, String>();
        // The instance id goes under instanceID here, whereas register sends it under i.
        params.put("instanceID", instanceId);
        params.put("devType", "Android");
        params.put("devID", deviceId);

        // A single attempt: on failure the exception text is shown and the registered mark is left
        // as it was.
        try {
            post(serverUrl, params);
            GCMRegistrar.setRegisteredOnServer(context, false);
            String message = context.getString(R.string.server_unregistered);
            CommonUtilities.displayMessage(context, message);
        } catch (IOException e) {
            String message = context.getString(R.string.server_unregister_error,
                    e.getMessage());
            CommonUtilities.displayMessage(context, message);
        }
    }

	/**
	 * Issue a request to the server with the parameters in the query string.
	 *
	 * @param endpoint request address.
	 * @param params request parameters.
	 */
	private static void post(String endpoint, Map<String, String> params)
			throws IOException
	{
		StringBuilder data = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

		// constructs the query string using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();

			data.append(param.getKey()).append('=').append(param.getValue());
			if (iterator.hasNext()) {
				data.append('&');
			}
		}

		// All parameters travel in the URL; nothing is written to a request body.
		String bodyBuilder = endpoint + '?' + data.toString();

		HttpURLConnection conn = null;
		try {
			try {
                conn = (HttpURLConnection) new URL(bodyBuilder).openConnection();
                conn.setRequestProperty("User-Agent", App.getUserAgent());
                conn.setRequestProperty("x-bally-useragent", App.getUserAgent());
                conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

                // handle the response
                int status = conn.getResponseCode();
                // Header field 0 is the HTTP status line, which becomes the error text.
                String str = conn.getHeaderField(0);

                if (status != 200) {
                    throw new IOException("Post failed with error code " + str);
                }

            } catch (RuntimeException e) {
                Log.d("GCMDemo", "post failed", e);
                // RuntimeExceptions from building the URL or the connection are rethrown as
                // IOException, so register's retry loop catches them.
                throw new IOException(e);
            }
		} 
		finally {
			// conn stays null if building the URL or opening the connection failed; otherwise it
			// is disconnected on both success and failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
