/*
 * Holds the HTTP plumbing and the login dialog shared by the service classes. The three-argument
 * send builds a name/value parameter string, with the token first as oauth_token, and decides
 * whether it goes in the query or the body. The seven-argument send opens the connection, writes a
 * url-encoded or multipart body and returns the reply as text, throwing on any status other than
 * 200. Authorization is a dialog with a WebView laid over a progress spinner. Subclasses react to
 * page starts, do network work in run on a worker thread, and report back through postHandler,
 * which reruns run on the handler created with the dialog.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

abstract class Social {

    private Context context;

    public Social(Context context) {
        this.context = context;
    }

    /**
     * Encodes a value as UTF-8 form data, so a space becomes '+'.
     */
    private static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * Reads the stream to its end as UTF-8, one char at a time, then closes it; an empty stream
     * yields an empty string.
     */
    private static String read(InputStream stream) throws Exception {
        StringBuffer buf = new StringBuffer();
        Reader reader = new InputStreamReader(new BufferedInputStream(stream), "UTF-8");
        for (; ; ) {
            int b = reader.read();
            if (b == -1) break;
            buf.append((char) b);
        }
        reader.close();
        return buf.toString();
    }

    /**
     * params holds alternating names and values, with the value at i+1 belonging to the name at i,
     * so an odd length throws ArrayIndexOutOfBoundsException. Null values are dropped, and any
     * InputStream value switches the request to multipart.
     */
    String send(boolean post, String uri, Object[] params, String token) throws Exception {
        StringBuffer buf = new StringBuffer();
        if (token != null)
            buf.append("oauth_token=").append(token);
        boolean multipart = false;
        if (params != null)
            for (int i = 0; i < params.length; i += 2)
                if (params[i + 1] != null)
                    if (params[i + 1] instanceof InputStream)
                        multipart = true;
                    else {
                        if (buf.length() > 0) buf.append('&');
                        // Example: token t and params {"q", "a b"} give "oauth_token=t&q=a+b";
                        // names are appended as given, without encoding.
                        buf.append(params[i]).append('=').append(encode(params[i + 1].toString()));
                    }
        // parameters go into the query unless they are sent as a url-encoded post body
        if ((!post || multipart) && buf.length() > 0) uri += "?" + buf;
        // usePostParams is false so the multipart body leaves out plain values, which already sit
        // in the query string.
        return send(post, multipart, false, uri, buf.toString(), null, params);
    }

    String send(boolean post, boolean multipart, boolean usePostParams, String uri, String postParams, String authorization, Object[] params) throws Exception {
        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setRequestMethod(post ? "POST" : "GET");
        conn.setRequestProperty("Accept", "application/json");
        if (authorization != null)
            conn.addRequestProperty("Authorization", authorization);
        if (multipart) {
            // The boundary is the current time in base 36; the header adds four dashes and each
            // delimiter adds two more, giving the six-dash lines written below.
            String boundary = Long.toString(System.currentTimeMillis(), 36);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=----" + boundary);
            conn.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (int i = 0, l = params.length; i < l; i += 2) {
                if (params[i + 1] != null) {
                    if (params[i + 1] instanceof InputStream) {
                        out.writeBytes("------" + boundary + "\r\n");
                        // Stream parts use the parameter name as both the field name and the file
                        // name.
                        out.writeBytes("Content-Disposition: form-data; name=\"" + params[i] + "\"; filename=\"" + params[i] + "\"\r\n");
                        out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                        InputStream in = new BufferedInputStream((InputStream) params[i + 1]);
                        for (; ; ) {
                            int b = in.read();
                            if (b == -1) break;
                            out.write(b);
                        }
                        // Each uploaded stream is closed after it has been copied.
                        in.close();
                    } else {
                        if (!usePostParams) continue;
                        out.writeBytes("------" + boundary + "\r\n");
                        out.writeBytes("Content-Disposition: form-data; name=\"" + params[i] + "\"\r\n");
                        out.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                        out.write(params[i + 1].toString().getBytes("UTF-8"));
                    }
                    out.writeBytes("\r\n");
                }
            }
            // The closing delimiter adds "--" after the boundary to end the body.
            out.writeBytes("------" + boundary + "--\r\n\r\n");
            out.flush();
            out.close();
        } else if (post) {
            // postParams is the url-encoded string built by the other send; its UTF-8 byte length
            // sets Content-Length.
            byte[] data = postParams.getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.flush();
            out.close();
        }
        // Any status but 200, including other 2xx codes, throws with the status, the message and
        // the error body text.
        if (conn.getResponseCode() != 200)
            throw new IllegalArgumentException(conn.getResponseCode() + " " + conn.getResponseMessage() + " " + read(conn.getErrorStream()));
        return read(conn.getInputStream());
    }

    /**
     * Must be constructed on a thread with a Looper, because the Handler created in the
     * constructor posts back to that thread; show() runs before the subclass constructor body, so
     * subclasses load their page into a dialog that is already visible.
     */
    abstract class Authorization extends Dialog implements Runnable {

        private Handler handler;
        private Throwable exc;
        private WebView webView;

        Authorization() {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
            getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            FrameLayout content = new FrameLayout(context);
            content.setBackgroundColor(Color.WHITE);
            // The spinner lies under the WebView and becomes visible once a subclass removes the
            // WebView.
            content.addView(new ProgressBar(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            float dp = context.getResources().getDisplayMetrics().density;
            webView = new WebView(context);
            webView.setVerticalScrollbarOverlay(true);
            webView.getSettings().setJavaScriptEnabled(true);
            // Every page start is passed to the subclass, which checks it for its redirect URL.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                    pageStarted(webView, url);
                }
            });
            content.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            // Minimum size is 320 by 420 dp, converted to pixels with the screen density, e.g. 480
            // by 630 px at density 1.5.
            content.setMinimumWidth((int)(320 * dp));
            content.setMinimumHeight((int)(420 * dp));
            setContentView(content);
            handler = new Handler();
            setCanceledOnTouchOutside(true);
            show();
        }

        /**
         * Takes name/value pairs and writes only String and Long values, so a null value leaves
         * any earlier entry under that name untouched; commit finishes before the dialog closes.
         */
        void dismiss(String preferencesName, Object... params) {
            SharedPreferences.Editor editor = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit();
            for (int i = 0; i < params.length; i += 2) {
                String name = params[i].toString();
                Object value = params[i + 1];
                if (value instanceof String)
                    editor.putString(name, (String) value);
                else if (value instanceof Long)
                    editor.putLong(name, (Long) value);
            }
            editor.commit();
            dismiss();
        }

        /**
         * Returns false when no error was posted; otherwise it shows the full stack trace in a
         * long toast, logs it, cancels the dialog and returns true so run stops.
         */
        boolean handleException() {
            if (exc == null) return false;
            StringWriter writer = new StringWriter();
            exc.printStackTrace(new PrintWriter(writer));
            Toast.makeText(context, writer.toString(), Toast.LENGTH_LONG).show();
            exc.printStackTrace();
            cancel();
            return true;
        }

        void loadUrl(String url) {
            webView.requestFocus(View.FOCUS_DOWN);
            webView.loadUrl(url);
        }

        abstract void pageStarted(WebView webView, String url);

        /**
         * The result is stored before this Runnable is posted, so the next run on the handler
         * thread sees it; null means success.
         */
        void postHandler(Throwable ex) {
            exc = ex;
            handler.post(this);
        }
    }
}
