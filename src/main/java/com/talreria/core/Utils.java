/*
 * Static helpers shared across the app, chiefly for mapping URLs to local paths, styling with
 * colors and fonts, building intents, and loading images. init must run once first: it fills
 * screenWidth and screenHeight, creates the bitmap LruCache and creates the Volley request queue,
 * and the image methods and dpToScaledPixels read that state. An image request goes from
 * setDrawable to the memory cache, then to a Volley ImageRequest, then on error to the file that
 * cacheFileToLocalStorage derives from the same URL, and every outcome ends in Action.action.
 * Parsed colors, typefaces and bitmaps stay in static caches for the life of the process.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DataLoadCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static final String PERFORMANCE_TAG = "PERF";
    public static final boolean DEBUG_MODE = true;
    public static final int CAROUSEL_MAX_NUMBER_OF_SECTIONS = 4;

    /**
     * copy allocates a buffer of this size but fills only its first 1024 bytes on each pass.
     */
    public static final int   IO_BUFFER_SIZE = 40 * 1024;
    /**
     * Sets the char buffer size for toString(InputStream).
     */
    public static final int   BUFFER_SIZE_10K = 10 * 1024;
    public static final int   BUFFER_SIZE_16K = 16 * 1024;

    /**
     * sendEmail compares its contentType argument against this value to decide whether to convert
     * the body from HTML.
     */
    public static String EMAIL_CONTENT_TYPE_HTML = "text/html";
    public static String EMAIL_CONTENT_TYPE_PLAIN = "plain/text";

    /**
     * Callback through which image loading hands back its result; setDrawable calls only action(),
     * and fastAction is called by implementations, such as the one in setDrawableWithActivity,
     * once they are on the UI thread.
     */
    public interface Action {
        /**
         * Slow action should be performed in a non-ui thread.
         * Fast action may be performed in the ui thread.
         */
        public void action(Drawable resultDrawable);
        public void fastAction(Drawable resultDrawable);
    }

    /**
     * The pattern matches what parseDate builds: every non-digit replaced by a space, so the input
     * needs month, day and year as one run of eight digits, then hour, minute and second, each
     * followed by one separator.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy HH mm ss ", Locale.US);
    static {
        // The static block runs right after the field above, so every parse reads its input as
        // GMT.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    /**
     * No time zone is set here, so getTime formats in the device's default zone.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MMM dd,yyyy hh:mma", Locale.US);

    private static final String SEND_LOCATION_PREF = "sendLocation";

    /**
     * Name of the private SharedPreferences file that holds the last-version and send-location
     * values.
     */
    private static final String APP_SAVED_PREFERENCES = "DEEP_FIELD";
    private static final String APP_FOLDER = "dfc";
    private static final String INITIALIZED_PREF = "initialized";
    private static final String LAST_VERSION = "lastVersion";

    /**
     * Created by initImageCache, keyed by the image URL passed to setDrawable, and sized in
     * kilobytes.
     */
    private static LruCache<String, Bitmap> mMemoryCache;

    /**
     * Stays 0 until init runs initScreenParams.
     */
    private static int screenWidth;
    private static int screenHeight;

    final public static String urlToFileName(String url) {
        String fileName = url.substring(url.indexOf("/", 10));
        if (fileName.contains("?")) {
            int idx = fileName.indexOf("hash=");
            String tail = "";
            int idxTail = fileName.indexOf("&", idx);
            if (idxTail > 0) {
                tail = fileName.substring(idxTail);
            }
            fileName = fileName.substring(0, idx) + tail;
        }
        fileName = fileName.replaceAll("[\\/\\?\\&]", "_");
        return fileName;
    }

    /**
     * Reduces a URL with a query to its path plus only the search and pk values. For
     * ".../list?search=abc&pk=42" the pk is "42" because no "&" follows it, the search value runs
     * from just past "?search=" to the next "&", and the result is ".../list_abc_pk_42". Search is
     * recognised only as the first query parameter. Without a "?" the URL comes back unchanged.
     */
    final public static String convertUrlToFilePath(String url) {
        if (url.contains("?")) {
            String pk = null;
            int idx = url.indexOf("pk=");
            // Requires idx > 0, so "pk=" at position 0 does not count; it also matches inside a
            // longer name such as "xpk=".
            if (idx > 0) {
                int idxEnd = url.indexOf("&", idx + 3);
                if (idxEnd > 0) {
                    pk = url.substring(idx + 3, idxEnd);
                } else {
                    pk = url.substring(idx + 3);
                }
            }
            int search = url.indexOf("?search=");
            int searchEnd = search < 0 ? -1 : url.indexOf("&", search);
            url = url.substring(0, url.indexOf("?")) + (search < 0 ? "" : "_" + url.substring(search + 8, searchEnd < 0 ? url.length() : searchEnd)) + (pk == null ? "" : "_pk_" + pk);
        }

        return url;
    }

    /**
     * Drops everything from the first "?" on, including any pk value.
     */
    final public static String convertUrlToFilePathWithoutPk(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        return url;
    }

    /**
     * Reads at most 1024 bytes per pass into a buffer of its own, so loads that copy at the same
     * time keep their bytes apart. Neither stream is closed; the caller owns both.
     */
    public static void copy(final InputStream input, OutputStream output)
            throws IOException {
        byte[] ioBuffer = new byte[IO_BUFFER_SIZE];
        BufferedInputStream in = new BufferedInputStream(input);
        BufferedOutputStream out = new BufferedOutputStream(output);
        int read;
        while ((read = in.read(ioBuffer, 0, 1024)) >= 0) {
            out.write(ioBuffer, 0, read);
        }
        out.flush();
        output.flush();
    }

    /**
     * Keys are the raw color string, or that string with the opacity appended, so each color and
     * opacity pair is parsed only once.
     */
    final private static Map<String, Integer> colorsCache = new HashMap<>();

    /**
     * Expects a leading character (normally "#") followed by six hex digits; "#ff8800" yields
     * 0xFFFF8800. Eight hex digits exceed the int range, so parseInt throws NumberFormatException.
     * Null or empty input returns 0, which is transparent black.
     */
    final public static int getColorValue(String colorStr) {
        if (colorStr == null || colorStr.length() == 0) {
            return 0;
        }
        Integer color = colorsCache.get(colorStr);
        if (color == null) {
            color = 0xff000000 | Integer.parseInt(colorStr.substring(1), 16);
            colorsCache.put(colorStr, color);
        }
        return color;
    }

    final public static int getColorValue(String colorStr, double opacity) {
        if (colorStr == null || colorStr.length() == 0) {
            return 0;
        }
        Integer color = colorsCache.get(colorStr + opacity);
        if (color == null) {
            // Opacity 0.5 gives (int) 127.5 = 127, so alpha is 0x7F. Opacity should stay within
            // 0..1 so the shifted value fits the alpha byte.
            color = ((int) (opacity * 255)) << 24 | Integer.parseInt(colorStr.substring(1), 16);
            colorsCache.put(colorStr + opacity, color);
        }
        return color;
    }

    // Date utility methods
    final static int getYear(String dateStr) {
        return Integer.parseInt(dateStr.substring(0, 4));
    }

    final static int getMonth(String dateStr) {
        // Converts the 1-based month in the text to Calendar's 0-based constants.
        switch(Integer.parseInt(dateStr.substring(5, 7))) {
            case 1: return Calendar.JANUARY;
            case 2: return Calendar.FEBRUARY;
            case 3: return Calendar.MARCH;
            case 4: return Calendar.APRIL;
            case 5: return Calendar.MAY;
            case 6: return Calendar.JUNE;
            case 7: return Calendar.JULY;
            case 8: return Calendar.AUGUST;
            case 9: return Calendar.SEPTEMBER;
            case 10: return Calendar.OCTOBER;
            case 11: return Calendar.NOVEMBER;
            case 12: return Calendar.DECEMBER;
        }
        // A month outside 1..12 falls through to 13, which is no Calendar month constant.
        return 13;
    }

    final static int getDay(String dateStr) {
        return Integer.parseInt(dateStr.substring(8, 10));
    }
    final static int getHour(String dateStr) {
        return Integer.parseInt(dateStr.substring(11, 13));
    }
    final static int getMinute(String dateStr) {
        return Integer.parseInt(dateStr.substring(14, 16));
    }
    final static int getSecond(String dateStr) {
        return Integer.parseInt(dateStr.substring(17, 19));
    }

    /**
     * Uses a marker path in the app's files dir: the first call creates it with mkdirs and returns
     * true, and later calls find it and return false. If mkdirs fails, the path stays missing and
     * the next call returns true again.
     */
    static boolean isFirstRun(final Context context) {
            File file = new File(context.getFilesDir(), "CheckFirstRun.txt");
            if (file.exists())
            {
                return false;
            }
            else
            {
                file.mkdirs();
                return true;
            }
    }

    /**
     * Returns 0 when no version has been stored yet.
     */
    static int getLastVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SAVED_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getInt(LAST_VERSION, 0);
    }

    /**
     * Also stores the current versionCode as the last version, so a caller comparing the two must
     * read getLastVersion before calling this. Returns 0 if the package lookup fails.
     */
    static int getCurrentVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences prefs = context.getSharedPreferences(APP_SAVED_PREFERENCES, Context.MODE_PRIVATE);
            prefs.edit().putInt(LAST_VERSION, pInfo.versionCode).apply();
            return pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Defaults to false when the preference was never set.
     */
    public static boolean isSendLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SAVED_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(SEND_LOCATION_PREF, false);
    }

    static private float COLOR_CHANGE_MULTIPLIER = 1.5f;

    /**
     * Scales each channel by 1.5 and caps it at 255; 0x336699 becomes (76, 153, 229). Pure black
     * returns GRAY instead, because zero channels would stay zero. The alpha byte is not carried
     * over; Color.rgb makes the result fully opaque.
     */
    final public static int lighter(int rgb) {
        int red = (rgb & 0xFF0000) >> 16;
        int green = (rgb & 0xFF00) >> 8;
        int blue = (rgb & 0xFF);
        if (red == 0 && green == 0 && blue == 0) return GRAY;
        red = (int) (red * COLOR_CHANGE_MULTIPLIER);
        green = (int) (green * COLOR_CHANGE_MULTIPLIER);
        blue = (int) (blue * COLOR_CHANGE_MULTIPLIER);
        red = Math.min(red, 255);
        green = Math.min(green, 255);
        blue = Math.min(blue, 255);
        return Color.rgb(red, green, blue);
    }

    static private final int GRAY = 0xFF666666;

    /**
     * Divides each channel by 1.5 and truncates, so 0x336699 becomes (34, 68, 102), fully opaque.
     */
    final static int darker(int rgb) {
        int red = (rgb & 0xFF0000) >> 16;
        int green = (rgb & 0xFF00) >> 8;
        int blue = (rgb & 0xFF);
        red = (int) (red / COLOR_CHANGE_MULTIPLIER);
        green = (int) (green / COLOR_CHANGE_MULTIPLIER);
        blue = (int) (blue / COLOR_CHANGE_MULTIPLIER);
        red = Math.min(red, 255);
        green = Math.min(green, 255);
        blue = Math.min(blue, 255);
        return Color.rgb(red, green, blue);
    }

    /**
     * Radius in pixels, as GradientDrawable corner radii are.
     */
    static private final float CATEGORY_BUTTON_CORNER = 5;

    @SuppressWarnings("deprecation")
    static StateListDrawable getCategoryButtonDrawable(Resources res, int color, boolean first, boolean last) {
        int colorLighter = lighter(color);
        int colorDarker = darker(color);


        GradientDrawable gdUnchecked = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {colorLighter, color, color});
        GradientDrawable gdChecked = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {color, colorDarker, colorDarker});
        gdUnchecked.setShape(GradientDrawable.RECTANGLE);
        gdChecked.setShape(GradientDrawable.RECTANGLE);
        if (first && last) {
            // The radii array holds x,y pairs in the order top-left, top-right, bottom-right,
            // bottom-left; a lone button rounds all four corners.
            gdUnchecked.setCornerRadii(new float[] {CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER});
            gdChecked.setCornerRadii(new float[] {CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER});
        } else if (first) {
            // The first button rounds only its left corners, and the last button below rounds only
            // its right ones. A middle button matches neither branch and keeps square corners.
            gdUnchecked.setCornerRadii(new float[] {CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0, 0, 0, 0, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER});
            gdChecked.setCornerRadii(new float[] {CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0, 0, 0, 0, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER});
        } else if (last) {
            gdUnchecked.setCornerRadii(new float[] {0, 0, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0, 0});
            gdChecked.setCornerRadii(new float[] {0, 0, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0, 0});
        }
        gdUnchecked.setStroke(1, GRAY);
        gdChecked.setStroke(1, GRAY);

        StateListDrawable sld = new StateListDrawable();
        // The minus sign makes this entry match any state that lacks state_checked.
        sld.addState(new int[] {-android.R.attr.state_checked}, gdUnchecked);
        sld.addState(new int[] {android.R.attr.state_checked}, gdChecked);
        return sld;
    }

    /**
     * Only writes the exception to the error log under TAG.
     */
    static public void sendExceptionToDeveloper(Context context, Exception exception) {
        Log.e(TAG, "Error:", exception);
    }

    static Date parseDate(String dateString) throws ParseException {
        // A null string returns null. Every non-digit becomes a space before parsing, so
        // separators such as "-", ":" or "T" all work as long as the digit runs line up with
        // dateFormat.
        return dateString == null ? null : dateFormat.parse(dateString.replaceAll("\\D", " "));
    }

    public static String getTime(Date d) {
        return timeFormat.format(d);
    }

    /**
     * Skips null, and prints and swallows an IOException from close so callers can use it in
     * cleanup paths.
     */
    public static void safeClose(InputStream inputStream) {
        try {
            if (inputStream  != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void safeClose(OutputStream outputStream) {
        try {
            if (outputStream  != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * contentType must be non-null because equals is called on it. For the HTML type the body goes
     * in as the styled text from Html.fromHtml; otherwise it goes in as a plain string. The
     * chooser lets the user pick the mail app.
     */
    public static void sendEmail(Context context, String emailAddress, String subject, String text, String contentType) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(contentType);
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{emailAddress});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (contentType.equals(EMAIL_CONTENT_TYPE_HTML)) {
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        } else {
            i.putExtra(Intent.EXTRA_TEXT   , text);
        }

        context.startActivity(Intent.createChooser(i, context.getString(R.string.send_mail_title)));
    }

    public static void sendSMS(Context context, String phoneNumber, String message) {
        // The number goes into an "sms:" URI, and the body goes in the "sms_body" extra that SMS
        // apps read.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + phoneNumber));
        sendIntent.putExtra( "sms_body", message);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.send_sms_title)));
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is involved.
     */
    static void callPhoneNumber(Context context, Uri phoneNumberUri) {
        /* Create the Intent */
        final Intent callIntent = new Intent(Intent.ACTION_DIAL, phoneNumberUri);

        /* Fire it up */
        context.startActivity(callIntent);
    }

    /**
     * Scales by screen width over 320 on phones and by display density on tablets; a null context
     * means scale 1. With screenWidth 1080, 10 dp gives 10 * 3.375 + 0.05 = 33.8, which rounds to
     * 34. Before init the width is 0 and phones get 0.
     */
    public static int dpToScaledPixels(Context context, int dp) {
        float scale = Utils.getScreenWidth() / 320f;
        if (context != null) {
            if (App.getDeviceFeatures().isTablet()) {
                scale = context.getResources().getDisplayMetrics().density;
            }
        } else {
            scale = 1.0f;
        }
        return Math.round(dp * scale + 0.05f);
    }

    /* Pixels = dips * (density / 160). */
    public static int dpToPixels(Context context, int dp) {
        Resources r = context.getResources();
        // The cast truncates: 10 dp at density 2.625 is 26.25 and returns 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Opens the local file with its MIME type through a chooser whose title names the content
     * type, or the generic document string when that type is null.
     */
    public static void viewDownloadedFile(Context context, DownloadedFile downloadedFile) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(new File(downloadedFile.getLocalPath())), downloadedFile.getMimeType());
        context.startActivity(Intent.createChooser(i, context.getString(R.string.open, downloadedFile.getContentType() == null ?context.getString(R.string.document): downloadedFile.getContentType())));
    }

    /**
     * Maps a URL to a file under the app's files dir without creating the file itself, only its
     * directories. A URL under the service_url string maps to "ContentService" plus the rest of
     * the URL, query included. Any other URL maps to a folder named after its protocol, then the
     * host and path, with the query dropped. Returns null when the URL is malformed or the
     * remaining part has no "/". setDrawable's error path reads images back from this same path.
     */
    public static File cacheFileToLocalStorage(final Context context, String url) {
        File storageLocation;
        String urlSubPart = null;
        File rootDir = context.getFilesDir();
        final String serviceUrl = context.getString(R.string.service_url);
        if (url.startsWith(serviceUrl)) {
            storageLocation = new File(rootDir, "ContentService");
            urlSubPart = url.substring(serviceUrl.length());
        } else {

            // Startup fallback download path: store under a folder named after the protocol
            URL urlObj;
            try {
                urlObj = new URL(url);
            } catch (MalformedURLException e) {
                Log.e("ResourceManager", e.getMessage());
                Log.e("ResourceManager", String.valueOf(e));
                return null;
            }
            storageLocation = new File(rootDir, urlObj.getProtocol());
            urlSubPart = urlObj.getHost() + urlObj.getPath();
            // Puts a .nomedia marker in the protocol folder as well as in the leaf directory.
            createNoMedia(storageLocation);
        }
        int idx = urlSubPart.lastIndexOf("/");
        if (idx < 0) {
            Log.e("ResourceManager", "wrong file path - probably relative: " + urlSubPart);
            return null;
        }
        // Everything before the last "/" becomes the directory, and the part after it becomes the
        // file name.
        File fileDirectory = new File(storageLocation, urlSubPart.substring(0, idx));
        if (!fileDirectory.exists()) {
            if (fileDirectory.mkdirs())  {
            } else {
                Log.i(TAG, "Creating Directory: " + fileDirectory);
            }
        }
        createNoMedia(fileDirectory);

        return new File(fileDirectory, urlSubPart.substring(idx+1));
    }

    /**
     * Creates an empty .nomedia file so media scanners skip the folder. The parent is made with
     * mkdir, which creates only one level; any IOException is logged at debug level and ignored.
     */
    private static void createNoMedia(File dir) {
        File noMediaFile = new File(dir, ".nomedia");
        if (!(noMediaFile.exists())) {
            try {
                if (!noMediaFile.getParentFile().exists() && !noMediaFile.getParentFile().mkdir())  {
                    throw new IOException("Failed to create directory " + noMediaFile.getParent());
                }
                noMediaFile.createNewFile();
            } catch (IOException e) {
                Log.d("createNoMedia", e.getMessage());
            }
        }
    }

    /**
     * A null value records a name whose asset load failed, which is why getTypeface checks
     * containsKey as well as get.
     */
    final static private Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Looks in the cache first, then tries the asset "<lowercased name>.ttf". If the asset fails,
     * it asks the resource manager to fetch the same file from fonts_url. If no typeface is in the
     * map after that request, this call returns null and stores Typeface.DEFAULT, so later calls
     * get DEFAULT unless the download callback has since stored the downloaded typeface. A null or
     * empty name returns null.
     */
    public static Typeface getTypeface(final Context context, final String fontName) {
        if (fontName == null || "".equals(fontName)) {
            return null;
        }
        Typeface font = typefaces.get(fontName);
        if (font == null && !typefaces.containsKey(fontName)) {
            try {
                font = Typeface.createFromAsset(context.getAssets(), fontName.toLowerCase() + ".ttf");
                typefaces.put(fontName, font);
            } catch (Exception e) {
                // Stores null so the branch above is not entered again for this name once the
                // fallback below has finished.
                typefaces.put(fontName, null);
            }

            if (font == null) {
                try {
                    BaseAppHelper.getResourceManager().loadData(context.getString(R.string.fonts_url) + "/" + fontName.toLowerCase() + ".ttf", new DataLoadCallback() {
                        @Override
                        public void finish() {
                        }

                        @Override
                        public void inaccessible() {
                        }

                        @Override
                        public void onLoad(InputStream in, File localFile, java.util.Date lastModified, boolean fromCache) {
                            // The first line is read only to detect a server error body; the
                            // typeface is built from localFile, so consuming part of the stream
                            // does not matter.
                            String error = null;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            try {
                                error = reader.readLine();
                            } catch (IOException e) {
                                Log.e("TYPEFACE ERROR", "Unable To Interpret File:" + in.toString());
                            }
                            if (error != null && error.contains("Request Error")) {
                                Log.e("TYPEFACE", "Request Error " + error);
                                Utils.safeClose(in);
                                return;
                            }
                            if (localFile != null && localFile.exists()) {
                                Log.i("Font File is ", fontName + " path is " + localFile.getAbsolutePath());
                                try {
                                    // This put replaces the DEFAULT entry whenever the callback
                                    // runs after getTypeface has already returned.
                                    typefaces.put(fontName, Typeface.createFromFile(localFile));
                                } catch (RuntimeException e) {
                                    Log.w(TAG, "Font File Corrupted On Server: " + localFile.getAbsolutePath());
                                }
                            }
                            Utils.safeClose(in);
                        }
                    }, false, null );
                } catch (Exception e) {
                    Log.e(TAG, "unable to download font");
                }
                font = typefaces.get(fontName);
                if (font == null) {
                    typefaces.put(fontName, Typeface.DEFAULT);
                }
            }
        }
        return font;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static Date getDefault(Date date) {
        // A null date becomes the epoch, new Date(0).
        return date == null ? new Date(0) : date;
    }

    public static String getDefault(String str) {
        return str == null ? "" : str;
    }

    public static String appVersion() {
        return "and-2131689798";
    }

    public static String sendErrorInfoSubject() {
        return "Android Error ";
    }

    public static double toFontPoints(double size) {
        // Scales by 0.89 and rounds to the nearest half point: 12 gives 12 * 2 * 0.89 = 21.36,
        // which rounds to 21 and then becomes 10.5.
        return Math.round(size * 2 * 0.89) / 2.0;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Decodes with the platform default charset, reading up to 10K chars at a time, and does not
     * close the stream.
     */
    public static String toString(InputStream input) throws IOException {
        StringWriter string = new StringWriter();
            Reader in = new InputStreamReader(input);
            char buff[] = new char[BUFFER_SIZE_10K];
            int toRead;
            while ((toRead = in.read(buff)) != -1) {
                string.write(buff, 0, toRead);
            }
        return string.toString();
    }

    private static RequestQueue requestQueue;

    /**
     * Initialize utils like image caches
     * @param context the current appcontext to init cache in
     */
    public static void init(Context context) {

        // The order matters only in that all three steps must finish before any image method runs,
        // since setDrawable uses both mMemoryCache and requestQueue.
        initScreenParams(context);
        initImageCache();
        requestQueue = Volley.newRequestQueue(context);
    }

    private static void initScreenParams(Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Throwable ignored) {
            // Any failure reading the display metrics falls back to 240 x 320.
            screenWidth = 240;
            screenHeight = 320;
        }
    }

    /**
     * Init the memory-based cache of bitmaps.
     */
    private static void initImageCache() {
        // Measured in kilobytes to match sizeOf below. A 256 MB heap gives 262144 KB, so the cache
        // holds up to 32768 KB of bitmaps.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

        };
    }

    /**
     * Add Bitmap to memory cache.
     * Sync and async loading paths should all call to here.
     * @param keyVal is a string key - Bitmap is value
     */
    private static void addBitmapToMemoryCache(String keyVal, Bitmap bitmap) {
        mMemoryCache.put(keyVal, bitmap);
    }

    /**
     * Get Bitmap from memory cache, sync and async
     * loading paths should all check memory cache before proceeding
     * @param keyVal is a string key
     * @return returns cached image. Or returns null if no cached image is found
     */
    private static Bitmap getBitmapFromMemCache(String keyVal) {
        // A null or empty key returns null. A NullPointerException, such as one thrown before init
        // has created the cache, is logged and also yields null.
        if (keyVal != null && ! keyVal.isEmpty()) {
            try {
                return mMemoryCache.get(keyVal);
            } catch (NullPointerException e) {
                Log.w("BitmapFromMem", e.getCause() + " " + e.toString());
            }
        } else {
            Log.w("BitmapFromMem","STRING KEY IS NULL!");
        }
        return null;
    }

    /**
     * Creates the "dfc" folder with a single-level mkdir, logs a warning if that fails, and drops
     * a .nomedia file in it.
     */
    private static File getAppDir(Context context, File appDirectory) {
        File myNewFolder = new File(appDirectory, APP_FOLDER);
        if (!myNewFolder.exists()) {
            if(myNewFolder.mkdir()) {
            } else {
                Log.w(TAG, "Cannot create directory at " + myNewFolder);
            }
        }
        createNoMedia(myNewFolder);
        return myNewFolder;
    }

    /**
     * Returns the named file in the "dfc" folder at the external storage root, creating it empty
     * if it does not exist. Returns null when there is no storage directory or the file cannot be
     * created.
     */
    public static File getFile(Context context, String name) {
        File storage = Environment.getExternalStorageDirectory();
        if (storage == null) {
            Log.e(TAG, "no sdcard");
            return null;
        }
        File appDir = getAppDir(context, storage);
        File myFile = new File(appDir, name);
        if (myFile.exists()) {
            return myFile;
        }
        try {
            boolean created = myFile.createNewFile();
            if (created) {
                return myFile;
            }
        } catch (IOException ignored) {
        }
        Log.e(TAG, "file creation error");
        return null;
    }

    public static void setSpecialDrawable(String url, Action action, Context context) {
        setDrawableWithContext(url, context, action);
    }

    public static void setSpecialDrawable(String url, int width, int height, Action action) {
            setDrawable(url, width, height, action);
    }

    /**
     * On a cache hit, action runs at once on the calling thread. On a miss, Volley fetches the
     * URL; width and height are its decode limits, and 0 for both keeps the full size. Volley
     * delivers both listeners on the main thread. The cache key is the URL alone, so a bitmap
     * cached at one size is returned for any size requested later.
     */
    public static void setDrawable(final String drawableName, final int width, final int height, final Action action) {
        final Bitmap cachedImage = getBitmapFromMemCache(drawableName);
        if (cachedImage == null) {
            try {
                // Request a bitmap response from the provided URL.
                Response.Listener<Bitmap> mySuccessListener = new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        addBitmapToMemoryCache(drawableName, bitmap);
                        action.action(new BitmapDrawable(App.getAppContext().getResources(), bitmap));
                    }
                };
                Response.ErrorListener myErrorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG,  "Error retrieving image " + drawableName.toString() + " from prebundle. " + error.getMessage());
                        File cachedFile = cacheFileToLocalStorage(App.getAppContext(), drawableName);
                        // Decodes the file that cacheFileToLocalStorage maps from the same URL; if
                        // that file is absent or not an image, action gets the cancel icon
                        // instead, so the callback always fires.
                        Bitmap myBitmap = cachedFile != null ? BitmapFactory.decodeFile(cachedFile.getPath()) : null;
                        if (myBitmap != null) {
                            action.action(new BitmapDrawable(App.getAppContext().getResources(), myBitmap));
                        } else {
                            Log.e(TAG, String.format("Error retrieving image %s from prebundle", drawableName));
                            action.action(App.getAppContext().getResources().getDrawable(R.drawable.ic_action_cancel));

                        }
                    }
                };
                ImageRequest imageRequest = new ImageRequest(drawableName, mySuccessListener, width, height, ImageView.ScaleType.CENTER, null, myErrorListener);
                // Uses a 1000 ms timeout, one retry and a backoff multiplier of 1.
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 1, 1));
                requestQueue.add(imageRequest);
            } catch (Exception e) {
                Log.e(TAG, "image loading problems", e);
            }
        } else {
            action.action(new BitmapDrawable(App.getAppContext().getResources(), cachedImage));
        }
    }

    public static void setDrawableWithContext(String drawableName, Context context, Action action) {
        Log.d("WU", "setDrawableWithContext");
        setDrawable(drawableName, 0, 0, action);
    }

    public static void setDrawableWithActivity(final Activity activity, final ImageView image, String drawableName, final int width, final int height) {

        // action posts fastAction to the UI thread, so the ImageView is touched only there;
        // runOnUiThread runs it at once when already on that thread.
        setDrawable(drawableName, width,height, new Action() {
            public void action(Drawable resultDrawable) {
                final Drawable d = resultDrawable;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        fastAction(d);
                    }
                });
            }

            public void fastAction(Drawable resultDrawable) {
                image.setImageDrawable(resultDrawable);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void disableThreadPolicy () {
        // Permits network and disk access on the calling thread.
        try {
            // The catch of Throwable also covers platforms where StrictMode is not available.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        } catch (Throwable e) {
        }
    }

    /**
     * The icon takes a fixed 88 px column and the line is drawn to its right. The height is 88 px,
     * raised to the line's height when the line is taller than that.
     */
    static Bitmap concatBitmap(Bitmap icon, Bitmap line, int parenHight) {
        int width = line.getWidth() + 88;
        int hight = 88;
        if (hight < line.getHeight()) {
            hight = line.getHeight();
        }
        Bitmap.Config conf = icon.getConfig();
        // Some bitmaps report no config, so ARGB_8888 is used instead.
        if(conf == null)
        {
            conf = Bitmap.Config.ARGB_8888;
        }
        Bitmap res = Bitmap.createBitmap(width, hight, conf);
        Canvas rawImage = new Canvas(res);
        // On tablets the icon is centred in the parent height and moved down 5 px: with parenHight
        // 100 and a 60 px icon, the offset is 20 + 5 = 25. On phones the icon is drawn at the top.
        int offset = (parenHight - icon.getHeight()) / 2 + 5;
        if (App.getDeviceFeatures().isTablet()) {
            rawImage.drawBitmap(icon, 0, offset, null);
        }
        else
        {
            rawImage.drawBitmap(icon, 0, 0, null);
        }
        rawImage.drawBitmap(line, 88, 0, null);
        return res;
    }

    /**
     * Decodes the resource and copies it as a mutable ARGB_8888 bitmap, because a Canvas can draw
     * only on a mutable bitmap. It then paints a white disc of radius 38 with a red disc of radius
     * 33 on top, both centred at (39, 39), and writes the number in 45 px bold white text.
     */
    static BitmapDrawable drawBadge(Context context, int resourceId, int number) {

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(45f);
        // The Paint named black is set to white and draws the outer disc that forms the white ring
        // around the red one.
        Paint black = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        black.setStyle(Paint.Style.FILL_AND_STROKE);
        black.setColor(Color.WHITE);
        Paint red = new Paint();
        red.setStyle(Paint.Style.FILL_AND_STROKE);
        red.setColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(39, 39, 38, black);
        canvas.drawCircle(39, 39, 33, red);
        // Numbers of two or more digits start further left, at x 13 instead of 24, so the wider
        // text stays roughly centred on the badge.
        if (number > 9) {
            canvas.drawText(number + "", 13f, 57f, paint);
        } else {
            canvas.drawText(number + "", 24f, 57f, paint);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Needs a fully qualified class name and returns null when no such class is found.
     */
    public static Class<?> stringToClass(String classType) {
        Class<?> modelClass;

        try {
            modelClass = Class.forName(classType);
        } catch (ClassNotFoundException e) {
            Log.e("stringToClass", "CLASS NOT FOUND: " + classType);
            modelClass = null;
        }

        return modelClass;
    }
}
