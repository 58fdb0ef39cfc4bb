package com.talreria.core.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.MVLBaseAppActivity;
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
 * Observer registration does nothing here, so this adapter never notifies views of data changes.
 */
public class CarouselAdapter implements ListAdapter
{

	private class ViewHolder
	{
		private TextView text;
		private ImageView image;

		private RelativeLayout layout;
		TextView badgeView;
	}

	/**
	 * Static, so all instances share the activity passed to the most recent constructor.
	 */
	private static MVLBaseAppActivity mActivity;
	/**
	 * Position of the tab drawn with the highlight colour and icon.
	 */
	private int itemPosition = 0;
	ApplicationConfiguration applicationConfiguration;
	private static String TAG = "CarouselAdapter";
	private int itemWidth = 0;

	public int getCount()
	{
		return applicationConfiguration.getTabs().size();
	}

	public CarouselAdapter(MVLBaseAppActivity activity, int position,
			ApplicationConfiguration applicationConfiguration, int itemWidth)
	{
		mActivity = activity;
		itemPosition = position;
		this.applicationConfiguration = applicationConfiguration;
		this.itemWidth = itemWidth;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
		final TabConfiguration configuration = tabs.get(position);

		ViewHolder holder;
		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.carousal_section, null);

			holder = new ViewHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.myView);
			// Width is fixed only when a row is inflated. With itemWidth 800: 3 tabs give 266
			// each; 6 tabs give 133, which is below 800 / 4 = 200, so each row gets 200.
			int tempWidth = itemWidth / getCount();
			Log.d(TAG, "width " + tempWidth);

			// each item takes at least a quarter of the available width
			if (tempWidth < itemWidth / 4)
			{
				holder.layout.getLayoutParams().width = itemWidth / 4;
			} else
			{
				holder.layout.getLayoutParams().width = tempWidth;
			}

			holder.badgeView = (TextView) convertView.findViewById(R.id.badge);

			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.text.setText(configuration.getTitle());
		holder.text.setTextSize((float) applicationConfiguration.getSectionTabBarFontPoints());
		holder.text.setTypeface(Utils.getTypeface(mActivity,
				applicationConfiguration.getSectionTabBarFontName()));
		// Both icon variants are requested at 128 dp square.
		if (position == itemPosition)
		{
			holder.text.setTextColor(Color.parseColor(configuration.getTitleHighlightColor()));
			// Without an icon name, the image view keeps whatever it showed before.
			if (!Utils.isEmpty(configuration.getIconHighlight()))
				Utils.setDrawableWithActivity(mActivity, holder.image, configuration.getIconHighlight(),
						Utils.dpToScaledPixels(mActivity, 128), Utils.dpToScaledPixels(mActivity, 128));
		} else
		{
			holder.text.setTextColor(Color.parseColor(configuration.getTitleColor()));
			if (!Utils.isEmpty(configuration.getIcon()))
				Utils.setDrawableWithActivity(mActivity, holder.image, configuration.getIcon(),
						Utils.dpToScaledPixels(mActivity, 128), Utils.dpToScaledPixels(mActivity, 128));
		}
		int notificationCount = 0;
		// If counting fails, the error is logged and the count stays 0, so no badge is shown.
		try
		{
			notificationCount = getNotificationCount(tabs.get(position));
		}
		catch (Exception ex)
		{
			Log.e(TAG,"Exception " + ex);
		}
		Log.d(TAG,"notif count "+ notificationCount);
		// A count of 0 hides the badge completely instead of showing "0".
		if (notificationCount == 0)
		{
			holder.badgeView.setVisibility(View.GONE);
		} else
		{
			holder.badgeView.setVisibility(View.VISIBLE);
			holder.badgeView.setText(String.valueOf(notificationCount));
		}
		return convertView;
	}

	/**
	 * Counts the unviewed, unexpired headers of all notification categories of the tab
	 */
	private static int getNotificationCount(TabConfiguration tab)
	{
		int count = 0;
		for (final CategoryConfiguration category : tab.getCategories())
		{
			if (category.isNotificationGroup())
			{
				Log.d(TAG,"title " + category.getTitle());
				final CategoryContentList contentList = BaseAppHelper.getResourceManager()
						.loadOldCategoryContentList(category.getKey());
				if (contentList != null)
				{
					for (final CategoryContent categoryContent : contentList.getCategoryContent())
					{
						for (final ContentHeader header : categoryContent.getHeaders())
						{
							// A null expiration date throws here; getView catches it and shows no
							// badge.
							if (!header.isViewed() && header.getExpirationDate().compareTo(new Date()) >= 0)
							{
								count++;
							}
						}
					}
				}
			}
		}
		return count;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 0;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isEmpty()
	{
		// Reports non-empty even when there are no tabs.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Every row reports itself as disabled, the same as areAllItemsEnabled.
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
	}

	/**
	 * Only rows inflated after this call use the new width; rows already built keep their old
	 * width.
	 */
	public void setItemWidth(int maxWidth)
	{
		this.itemWidth = maxWidth;
	}

}
