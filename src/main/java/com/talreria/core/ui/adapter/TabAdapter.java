/*
 * Fills a spinner used for tab navigation from two lists that run in parallel, the tab labels and
 * their TabConfiguration objects. The closed spinner shows only the highlighted tab icon at 36dp
 * with no text. Each drop-down row shows the label in white with a 40dp icon, plus a badge
 * counting unviewed, unexpired headers in the tab's notification categories. Icons come through
 * Utils.setDrawable callbacks, which size the drawable and attach it to the left of the text.
 * Drop-down rows take the navigation bar tint as background.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.TabConfiguration;

import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * A simple spinner adapter to populate the drop down views.
 * 
 */

public class TabAdapter extends ArrayAdapter<CharSequence> {
    private static String TAG = TabAdapter.class.getSimpleName();
    /**
     * Indexed in step with entries: position i in one list must describe the same tab as position
     * i in the other.
     */
    private ArrayList<TabConfiguration> tabs;
    private ArrayList<CharSequence> entries;
    private Activity activity;
    /**
     * The navigation bar tint converted once in the constructor and applied to every drop-down
     * row.
     */
    private int bgcolor;
    private ApplicationConfiguration ac;
    /**
     * item1 is filled only by getView and item2 only by getDropDownView, so each holder has one
     * field set.
     */
    public static class ViewHolder {
    	
        public TextView item1;
        public TextView item2;
    }
    
    /**
     * Creates a new adapter.
     * 
     * @param activity
     *            the activity.
     * @param resource
     *            the resource to inflate views, etc.
     * @param tabs
     *            the tab configurations.
     * @param entries
     *            the entries.
     * @param ac
     *            the application configuration.
     */
    public TabAdapter(Activity activity, int resource, ArrayList<TabConfiguration> tabs, ArrayList<CharSequence> entries, ApplicationConfiguration ac) {
        super(activity, resource, entries);
        this.entries = entries;
        this.activity = activity;
        this.tabs = tabs;
        this.bgcolor = Utils.getColorValue(ac.getNavBarTint());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getContext();
        ViewHolder holderView = null;
        if(convertView == null) {
        	
        	View view = null;
        	
        	LayoutInflater inflater = (LayoutInflater)activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);		
    		// Inflated with a null parent, so layout parameters of the root view come from the
    		// spinner rather than the parent.
    		view = inflater.inflate(R.layout.sherlock_spinner_item_new, null);
            
            holderView = new ViewHolder();
            
            holderView.item1 = (TextView) view.findViewById(android.R.id.text1);
            convertView = view;
            
    		convertView.setTag(holderView);
        } else {
        	holderView = (ViewHolder)convertView.getTag();
        }
        final CharSequence item = entries.get(position);
        // Fails if tabs is shorter than entries at this position.
        final TabConfiguration tabConfiguration = tabs.get(position);
        final ViewHolder holdView = holderView;
		final int iconSize = Utils.dpToScaledPixels(activity, 36);
		if (item != null) {
			
			// The closed spinner clears its text so only the icon is shown.
			holderView.item1.setText("");
			
			// action hands the drawable to fastAction through runOnUiThread so the view is changed
			// on the UI thread. fastAction changes the view directly and does nothing for a null
			// icon.
			Utils.setDrawable(tabConfiguration.getIconHighlight(), iconSize, iconSize, new Utils.Action() {

				@Override
				public void action(final Drawable icon) {
					Utils.disableThreadPolicy();

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fastAction(icon);
						}
					});
				}

				@Override
				public void fastAction(final Drawable icon) {
					int neww = 0;
					int newh = 0;
				
				
					if (icon != null){
						neww = iconSize;
						newh = iconSize;					
						// Forces the drawable to 36dp square, because setCompoundDrawables uses
						// the bounds as given.
						icon.setBounds(0, 0, neww, newh);
						
						holdView.item1.setCompoundDrawables(icon, null, null, null);
					}
				}
			});			
		}
        
        return convertView;
    }
    

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holderView = null;
    	
        if(convertView == null) {
        	
        	View view = null;
        	
        	LayoutInflater inflater = (LayoutInflater)activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);		
    		view = inflater.inflate(R.layout.sherlock_spinner_dropdown_item_new, null);
            
            holderView = new ViewHolder();
            
            holderView.item2 = (TextView) view.findViewById(android.R.id.text1);
    		convertView = view;
    		
            convertView.setTag(holderView);
        } else {
        	holderView = (ViewHolder)convertView.getTag();
        }
        
        final ViewHolder holdView = holderView;
        final CharSequence item = entries.get(position);
        final TabConfiguration tabConfiguration = tabs.get(position);
		// Drop-down icons are larger than the 36dp icon in the closed view.
		final int iconSize = Utils.dpToScaledPixels(activity, 40);
		
		if (item != null) {
	        holderView.item2.setText(item);
	        holderView.item2.setTextColor(0xFFFFFFFF);
	        holderView.item2.setCompoundDrawablePadding(Utils.dpToScaledPixels(activity, 7));
	        
	        TextView badge = (TextView) convertView.findViewById(R.id.badge);
			//Set Notification Count
			int notificationCount = getNotificationCount(tabConfiguration);
    		
    		// A count of 0 hides the badge entirely; any other count is shown as a plain decimal.
    		if (notificationCount == 0) {
    			badge.setVisibility(View.GONE);
    		} else {
    			badge.setVisibility(View.VISIBLE);
    			badge.setText(String.format("%d", notificationCount));
    		}
			
    		// The same callback pattern as in getView, here attaching the 40dp icon to item2.
    		Utils.setDrawable(tabConfiguration.getIconHighlight(), iconSize, iconSize, new Utils.Action() {

			@Override
			public void action(final Drawable icon) {
				Utils.disableThreadPolicy();

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fastAction(icon);
					}
				});
			}

			@Override
			public void fastAction(final Drawable icon) {
				int neww = 0;
				int newh = 0;
			
			
				if (icon != null){
					neww = iconSize;
					newh = iconSize;					
					icon.setBounds(0, 0, neww, newh);		
					holdView.item2.setCompoundDrawables(icon, null, null, null);
				}
			}
		});
		}
		// Set outside the null check on the item, so every drop-down row gets the tint.
		convertView.setBackgroundColor(bgcolor);
		
		return convertView;
    }
    
	/**
	 * Counts unread notifications for a tab by walking only its notification-group categories,
	 * then every content and header loaded for them.
	 */
	private static int getNotificationCount(TabConfiguration tabConfiguration) {
		
		int notificationCount = 0;
    	CategoryContentList allCategoryContentList;
		
    	for (CategoryConfiguration categoryConfiguration : tabConfiguration.getCategories()) {
			
			if (categoryConfiguration.isNotificationGroup()) {
			
				// Loads the category's stored content list by its key.
				allCategoryContentList = BaseAppHelper.getResourceManager().loadOldCategoryContentList(categoryConfiguration.getKey());
		        // Categories with no stored content add nothing to the count.
		        if (allCategoryContentList == null)	continue;
		        
				//All Categories
		        for (CategoryContent categoryContent : allCategoryContentList.getCategoryContent()) {
		        	
					//All headers for category
		        	for (ContentHeader categoryHeader: categoryContent.getHeaders()) {
				
						//Check if it is still active
						if (!categoryHeader.isViewed() && categoryHeader.getExpirationDate().compareTo(new Date()) >= 0) {
							// A header counts when it is unviewed and its expiration is now or
							// later. For example, one viewed header plus one unviewed header
							// expiring tomorrow gives 1.
							notificationCount++;
						}
					}
				}
			}
		}
		return notificationCount;		
	}
    
}
