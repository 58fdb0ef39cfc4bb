/*
 * Shows the notifications held by the NotificationManager singleton as list rows. Each row styles
 * its title and summary from the ApplicationConfiguration, shows the title converted into a
 * relative "Received ..." age, and shows a marker only while the notification is unread. Clicking
 * a row marks it read in the manager and then asks the tools activity to open it by id. Deleting
 * goes through the manager and then the local list, update() reloads the whole list, and adding
 * new items is switched off.
 */
package com.talreria.core.ui.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Notification;
import com.talreria.core.resources.NotificationManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotificationsListFragmentAdapter extends BaseToolsFragmentAdapter {

	/**
	 * Pattern for a timestamp such as the one produced by Date.toString(): weekday, month, day,
	 * time, RFC 822 zone and year. The English locale keeps day and month names parseable whatever
	 * the device language is.
	 */
	private static final SimpleDateFormat ReceivedDATE = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.ENGLISH);

	private ArrayList<Notification> notifications;
	private ApplicationConfiguration ac;

	public NotificationManager getNotificationManager() {
		return NotificationManager.getInstance();
	}

	/**
	 * The list is read from the manager once here, so later changes in the manager appear only
	 * after update() is called.
	 */
	public NotificationsListFragmentAdapter(ToolsFragmentActivity toolsActivity) {
		super(toolsActivity);
		notifications = getNotificationManager().getAllNotifications();
		ac = toolsActivity.getApplicationConfiguration();
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Notification getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so the id of a notification changes whenever an earlier item is
		// removed or the list is reloaded.
		return position;
	}

	@Override
	public boolean isAddingPossible() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		LinearLayout view = (LinearLayout) super.getView(R.layout.tools_notification_item, position, convertView, parent);
		
		Notification notification = getItem(position);
		
		TextView title = (TextView) view.findViewById(R.id.title);
		// The title colour, font and size come from the primary table-cell settings, and the font
		// is applied in bold only when the named typeface resolves.
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface typeface = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName()); 
		if (typeface != null) { 
             title.setTypeface(typeface, Typeface.BOLD);  
        }  
		// A font size of 0 in the configuration means the size from the layout is kept.
		if (ac.getTableCellPrimaryFontPoints() != 0){
			title.setTextSize((float)ac.getTableCellPrimaryFontPoints());
		}
		// The title string is parsed as a received timestamp, not shown as it is.
		title.setText(convertToDays(notification.getTitle()));

		TextView summary = (TextView) view.findViewById(R.id.summary);
		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor())); 
		typeface = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if (typeface != null) {  
			summary.setTypeface(typeface);  
        }  
		if (ac.getTableCellSecondaryFontPoints() != 0){
			summary.setTextSize((float)ac.getTableCellSecondaryFontPoints());
		}
		summary.setText(notification.getSummary());

		// The marker is shown only for unread notifications; GONE also frees its space in the row.
		ImageView newItem = (ImageView) view.findViewById(R.id.newItem);
		if (notification.isRead())
			newItem.setVisibility(View.GONE);
		else
			newItem.setVisibility(View.VISIBLE);

		return view;
	}
	
	/**
	 * Gets whole days elapsed by integer division of the millisecond difference by 86,400,000,
	 * then picks a phrase. For example, 20 days gives 20/7 = 2 and "Received 2 weeks ago.", and
	 * 100 days gives 100/30 = 3 and "Received 3 months ago.". Days 2 through 7 match no range and
	 * end as "Received N days ago.", so 7 gives "Received 7 days ago.". A timestamp in the future
	 * gives negative days and therefore "Received today.".
	 */
	public String convertToDays(String dateRecieved)
	{
		try {
			Date date = ReceivedDATE.parse( dateRecieved);
    		Date now = new Date();		  
    		long difference = now.getTime() - date.getTime(); 
    		long days = difference / (1000 * 60 * 60 * 24);
    		return days < 1 ? "Received today." : days < 2 ? "Received 1 day ago." : days > 7 && days < 14 ? "Received 1 week ago." :  days >= 14 && days < 30 ? "Received " + (int)days/7 + " weeks ago." : days >= 30 && days < 60 ? "Received 1 month ago." :  days >= 60 && days < 365 ? "Received " + (int)days/30 + " months ago." :  days >= 365 && days < 730 ? "Received 1 year ago." :   days >= 730 ? "Received " + (int)days/365 + " years ago." : "Received " + days + " days ago.";
    	} catch (ParseException e) {
    		e.printStackTrace();
    	} 
    	
    	// Reached only when parsing fails: the stack trace is printed and this fixed phrase is
    	// shown instead of an age.
    	return "Received 1 day ago.";
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The base class handles the click first, then the notification is marked read before its
		// entry is opened.
		super.onItemClick(parent, view, position, id);
		Notification notification = getItem(position);
		getNotificationManager().updateReadMessage(notification.getId());
		getToolsActivity().showEntry(false, notification.getId());
	}

	@Override
	public void addNew() {
		// nothing to do
	}

	@Override
	public void update() {
		notifications = getNotificationManager().getAllNotifications();
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(Integer index) {
		Notification passkey = getItem(index);
		// The manager deletes by id, then the same object is removed from the local list so
		// getCount() drops by one without a reload.
		getNotificationManager().removeNotification(passkey.getId());
		notifications.remove(passkey);
	}

	@Override
	public String getSelectedEntryName() {
		// Names the entry at the first checked position, so at least one item must be checked.
		return getItem(getCheckedItems().get(0)).getTitle();
	}
}
