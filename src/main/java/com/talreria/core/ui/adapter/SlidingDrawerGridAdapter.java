package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * Grid of tabs for the sliding drawer. Each cell has a title, a highlighted icon and an unread
 * notification badge.
 */
public class SlidingDrawerGridAdapter extends BaseAdapter {
	private static String TAG = SlidingDrawerGridAdapter.class.getSimpleName();
	
	private Context context;
	private ArrayList<TabConfiguration> tabs;
	private ApplicationConfiguration ac;
	private Activity mActivity;

	public SlidingDrawerGridAdapter(Context context, ApplicationConfiguration ac, Activity mActivity) {
		this.context = context;
		tabs = ac.getTabs();
		this.ac = ac;
		this.mActivity = mActivity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE);
		
		View gridView;
		 if (convertView == null) {
		  gridView = new View(context);

		gridView = inflater.inflate(R.layout.sliding_drawer_grid_item, null);

		final TextView title = (TextView) gridView.findViewById(R.id.title);
		title.setText(tabs.get(position).getTitle());

		Typeface typeface = Utils.getTypeface(context, ac.getSectionTabBarFontName());				
		TabConfiguration tabConfiguration = tabs.get(position);		
		int bgcolor = Utils.getColorValue(tabConfiguration.getTitleColor());
		title.setTypeface(typeface);
		title.setTextColor(bgcolor);
		
		TextView badge = (TextView) gridView.findViewById(R.id.badge);
		
		if (tabConfiguration.getTitleColor().equals(ac.getSectionTabBarColor())) {
			title.setText("");
		}
		
		//Set Notification Count
		int notificationCount = getNotificationCount(tabs.get(position));
		// The badge is hidden when there are no active notifications.
		if (notificationCount == 0) {
			badge.setVisibility(View.GONE);
		} else {
			badge.setVisibility(View.VISIBLE);
			badge.setText(String.format("%d", notificationCount));
		}
			
		Log.i(TAG, "tabConfiguration.getIconHighlight()" + tabConfiguration.getIconHighlight());
		// The icon arrives through a callback. action may run off the UI thread, so it hands
		// drawing to runOnUiThread, since views may only change on the UI thread.
		Utils.setDrawable(tabConfiguration.getIconHighlight(), Utils.getScreenWidth(), Utils.getScreenHeight(), new Utils.Action() {

			@Override
			public void action(final Drawable icon) {
				Utils.disableThreadPolicy();

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fastAction(icon);
					}
				});
			}

			@Override
			public void fastAction(final Drawable icon) {
				int iwidth = 0;
				int iheight = 0;
				int neww = 0;
				int newh = 0;
			
				if (icon != null){

				
					iwidth = icon.getIntrinsicWidth();
					iheight = icon.getIntrinsicHeight();

					neww = Utils.dpToScaledPixels(context, iwidth);
					newh = Utils.dpToScaledPixels(context, iheight);
					// Bounds are half the scaled intrinsic size; an icon scaled to 80 px gets
					// 40x40 bounds. setCompoundDrawables uses these bounds as they are.
					icon.setBounds(0, 0, neww/2, newh/2);
					title.setCompoundDrawables(null, icon, null, null);

				}
			}
		});
		 
		 }else {
			 gridView = convertView;
		  }
		return gridView;
}
	
	@Override
	public Object getItem(int position) {
		// Rows carry no item object; tabs are read by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}
	
	/**
	 * Counts headers in notification-group categories that are not viewed and not expired. An
	 * expiration equal to now still counts. Categories with no stored list are skipped. Stored
	 * lists are loaded on every call, so counts reflect the latest saved state.
	 */
	private static int getNotificationCount(TabConfiguration tabConfiguration) {
		
		int notificationCount = 0;
    	CategoryContentList allCategoryContentList;
		
    	for (CategoryConfiguration categoryConfiguration : tabConfiguration.getCategories()) {
			
			if (categoryConfiguration.isNotificationGroup()) {
			
				allCategoryContentList = BaseAppHelper.getResourceManager().loadOldCategoryContentList(categoryConfiguration.getKey());
		        if (allCategoryContentList == null)	continue;
		        
				//All Categories
		        for (CategoryContent categoryContent : allCategoryContentList.getCategoryContent()) {
		        	
					//All headers for category
		        	for (ContentHeader categoryHeader: categoryContent.getHeaders()) {
				
						//Check if it is still active
						if (!categoryHeader.isViewed() && categoryHeader.getExpirationDate().compareTo(new Date()) >= 0) {
							notificationCount++;
						}
					}
				}
			}
		}
		return notificationCount;		
	}
}
