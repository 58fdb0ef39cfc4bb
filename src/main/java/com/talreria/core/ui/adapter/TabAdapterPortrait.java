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
import java.util.List;

/**
 * Spinner adapter for the tab bar. Entries and tabs are read by the same position, so the two
 * lists must stay aligned and tabs must be at least as long as entries.
 */
public class TabAdapterPortrait extends ArrayAdapter<CharSequence> {
	private ArrayList<TabConfiguration> tabs;
	private ArrayList<CharSequence> entries;
	private Activity activity;
	private ApplicationConfiguration ac;
	private int bgcolor;
	private static String TAG = "TabAdapter";
	
	public TabAdapterPortrait(Activity activity, int textViewResourceId, ArrayList<TabConfiguration> tabs, ArrayList<CharSequence> data, ApplicationConfiguration ac) {
		super(activity, textViewResourceId, data);
		this.entries = data;
		this.activity = activity;
		this.tabs = tabs;
		bgcolor = Utils.getColorValue(ac.getNavBarTint());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView);
	}
	
	public static class ViewHolder {
		public TextView item1;
		public TextView item2;
	}
	
	/**
	 * Shared by getView and getDropDownView so the closed spinner and its dropdown rows look the
	 * same. The holder is built only on inflation and reused with the recycled view.
	 */
	private View getCustomView(int position, View convertView) {
		ViewHolder holder;
		
		if (convertView==null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.sherlock_spinner_dropdown_item_new, null);
			
			holder = new ViewHolder();
			holder.item2 = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}	

		CharSequence entry = entries.get(position);
		final TabConfiguration tab = tabs.get(position);
		final int iconsize = Utils.dpToScaledPixels(activity, 40);
	
	    // A null entry leaves text, badge and icon as the recycled view last had them; only the
	    // background below is reapplied.
	    if (entry != null) {
	    	holder.item2.setText(entry);
	    	holder.item2.setCompoundDrawablePadding(Utils.dpToScaledPixels(activity, 7));
	    	TextView badge = (TextView) convertView.findViewById(R.id.badge);
	    	
	    	final int count = getNotificationCount(tab);
	    	
	    	// A count of zero hides the badge instead of showing "0".
	    	if(count == 0){
	    		badge.setVisibility(View.GONE);
	    	}else{
	    		badge.setVisibility(View.VISIBLE);
	    		badge.setText(String.format("%d", count));
	    	}
	    	
	    	// A final copy of holder, so the anonymous callback can reach it.
	    	final ViewHolder holder2 = holder;
	    	
	    	// The action callback posts to the UI thread before touching the view, while
	    	// fastAction touches it directly. Both apply the icon at 40dp square.
	    	Utils.setDrawable(tab.getIconHighlight(), iconsize, iconsize, new Utils.Action() {
				
				@Override
				public void action(final Drawable image) {
					Utils.disableThreadPolicy();
					activity.runOnUiThread(new Runnable() {
					   @Override
					   public void run() {
					     fastAction(image);
					   }
					});		
					
				}
				
				@Override
				public void fastAction(Drawable image) {
					if (image != null){
						// setCompoundDrawables draws nothing without bounds, unlike the
						// WithIntrinsicBounds variant.
						image.setBounds(0, 0, iconsize, iconsize);
						holder2.item2.setCompoundDrawables(image, null, null, null);
					}
				}
			});
	    	
	    }
	    
	    convertView.setBackgroundColor(bgcolor);

	    return convertView;
	}
	
	// Counts unviewed, unexpired headers in all notification categories of the tab
	private static int getNotificationCount(TabConfiguration tab){
		int count = 0;
		
		for (CategoryConfiguration category : tab.getCategories()) {
			if(category.isNotificationGroup()){
				// Categories with no stored content list add nothing to the count.
				CategoryContentList list = BaseAppHelper.getResourceManager().loadOldCategoryContentList(category.getKey());
				if(list != null){
					List<CategoryContent> subCategories = list.getCategoryContent();
					for (CategoryContent cc : subCategories) {
						for (ContentHeader ch : cc.getHeaders()) {
							// The expiry check is inclusive: a header expiring at this exact
							// millisecond still counts.
							if(!ch.isViewed() && ch.getExpirationDate().compareTo(new Date()) >= 0)
								count++;
						}
					}
				}
			}
		}
		
		return count;
	}
}
