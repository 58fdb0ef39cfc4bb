/*
 * Shows one page per tweet in a ViewPager, each page a centred vertical column with the username
 * above the message, styled from ApplicationConfiguration. instantiateItem builds the page, adds
 * it to the pager container and returns the page view itself as the key object. isViewFromObject
 * matches that key by identity, and destroyItem removes it. The page count is fixed when the
 * adapter is constructed, and no pager state is saved or restored.
 */
package com.talreria.core.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Tweet;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter{

    // Arraylist to hold all of the tweets
    private ArrayList<Tweet> tweets;

    // We have to read all applicationConfiguration stuff to display the tweet in the right way
    private ApplicationConfiguration ac;

    // We need a context to access resources properly
    private Context context;

    /**
     * Per instance, so each adapter reports the size of the list it was built with; later
     * changes to the list are not counted.
     */
    private int NUM_VIEWS;

    public ViewPagerAdapter(Context context, ApplicationConfiguration ac, ArrayList<Tweet> tweets){
        this.context = context;
        this.ac = ac;
        this.tweets = tweets;
        NUM_VIEWS = tweets.size();
    }

    @Override
    public int getCount() {
        return NUM_VIEWS;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Identity comparison works because the key object returned by instantiateItem is the page
        // view itself.
        return (arg0 == arg1);
    }

    @Override
    public void startUpdate(View arg0) {}

    @Override
    public Object instantiateItem(View container, int position){
        // Load the username typeface
        Typeface tfUsername = Utils.getTypeface(context, ac.getTableCellPrimaryFontName());

        // We have to create a layout so that the ViewPager can actually contain this at position
        LinearLayout videoMetaLayout = new LinearLayout(context);
        videoMetaLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        videoMetaLayout.setOrientation(LinearLayout.VERTICAL);
        videoMetaLayout.setGravity(Gravity.CENTER);

        TextView tweetUsername = new TextView(context);
        tweetUsername.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        // A size of 0 or less keeps the TextView default; a positive value such as 14 is applied
        // as 14sp.
        if (ac.getTableCellPrimaryFontPoints() > 0) tweetUsername.setTextSize(new Float(ac.getTableCellPrimaryFontPoints()));
        tweetUsername.setTypeface(tfUsername, Typeface.BOLD);
        tweetUsername.setText(tweets.get(position).username);
        // A fixed width of 220dp, converted to pixels for the device, makes long usernames wrap
        // over several lines instead of widening the page.
        tweetUsername.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToScaledPixels(context, 220), ViewGroup.LayoutParams.WRAP_CONTENT));
        tweetUsername.setSingleLine(false);
        tweetUsername.setGravity(Gravity.CENTER);
        tweetUsername.setPadding(0, Utils.dpToScaledPixels(context, 2), 0, 0);
        videoMetaLayout.addView(tweetUsername);

        // The message uses the secondary font, colour and size settings, matching the primary ones
        // used for the username.
        Typeface tf = Utils.getTypeface(context, ac.getTableCellSecondaryFontName());

        TextView tweetMessage = new TextView(context);
        tweetMessage.setTypeface(tf, Typeface.NORMAL);
        tweetMessage.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        if (ac.getTableCellSecondaryFontPoints() > 0) tweetMessage.setTextSize(new Float(ac.getTableCellSecondaryFontPoints()));
        tweetMessage.setText(tweets.get(position).message);
        tweetMessage.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToScaledPixels(context, 220), ViewGroup.LayoutParams.WRAP_CONTENT));
        tweetMessage.setSingleLine(false);
        tweetMessage.setGravity(Gravity.CENTER);
        tweetMessage.setPadding(0, Utils.dpToScaledPixels(context, 1), 0, 0);
        videoMetaLayout.addView(tweetMessage);

        ((ViewPager) container).addView(videoMetaLayout, 0);

        // The returned view is the key object the pager later passes to destroyItem, which casts
        // it back to LinearLayout to remove it.
        return videoMetaLayout;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }

    @Override
    public void finishUpdate(View arg0) {}

    @Override
    public Parcelable saveState() {
        // Returning null keeps no adapter state across recreation, so restoreState ignores what it
        // is given.
        return null;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {}
}
