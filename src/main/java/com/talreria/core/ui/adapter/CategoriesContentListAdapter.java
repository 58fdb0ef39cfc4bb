/*
 * Feeds an expandable list with one group row per CategoryContent and one child row per
 * ContentHeader of the list given to setCategoryContentList, which first reshapes that data (a
 * blank header for an empty last group, one header built from fetched tweets for each TwitterFeed
 * group, sorting for notification lists) and then notifies the view. getGroupView and getChildView
 * reuse or inflate rows, apply colors and fonts from ac and categoryConfiguration when a row is
 * inflated, and bind per-item text, images and icons on every call, with the search flag changing
 * opacity, fonts and image handling. Download progress runs beside this: resume starts a thread
 * that, while a download is active, posts to a Handler once a second; the Handler finds progress
 * bars through the cid tags that getChildView sets, updates them, and opens a file whose download
 * has just ended. clean stops that loop and removes the download listener, and a later resume
 * starts a fresh thread.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.listeners.SpeedScrollListener;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.tools.TwitterHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CategoriesContentListAdapter extends BaseExpandableListAdapter {
    public static String key = "";
    protected static final long ANIM_DEFAULT_SPEED = 1000L;
    private static final String TAG = "CategoriesContentListAdapter";
    LayoutInflater inflater;
    ApplicationConfiguration ac;
    public CategoryContentList ccl;
    CategoryConfiguration categoryConfiguration;
    /**
     * Sized from the group count in setCategoryContentList; positionsMapper2 is sized from the
     * total header count across all groups.
     */
    protected SparseBooleanArray positionsMapper;
    protected SparseBooleanArray positionsMapper2;
    protected Activity activity;
    protected boolean animate = false;
    protected Interpolator interpolator;
    protected int previousPostition;
    protected SpeedScrollListener listener;
    protected long animDuration;
    protected long animDuration2;
    protected double speed;
    protected int size;
    /**
     * Display size in pixels, read once in the constructor; width2 and height2 hold the same
     * values.
     */
    protected int width;
    protected int height;
    protected int size2;
    protected int width2;
    protected int height2;
    protected int previousPostition2;
    protected boolean search;

    public CategoriesContentListAdapter(Activity activity, ApplicationConfiguration ac,
            CategoryConfiguration categoryConfiguration) {
        this.ac = ac;
        this.categoryConfiguration = categoryConfiguration;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both previous positions start at -1, below any valid row index.
        previousPostition = -1;
        previousPostition2 = -1;
        interpolator = new DecelerateInterpolator();
        // Display size is read once here, so a later rotation does not update these fields.
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        width2 = wm.getDefaultDisplay().getWidth();
        height2 = wm.getDefaultDisplay().getHeight();
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }


    /**
     * Path of the download the poller is tracking: set by downloadStarts when nothing is tracked,
     * then overwritten on each tick with the path DownloadManager reports as current, or null when
     * there is none.
     */
    String downloadingFile;
    // Names an item download to an idle poller as it starts, so one that ends between two ticks is still opened.
    private final DownloadManager.DownloadListener downloadStarts = new DownloadManager.DownloadListener() {
        public void onDownloadStarted(String path) { if (downloadingFile == null && DownloadManager.getInstance(activity).getContentIdToPathMap().containsValue(path)) downloadingFile = path; }
        public void onDownloadProgress(DownloadedFile downloadedFile, long totalBytes, long downloadedBytes) { }
        public void onDownloadFinished(DownloadedFile downloadedFile) { }
    };

    private void startHandleDownloading(final ListView list) {
        // The listener is added before the thread starts, so a download that begins right away is
        // recorded; clean removes it again.
        DownloadManager.getInstance(activity).addDownloadListener(downloadStarts);
        // The no-argument Handler binds to the calling thread's Looper, so handleMessage runs on
        // the thread that called resume, which must be the UI thread for the view updates below.
        final Handler updateDownloadingStatusHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                DownloadManager dm = DownloadManager.getInstance(activity);
                // A tracked path that is no longer the current download means it ended since the
                // last tick, so its file is opened; for example a.pdf was tracked and
                // DownloadManager now reports null or b.pdf. A null lookup result means no
                // DownloadedFile is known for that path, and nothing opens.
                if (downloadingFile != null &&
                        (dm.getCurrentlyDownloadingFile() == null ||
                                !downloadingFile.equals(dm.getCurrentlyDownloadingFile()))) {
                    DownloadedFile df = dm.getDownloadedFile(downloadingFile);
                    if (df != null)
                        Utils.viewDownloadedFile(activity, df);
                }

                // Recording the current path, possibly null, keeps the finished file from being
                // opened again on the next tick.
                downloadingFile = dm.getCurrentlyDownloadingFile();

                // Each content id the manager maps to a path is looked up by tag in the list; ids
                // with no tagged view on screen return null and are skipped.
                for (String cid : dm.getContentIdToPathMap().keySet()) {

                    final ProgressBar cellDownloadBar = (ProgressBar) list.findViewWithTag(cid);

                    if (cellDownloadBar != null) {
                        String contentPath = dm.getContentIdToPathMap().get(cid);

                        if (contentPath.equals(dm.getCurrentlyDownloadingFile())) {
                            // The multiply comes before the integer divide, so 300 of 1200 bytes
                            // gives 30000 / 1200 = 25; a size of 0 leaves the bar at 0 instead of
                            // dividing by zero.
                            cellDownloadBar.setVisibility(View.VISIBLE);Integer progress=0;
                            if(dm.getCurrentlyDownloadingFileSize()!=0){
                            progress = (int) (
                                    (dm.getAlreadyDownloaded() * 100) / dm.getCurrentlyDownloadingFileSize());
                            }
                            cellDownloadBar.setProgress(progress);
                        } else {
                            // Items that are not the current download keep their bar hidden until
                            // their turn.
                            cellDownloadBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };

        // Polls the download state once a second until clean() is called
        Runnable statusUpdater = new Runnable() {

            @Override
            public void run() {
                // Runs while the field still holds this thread. The field is checked once per pass,
                // so the thread can outlive clean() by up to one sleep.
                while (downloadStatusUpdateThread == Thread.currentThread()) {
                    // Messages are posted only while something is tracked or downloading; a
                    // tracked path with no current download still posts, so the finished file gets
                    // opened and downloadingFile is cleared.
                    if(downloadingFile!=null || DownloadManager.getInstance(activity).
                            getCurrentlyDownloadingFile()!=null){
                        Message msg = new Message();
                        updateDownloadingStatusHandler.sendMessage(msg);
                    }
                    // An interrupt does not end the loop. Only clearing or replacing
                    // downloadStatusUpdateThread does.
                    try {Thread.sleep(1000);
                    }catch (InterruptedException ex){}

                }
            }
        };
        // The field is assigned before start(), so the new thread's first check finds itself; a
        // thread from an earlier resume sees a different value and ends after its sleep.
        downloadStatusUpdateThread = new Thread(statusUpdater);
        downloadStatusUpdateThread.start();
    }

    public void setCategoryContentList(CategoryContentList categoryContentList) {
        ccl = categoryContentList;
        // size counts groups and size2 counts headers across all groups, e.g. groups with 3 and 2
        // headers give size 2 and size2 5; both are taken before the blank header below is added.
        size = ccl.getCategoryContent().size();
        size2 = 0;
        for (int i = 0; i < ccl.getCategoryContent().size(); i++) {
            size2 = size2 + ccl.getCategoryContent().get(i).getHeaders().size();
        }
        positionsMapper =
                new SparseBooleanArray(size);
        positionsMapper2 =
                new SparseBooleanArray(size2);
        // An empty last group gets one blank Static header marked viewed, so it still renders a
        // row. With no groups at all, get(-1) throws and the catch skips this step.
        try {
            CategoryContent cc = ccl.getCategoryContent().get(ccl.getCategoryContent().size() - 1);
            if (cc.getHeaders().size() == 0) {
                ContentHeader ch = new ContentHeader();
                ch.setTitle("");
                ch.setSummary("");
                ch.setContentDataType("Static");
                cc.getHeaders().add(ch);
                ch.setViewed(true);
                ch.setContentType("Static");
            }
        } catch (Exception e) {
        }

        try {

            // Each TwitterFeed group's headers are replaced by a single header showing the first
            // tweet, fetched here on the calling thread.
            for (CategoryContent cc : categoryContentList.getCategoryContent()) {
                if ("TwitterFeed".equals(cc.getType())) {
                    try {
                        ContentHeader ch = new ContentHeader();
                        ArrayList<Tweet> tweets =
                                TwitterHelper.getTweets(cc.getFeedURL());
                        if (tweets.size() > 0) {
                            cc.setTweets(tweets);
                            // The title keeps only the part of the username before the first '&',
                            // e.g. "name&rest" becomes "name".
                            if (tweets.get(0).username.contains("&")) {
                                ch.setTitle(tweets.get(0).username.substring(0, tweets.get(0).username.indexOf("&")));
                            } else {
                                ch.setTitle(tweets.get(0).username);
                            }

                            ch.setSummary(tweets.get(0).message);
                        } else {
                            // With no tweets the group still gets one header, so it shows a row.
                            ch.setTitle("No Posts Found");
                            ch.setSummary("");
                        }
                        ch.setContentDataType("Static");
                        ch.setContentType("TwitterFeed");
                        ch.setViewed(true);
                        // Marking the header to animate makes getChildView cap its summary at two
                        // lines.
                        ch.setAnimate(true);

                        ArrayList<ContentHeader> al = new ArrayList<ContentHeader>();
                        al.add(ch);
                        cc.setHeaders(al);
                    } catch (Exception e) {
                        Log.i(TAG, "TWITTER e=" + e);
                    }
                }
            }
            // For notification lists, each group is sorted with unviewed headers first, then
            // newest date first, with undated headers after dated ones.
            if (categoryContentList.isNotification()) {
                for (CategoryContent cc : categoryContentList.getCategoryContent()) {
                    Collections.sort(cc.getHeaders(), new Comparator<ContentHeader>() {

                        @Override
                        public int compare(ContentHeader object1,
                                           ContentHeader object2) {
                            // Viewed headers compare greater, so they sort after unviewed ones.
                            // Example: [viewed new, unviewed undated, unviewed old] sorts to
                            // [unviewed old, unviewed undated, viewed new].
                            if (object1.isViewed() != object2.isViewed()) {
                                return object1.isViewed()
                                        ? 1 : -1;
                            }
                            if (object1.getDate() == null || object2.getDate() == null) {
                                // Reference equality here is true only when both dates are null,
                                // giving 0; otherwise the header with the null date sorts last.
                                return object1.getDate() == object2.getDate() ? 0 : (object1.getDate() == null ? 1 : -1);
                            }
                            // The arguments are reversed, so later dates come first.
                            return object2.getDate().compareTo(
                                    object1.getDate()
                            );
                        }
                    });
                }
            }
            // Any exception in the loops above is swallowed and skips this notification.
            notifyDataSetChanged();
        } catch (Exception e) {
        }

    }

    public CategoryContentList getCategoryContentList() {
        return ccl;
    }

    /**
     * Volatile so the polling thread sees clean() clearing it or resume() replacing it; the loop
     * in statusUpdater runs only while this field holds that thread.
     */
    private volatile Thread downloadStatusUpdateThread;

    public void resume(ListView list) {
        // Starts polling only when no thread is registered, so repeated resume calls do not stack
        // threads; after clean() the next call starts a new one.
        if(downloadStatusUpdateThread==null) {
            startHandleDownloading(list);
        }
    }

    public void clean() {
        // Clearing the field lets a later resume start a new thread, and removing the listener
        // stops downloadStarts from setting downloadingFile once polling has stopped.
        downloadStatusUpdateThread = null;
        DownloadManager.getInstance(activity).removeDownloadListener(downloadStarts);
    }

    @Override
    public ContentHeader getChild(int arg0, int arg1) {
        // An out-of-range arg1 returns the group's last header instead, e.g. arg1 5 in a group of
        // 3 headers returns index 2; any other exception takes the same fallback.
        try {
            return ccl.getCategoryContent().get(arg0).getHeaders().get(arg1);
        } catch (IndexOutOfBoundsException indexEx) {

            return ccl.getCategoryContent().get(arg0)
                    .getHeaders().get(ccl.getCategoryContent().get(arg0)
                            .getHeaders().size() - 1);
        } catch (Exception e) {
            return ccl.getCategoryContent().get(arg0)
                    .getHeaders().get(ccl.getCategoryContent().get(arg0)
                            .getHeaders().size() - 1);
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs the group into the bits above 16 and the child into the lower 16, e.g. group 2,
        // child 5 gives 2 * 65536 + 5 = 131077; ids stay distinct while a group has fewer than
        // 65536 children, and hasStableIds reports them as stable.
        return ((long) groupPosition << 16) + childPosition;
    }

    @Override
    public View getChildView(final int arg0, int arg1, boolean arg2,
                             View arg3, ViewGroup arg4) {

        LinearLayout row = null;

        ContentHeader ch = getChild(arg0, arg1);

        // A recycled row already has the colors and sizes set at inflate time below, so only the
        // item-dependent parts are bound on every call.
        if (arg3 != null) {
            row = (LinearLayout) arg3;
        } else {

            row = (LinearLayout) inflater.inflate(
                    R.layout.category_regular_item, arg4, false
            );
            TextView titleTV = (TextView) row.findViewById(R.id.title);
            TextView timeTV = (TextView) row.findViewById(R.id.itemTime);
            titleTV.setTextColor(Utils.getColorValue(
                    ac.getTableTextPrimaryColor()));
            timeTV.setTextColor(Utils.getColorValue(
                    ac.getTableTextPrimaryColor()));
            // A configured size of 0 keeps the layout's size; otherwise the title gets 3 more than
            // the time, e.g. 14 gives title 17 and time 14. The summary below follows the same +3
            // rule with the secondary size.
            if (ac.getTableCellPrimaryFontPoints() != 0) {
                titleTV.setTextSize(
                        (float) ac.getTableCellPrimaryFontPoints() + 3);
                timeTV.setTextSize(
                        (float) ac.getTableCellPrimaryFontPoints());
            }
            TextView summaryTV = (TextView) row.findViewById(R.id.summary);
            summaryTV.setTextColor(Utils.getColorValue(
                    ac.getTableTextSecondaryColor()));
            if (ac.getTableCellSecondaryFontPoints() != 0) {
                summaryTV.setTextSize(
                        (float) ac.getTableCellSecondaryFontPoints() + 3);
            }

        }

        // Cell opacity comes from categoryConfiguration, or 0 without one; the search branch
        // computes the same value.
        double opacity = 0d;

        if (categoryConfiguration == null) {
            opacity = 0;
        } else {
            opacity = categoryConfiguration.getTableCellOpacity();
        }

        if (search) {
            if (categoryConfiguration == null) {
                opacity = 0;
            } else {
                opacity = categoryConfiguration.getTableCellOpacity();
            }
        }

        // A header's own cell color wins over the color from ac; both use the same opacity.
        if (ch.getTableCellColor() != null && ch.getTableCellColor().length() > 0) {
            row.setBackgroundColor(Utils.getColorValue(ch.getTableCellColor(), opacity));
        } else {
            row.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor(), opacity));
        }

        LinearLayout cellSeparator = (LinearLayout) row.findViewById(R.id.cellSeparator);

        cellSeparator.setBackgroundColor(Utils.getColorValue(ac.getTableCellSeparatorColor()));

        // arg2 is the last-child flag of this override, so the last row of a group never shows a
        // separator; ac can also turn separators off for all rows.
        if (arg2 || !ac.isDisplayCellSeparator()) {
            cellSeparator.setVisibility(View.GONE);
        } else {
            cellSeparator.setVisibility(View.VISIBLE);
        }

        TextView timeTV = (TextView) row.findViewById(R.id.itemTime);
        // Only Calendar headers with a date show a time; every other row hides it, so a recycled
        // row drops its old text.
        if ("Calendar".equals(ch.getContentType())) {
            if (ch.getDate() != null) {
                timeTV.setText(Utils.getTime(ch.getDate()));
                timeTV.setVisibility(View.VISIBLE);
            } else {
                timeTV.setVisibility(View.GONE);
            }
        } else {
            timeTV.setVisibility(View.GONE);
        }

        ImageView newIcon = (ImageView) row.findViewById(R.id.newIcon);
        // The new-item icon marks unviewed headers, except in search results.
        if (!search && !ch.isViewed()) {
            newIcon.setVisibility(View.VISIBLE);
        } else {
            newIcon.setVisibility(View.GONE);
        }

        Typeface tf = Utils.getTypeface(activity, ac.getTableCellPrimaryFontName());
        TextView titleTV = (TextView) row.findViewById(R.id.title);
        // Viewed headers and search results use tf for the title, unviewed ones its bold form; the
        // time is bold either way. The three listed font names map to the system sans-serif bold
        // in both cases instead of tf.
        if (search || ch.isViewed()) {
            if (ac.getTableCellPrimaryFontName()
                    .equals("Helvetica") || ac.getTableCellPrimaryFontName()
                    .equals("Helvetica-Bold") || ac.getTableCellPrimaryFontName()
                    .equals("Palatino-Bold")) {
                titleTV.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                timeTV.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            } else {
                titleTV.setTypeface(tf);
                timeTV.setTypeface(tf, Typeface.BOLD);
            }
        } else {
            if (ac.getTableCellPrimaryFontName()
                    .equals("Helvetica") || ac.getTableCellPrimaryFontName()
                    .equals("Helvetica-Bold") || ac.getTableCellPrimaryFontName()
                    .equals("Palatino-Bold")) {
                titleTV.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                timeTV.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
            } else {
                titleTV.setTypeface(tf, Typeface.BOLD);
                timeTV.setTypeface(tf, Typeface.BOLD);
            }
        }

        titleTV.setText(ch.getTitle());

        // Exceptions here are swallowed and leave the bar as the recycled row had it.
        try {
            DownloadManager dm = DownloadManager.getInstance(activity);

            String contentPath = dm.getContentPath(ch.getCid());

            ProgressBar cellDownloadBar = (ProgressBar) row.findViewById(R.id.downloadProgress);

            // A bar shows and carries the cid tag while its content is queued or downloading, and
            // the poller then sets its progress; clearing the tag otherwise keeps the poller from
            // finding a recycled row that now shows another item.
            if (contentPath != null &&
                    (dm.getQueuedFiles().contains(contentPath) ||
                            contentPath.equals(dm.getCurrentlyDownloadingFile()))) {
                cellDownloadBar.setVisibility(View.VISIBLE);
                cellDownloadBar.setTag(ch.getCid());
            } else {
                cellDownloadBar.setVisibility(View.GONE);
                cellDownloadBar.setTag(null);
            }
        } catch (Exception ex) {
        }

        TextView summaryTV = (TextView) row.findViewById(R.id.summary);

        Typeface tf2 = Utils.getTypeface(activity, ac.getTableCellSecondaryFontName());

        String summary = ch.getSummary();
        // Viewed headers and search results get a normal summary, unviewed ones bold; Helvetica
        // maps to the system sans-serif.
        if (summary != null && summary.length() > 0) {
            summaryTV.setVisibility(View.VISIBLE);
            summaryTV.setText(summary);
            if (search || ch.isViewed()) {
                if (ac.getTableCellSecondaryFontName()
                        .equals("Helvetica")) {
                    summaryTV.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                } else {
                    summaryTV.setTypeface(tf2, Typeface.NORMAL);
                }
            } else {
                if (ac.getTableCellSecondaryFontName()
                        .equals("Helvetica")) {
                    summaryTV.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                } else {
                    summaryTV.setTypeface(tf2, Typeface.BOLD);
                }
            }
        } else {
            summaryTV.setVisibility(View.GONE);
        }

        ImageView listItemImage = (ImageView) row.findViewById(R.id.listItemImage);
        final ImageView categoryImage = (ImageView) row.findViewById(R.id.categoryImage);
        String image = ch.getImage();
        if (image != null && image.length() > 0) {
            categoryImage.setVisibility(ImageView.VISIBLE);
            // The empty drawable replaces any image from the row's previous item while the new one
            // loads.
            categoryImage.setImageResource(R.drawable.empty);

            // The header gives the image size in dp; Utils.dpToScaledPixels turns it into pixels,
            // used both to request the drawable and to size the view.
            int width = Utils.dpToScaledPixels(activity, ch.getImageWidth());
            int height = Utils.dpToScaledPixels(activity, ch.getImageHeight());

            categoryImage.setLayoutParams(new LinearLayout.LayoutParams(width, height));

            // fastAction sets the drawable directly. action hops onto the UI thread first, and
            // both skip a null drawable, or one that comes after the row took another image.
            categoryImage.setTag(image);
            Utils.setDrawable(
                    image, width, height, new Utils.Action() {

                        @Override
                        public void fastAction(Drawable d) {
                            if (d != null && image.equals(categoryImage.getTag())) {
                                categoryImage.setImageDrawable(d);
                            }
                        }

                        @Override
                        public void action(final Drawable d) {
                            if (d != null) {
                                Utils.disableThreadPolicy();
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                fastAction(d);
                                            }
                                        }
                                );
                            }
                        }
                    }
            );
            // The category image takes the place of the trailing type icon.
            listItemImage.setVisibility(ImageView.GONE);
        } else {
            categoryImage.setVisibility(ImageView.GONE);
        }

        ImageView summaryImage = (ImageView) row.findViewById(R.id.summaryImage);
        String summaryImageSrc = ch.getSummaryImageSrc();
        if (summaryImageSrc != null && summaryImageSrc.length() > 0) {
            summaryImage.setVisibility(ImageView.VISIBLE);

            // The summary image spans the parent's width and uses the header's scaled height.
            int height = Utils.dpToScaledPixels(activity, ch.getSummaryImageHeight());

            Utils.setDrawableWithActivity(
                    activity, summaryImage, summaryImageSrc, arg4.getWidth(), height
            );

            summaryImage.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            height
                    )
            );
        } else {
            summaryImage.setVisibility(ImageView.GONE);
        }

        CategoryContent categoryContent = getGroup(arg0);

        // A row count of 0 leaves the layout's line limits; otherwise min and max are equal, so
        // every row in the group has the same number of lines.
        if (categoryContent.getTitleTextRows() != 0) {
            titleTV.setMinLines(categoryContent.getTitleTextRows());
        }

        if (categoryContent.getSummaryTextRows() != 0) {
            summaryTV.setMinLines(categoryContent.getSummaryTextRows());
        }

        if (categoryContent.getTitleTextRows() != 0) {
            titleTV.setMaxLines(categoryContent.getTitleTextRows());
        }

        if (categoryContent.getSummaryTextRows() != 0) {
            summaryTV.setMaxLines(categoryContent.getSummaryTextRows());
        }

        String contentDataType = ch.getContentDataType();
        // Animated headers cap the summary at two lines, overriding the group's count, and mark
        // the row with the tag "Animate".
        if (ch.isAnimate()) {
            summaryTV.setMaxLines(2);
            row.setTag("Animate");
        }
        // The content data type picks the trailing icon, and an unknown type hides it. The HTML,
        // HTMLActiveLocation and Static branches change only the drawable and leave visibility as
        // the row already had it.
        if ("List".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.list_arrow);
        } else if ("GroupList".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.list_arrow);
        } else if ("HTML".equals(contentDataType) ||
                "HTMLPushTags".equals(contentDataType) ||
                "SSIDRequired".equals(contentDataType)) {
            listItemImage.setImageResource(R.drawable.item);
        } else if ("HTMLActiveLocation".equals(contentDataType)) {
            listItemImage.setImageResource(R.drawable.item);
        } else if ("Email".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.mail);
        } else if ("Phone".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.phone);
        } else if ("Document".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.document);
        } else if ("Audio".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.audio);
        } else if ("Video".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.video);
        } else if ("GeoPosition".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.globe);
        } else if ("GeoList".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.globe);
        } else if ("QR".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.qr_code);
        } else if ("SMS".equals(contentDataType)) {
            listItemImage.setVisibility(ImageView.VISIBLE);
            listItemImage.setImageResource(R.drawable.sms);
        } else if ("Static".equals(contentDataType)) {
            listItemImage.setImageResource(R.drawable.empty);
        } else {
            listItemImage.setVisibility(ImageView.GONE);
        }

        // Repeated after the type switch because its branches can make the icon visible again
        // while a category image is shown.
        if (image != null && image.length() > 0) {
            listItemImage.setVisibility(ImageView.GONE);
        }

        // Search rows are given full width and the current height of categoryImage.
        if (search) {

            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, categoryImage.getHeight());
            row.setLayoutParams(lp);
        }

        return row;
    }

    @Override
    public int getChildrenCount(int arg0) {
        // Counts the group's headers; getGroup's fallback means an out-of-range group reports the
        // last group's count.
        return getGroup(arg0).getHeaders().size();
    }

    @Override
    public CategoryContent getGroup(int arg0) {
        try {
            // An out-of-range index returns the last group, e.g. index 7 with 5 groups returns
            // index 4.
            return ccl.getCategoryContent().get(arg0);
        } catch (IndexOutOfBoundsException e) {
            try {
                return ccl.getCategoryContent().get(ccl.getCategoryContent().size() - 1);
            } catch (ArrayIndexOutOfBoundsException ex) {
                return null;
            }
        }
    }

    @Override
    public int getGroupCount() {
        // Reports 0 until setCategoryContentList supplies a list, so the view asks for no rows
        // before then.
        return ccl == null ? 0 : ccl.getCategoryContent().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Shifted by 16 like getChildId, e.g. group 2 gives 131072.
        return groupPosition << 16;
    }

    @Override
    public View getGroupView(final int arg0, boolean arg1, View arg2,
                             ViewGroup arg3) {

        View row = null;

        final CategoryContent categoryContent = getGroup(arg0);

        // Styling in the else branch runs only when a row is inflated, so a recycled row keeps the
        // colors, opacity and fonts it got then, even if search changes later.
        if (arg2 != null) {
            row = arg2;
        } else {
            row = inflater.inflate(
                    R.layout.category_title_item, arg3, false
            );

            ((TextView) row.findViewById(R.id.auxText1)).setTextColor(
                    Utils.getColorValue(
                            ac.getAuxText1Color()
                    )
            );
            ((TextView) row.findViewById(R.id.auxText2)).setTextColor(
                    Utils.getColorValue(
                            ac.getAuxText2Color()
                    )
            );

            // Header opacity comes from categoryConfiguration, or 0 without one; in search it
            // becomes the cell opacity, or 1 without configuration; App.isNestList sets 1 over
            // both.
            Double opacity = 0d;

            Double search_opacity = 0d;

            if (categoryConfiguration == null) {
                opacity = 0d;
            } else {
                opacity = categoryConfiguration.getTableHeaderOpacity();
            }

            if (search) {
                if (categoryConfiguration == null) {
                    search_opacity = 1d;
                } else {
                    search_opacity = categoryConfiguration.getTableCellOpacity();
                }
                opacity = search_opacity;
            }

            if (App.isNestList) {
                opacity = 1d;
            }

            row.findViewById(R.id.categoryHeaderContainer).setBackgroundColor(
                    Utils.getColorValue(
                            ac.getTableHeaderColor(), opacity
                    )
            );

            TextView categoryHeaderTV = (TextView) row.findViewById(R.id.categoryHeader);
            categoryHeaderTV.setTextColor(Utils.getColorValue(ac.getTableHeaderTextColor()));

            Typeface tf = Utils.getTypeface(activity, ac.getTableHeaderFontName());

            // A null typeface leaves the layout's font.
            if (tf != null) {
                categoryHeaderTV.setTypeface(tf);
            }

            if (ac.getTableHeaderFontPoints() != 0) {
                categoryHeaderTV.setTextSize((float) ac.getTableHeaderFontPoints());
            }
        }

        // Search rows show only the group image at the parent's size; the header and category
        // images are handled in the other branch.
        if (search) {
            ImageView searchCategoryImage = (ImageView) row.findViewById(R.id.searchCategoryImage);
            String image = categoryContent.getImage();
            if (image != null && image.length() > 0) {
                Utils.setDrawableWithActivity(activity, searchCategoryImage, image, arg3.getWidth(), arg3.getHeight());
                searchCategoryImage.setVisibility(ImageView.VISIBLE);
            } else {
                searchCategoryImage.setVisibility(ImageView.GONE);
            }
        } else {

            final ImageView categoryHeaderImage = (ImageView) row.findViewById(R.id.categoryHeaderImage);
            final ImageView categoryImage = (ImageView) row.findViewById(R.id.categoryImage);
            categoryImage.setImageResource(R.drawable.empty);

            String categoryHeaderImageStr = categoryContent.getHeaderImage();
            if (categoryHeaderImageStr != null && categoryHeaderImageStr.length() > 0) {
                Double devicePercentageOfTheWidth;
                int height;
                int width;

                height = Utils.dpToScaledPixels(activity, categoryContent.getHeaderImageHeight());

                final Configuration config = row.getResources().getConfiguration();

                // Tablets enlarge the header image height, e.g. 100 px becomes 125 in portrait and
                // 140 in landscape.
                if (App.getDeviceFeatures().isTablet()) {
                    int orientation = config.orientation;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        height = (int) Math.round(height * 1.25);
                    } else {
                        height = (int) Math.round(height * 1.4);
                    }
                }

                // The request width is 80% of the parent's, e.g. 1000 px gives 800.
                devicePercentageOfTheWidth = 0.8;
                width = (int) (arg3.getWidth() * devicePercentageOfTheWidth);

                Utils.setDrawable(categoryHeaderImageStr, width, height, new Utils.Action() {

                    @Override
                    public void fastAction(Drawable d) {
                        categoryHeaderImage.setImageDrawable(d);

                        categoryHeaderImage.setScaleType(ImageView.ScaleType.MATRIX);
                        // The matrix scales both axes by screen width over intrinsic width, e.g.
                        // 1080 / 540 = 2.0, so the image fills the screen width and keeps its
                        // aspect.
                        Matrix m = new Matrix();
                        int width = d.getIntrinsicWidth();
                        float scaleWidth = (float) Utils.getScreenWidth() / (float) width;
                        m.postScale(scaleWidth, scaleWidth);
                        categoryHeaderImage.setImageMatrix(m);
                        categoryHeaderImage.setImageDrawable(d);
                        categoryHeaderImage.setAdjustViewBounds(true);
                        categoryHeaderImage.setVisibility(ImageView.VISIBLE);
                    }

                    @Override
                    public void action(final Drawable d) {
                        // action may run off the UI thread, so it hands the drawable to fastAction
                        // there.
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        fastAction(d);
                                    }
                                }
                        );
                    }
                });
            } else {
                categoryHeaderImage.setVisibility(ImageView.GONE);
            }

            String categoryImageStr = categoryContent.getImage();
            if (categoryImageStr != null && categoryImageStr.length() > 0) {
                // The drawable is requested at the parent's size; fastAction then sizes the view
                // from the drawable itself.
                int width = arg3.getWidth();
                int height = arg3.getHeight();

                Utils.setDrawable(
                        categoryImageStr, width, height, new Utils.Action() {

                            @Override
                            public void fastAction(Drawable d) {

                                // Intrinsic size times density, rounded by adding 0.5 before
                                // truncating, e.g. 48 px at density 2.0 gives 96.
                                float scale = activity.getResources().getDisplayMetrics().density;
                                int height = (int) (d.getIntrinsicHeight() * scale + 0.5f);
                                int width = (int) (d.getIntrinsicWidth() * scale + 0.5f);

                                categoryImage.setMinimumHeight(height);
                                categoryImage.setMinimumWidth(width);
                                categoryImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                categoryImage.setImageDrawable(d);
                            }

                            @Override
                            public void action(final Drawable d) {
                                Utils.disableThreadPolicy();
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                fastAction(d);
                                            }
                                        }
                                );
                            }
                        });
                // Shown at once; the image arrives when fastAction runs.
                categoryImage.setVisibility(ImageView.VISIBLE);
            } else {
                categoryImage.setVisibility(ImageView.GONE);
            }
        }

        // Groups with isDisplayHeader false hide the whole header container.
        if (categoryContent.isDisplayHeader()) {
            row.findViewById(R.id.categoryHeaderContainer).setVisibility(View.VISIBLE);

            TextView auxText1 = (TextView) row.findViewById(R.id.auxText1);
            TextView auxText2 = (TextView) row.findViewById(R.id.auxText2);

            // Empty or null aux texts are set to "", so a recycled row does not keep another
            // group's text.
            String auxText1Text = categoryContent.getAuxText1();
            if (auxText1Text != null && auxText1Text.length() > 0) {
                auxText1.setText(auxText1Text);
            } else {
                auxText1.setText("");
            }

            String auxText2Text = categoryContent.getAuxText2();
            if (auxText2Text != null && auxText2Text.length() > 0) {
                auxText2.setText(auxText2Text);
            } else {
                auxText2.setText("");
            }

            TextView categoryHeader = (TextView) row.findViewById(R.id.categoryHeader);

            // noHeaders hides the container even though isDisplayHeader showed it above.
            if (categoryContent.noHeaders) {
                row.findViewById(R.id.categoryHeaderContainer).setVisibility(
                        View.GONE
                );
            }else {
                row.findViewById(R.id.categoryHeaderContainer).setVisibility(
                        View.VISIBLE
                );

                String headerStr = categoryContent.getName();

                ImageView collapseIcon = (ImageView) row.findViewById(R.id.collapseIcon);

                // The collapse arrow appears only when configuration enables it and there is more
                // than one group; arg1 is this override's expanded flag and picks the down or
                // right arrow.
                if (categoryConfiguration != null && categoryConfiguration.isDisplayCollapse() &&
                            getGroupCount() != 1) {
                    collapseIcon.setVisibility(ImageView.VISIBLE);
                    collapseIcon.setImageResource(
                            arg1 ?
                                    R.drawable.arrow_down : R.drawable.arrow_right
                    );
                    row.setFocusable(false);

                    // The child count is appended only in collapsible mode, e.g. "News" with 4
                    // headers becomes "News (4)".
                    if (categoryConfiguration != null && categoryConfiguration.isDisplayCellCount()) {
                        headerStr += " (" + getChildrenCount(arg0) + ")";
                    }
                } else {
                    collapseIcon.setVisibility(ImageView.GONE);
                    row.setFocusable(true);
                }
                categoryHeader.setText(headerStr);
            }

        } else {
            row.findViewById(R.id.categoryHeaderContainer).setVisibility(
                    View.GONE
            );
        }
        return row;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions through the shifts in getGroupId and getChildId.
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // Every child row can be selected.
        return true;
    }
}
