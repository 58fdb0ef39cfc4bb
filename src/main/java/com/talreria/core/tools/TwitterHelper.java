/*
 * Fetches tweets over HTTP, parses the JSON with json-simple into Tweet objects, and shows them in
 * a ListView that takes the place of the content WebView. showTweets stores its context in the
 * static mContext, which the adapter uses to inflate rows, so it must run before any row is drawn.
 * It loads one page of search results synchronously on the calling thread. getTweets(String) reads
 * a JSON array of status objects from any URL. Failed requests and unparsable replies give an
 * empty list, and each avatar is downloaded while its row is bound.
 */
package com.talreria.core.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.Tweet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/* ==========================================================================
Class : TwitterHelper
========================================================================== */
public class TwitterHelper {
    private static String TAG = "TwitterHelper";
    /**
     * Shared by every adapter and overwritten by each showTweets call.
     */
    static Context mContext;

    public static void showTweets(final Activity activity, Context context, final String accountName)
    {
        mContext = context;
        // Blocks until the reply arrives or the request fails. Page 1 holds up to 100 results.
        ArrayList<Tweet> tweets = TwitterHelper.getTweets(accountName, 1);

        ListView listview = (ListView) activity.findViewById(R.id.twitterListViewId);
        listview.setSmoothScrollbarEnabled(false);
        listview.setVisibility(View.VISIBLE);

        WebView webView = (WebView) activity.findViewById(R.id.contentWebView);
        webView.getSettings().setUserAgentString(App.getUserAgent());
        webView.setVisibility(View.GONE);

        // UserItemAdapter is an inner class, so it needs an enclosing TwitterHelper instance. That
        // instance also supplies getBitmap.
        listview.setAdapter(new TwitterHelper().new UserItemAdapter(activity, R.layout.twitterlistitem, tweets));
    }

    /**
     * Returns null on any failure, and setImageBitmap then shows no image.
     */
    private Bitmap getBitmap(String url) {
        InputStream in = null;
        try {
            URLConnection conn = new URL(url).openConnection();
            in = conn.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            Utils.safeClose(in);
        }
    }

    private static ArrayList<Tweet> getTweets(String account, int page) {

        // The account is inserted as given. For example, "abc" on page 1 gives
        // q=@abc&rpp=100&page=1.
        String address = "http://search.twitter.com/search.json?q=@" + account+ "&rpp=100" + "&page=" + page;
        String response = null;
        ArrayList<Tweet> amps = new ArrayList<Tweet>();
        HttpURLConnection conn = null;

        try
        {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setRequestProperty("User-Agent", App.getUserAgent());
            conn.setRequestProperty("x-bally-useragent", App.getUserAgent());
            conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

            response = Utils.toString(conn.getInputStream());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A null response makes the parse below throw, which is caught and leaves rootObj
            // null.
            response = null;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        JSONParser parser = new JSONParser();
        JSONObject rootObj = null;
        try
        {
            rootObj = (JSONObject) parser.parse(response);
        }
        catch (Exception pe)
        {
            Log.v("TEST", "Exception: " + pe.getMessage());
            rootObj = null;
        }

        JSONArray results = null;
        try
        {
            // With rootObj null, or "results" not an array, the exception is caught and an empty
            // list is returned.
            results = (JSONArray) rootObj.get("results");
        }
        catch (Exception pe)
        {
            Log.v("TEST", "Exception: " + pe.getMessage());
            results = null;
        }

        if (results != null)
        for (Object result : results) {
            JSONObject tobj = (JSONObject) result;
            // Each result must contain from_user, text and profile_image_url. If a key is missing,
            // toString throws a NullPointerException that is not caught here and leaves the
            // method.
            amps.add(
                    new Tweet(tobj.get("from_user").toString(), tobj.get("text").toString(), tobj.get("profile_image_url").toString()));
        }
        return amps;
    }

    /**
     * The caller supplies the full URL, and the reply must be a top-level JSON array.
     */
    public static ArrayList<Tweet> getTweets(String url) {
        return getAPITweets(url);
    }

    private static ArrayList<Tweet> getAPITweets(String url) {
        String response = null;
        Utils.disableThreadPolicy();
        HttpURLConnection conn = null;
        ArrayList<Tweet> tweets = new ArrayList<Tweet>();
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty ( "User-Agent", App.getUserAgent());
            conn.setRequestProperty("x-bally-useragent", App.getUserAgent());
            conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            response = Utils.toString(conn.getInputStream());
        }
        catch (Exception e) {
            response = null;
            e.printStackTrace();
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        JSONArray array=null;
        try
        {
            // A null response or a top-level value that isn't an array ends with array null, which
            // gives an empty list.
            array = (JSONArray)JSONValue.parse(response);
        }
        catch (Exception pe)
        {
            Log.v(TAG, "Exception: " + pe.getMessage());
            array = null;
        }

        if (array != null)
        {
            for (int i = 0; i < array.size(); i++)
            {
                JSONObject item = (JSONObject) array.get(i);

                String screen_name = "";
                try {
                    // Parses the user object again from its string form. Any failure leaves the
                    // name as "" and the tweet is still added.
                    screen_name = ((JSONObject) JSONValue.parse(item.get("user").toString()))
                            .get("screen_name").toString();
                }
                catch (Exception e)
                {}

                // text is required, and a missing one throws out of the method. The image URL is
                // always "" here, so getBitmap returns null for these rows.
                tweets.add(new Tweet(screen_name,
                                item.get("text").toString(), ""));
            }
        }

        return tweets;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // UserItemAdapter
    //
    ///////////////////////////////////////////////////////////////////////////
    public class UserItemAdapter extends ArrayAdapter<Tweet> {

        /**
         * This is the same list passed to super, so positions match the adapter's count.
         */
        private ArrayList<Tweet> tweets;

        public UserItemAdapter(Context context, int textViewResourceId, ArrayList<Tweet> objects) {
            super(context, textViewResourceId, objects);
            this.tweets = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused; a new one is inflated only when none is given.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.twitterlistitem, null, false);
            }

            Tweet tweet = tweets.get(position);

            if (tweet != null) {

                TextView username = (TextView)convertView.findViewById(R.id.username);
                TextView message = (TextView)convertView.findViewById(R.id.message);
                ImageView image = (ImageView)convertView.findViewById(R.id.avatar);

                if (username != null)
                {
                    // The name is cut at its first "&". For example, "bob&co" is shown as "bob".
                    if (tweet.username.contains("&")) {
                        username.setText(tweet.username.substring(0, tweet.username.indexOf("&")));
                    } else {
                        username.setText(tweet.username);
                    }
                }

                if (message != null)
                    message.setText(tweet.message);

                if (image != null)
                    image.setImageBitmap(getBitmap(tweet.image_url));

            }

            return convertView;
        }
    }
}
