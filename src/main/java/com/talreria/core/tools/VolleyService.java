/*
 * Keeps one process-wide Volley RequestQueue, built from the application context of the first
 * Context passed in. Later getInstance calls ignore their argument. SimpleGetRequest sends a GET
 * whose only effect is to report success or failure to NetworkMonitor.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;

public class VolleyService {

    private static final String TAG = "VolleyService";

    private static VolleyService mInstance = null;
    private RequestQueue mRequestQueue;
    /**
     * Holds the first context weakly. It is read only while the queue is still null.
     */
    private final WeakReference<Context> contextWeakReference;

    private VolleyService(Context context) {
        contextWeakReference = new WeakReference<>(context);
        mRequestQueue = getRequestQueue();
    }

    public static synchronized VolleyService getInstance(Context context){

        if (mInstance == null) {
            mInstance = new VolleyService(context);
        }

        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The queue is built on the application context, so it is not tied to an activity's
            // lifetime.
            if (contextWeakReference.get().getApplicationContext() != null) {
                mRequestQueue = Volley.newRequestQueue(contextWeakReference.get().getApplicationContext());
            }
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * The response body is discarded; only the outcome is reported to NetworkMonitor.
     */
    public static class SimpleGetRequest extends StringRequest {

        public SimpleGetRequest(final String url) {
            super(Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "Volley successful request to " + url);
                    NetworkMonitor.getInstance().success();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "Volley error response for " + url, error);
                    NetworkMonitor.getInstance().fail();
                }
            });
        }

    }
}
