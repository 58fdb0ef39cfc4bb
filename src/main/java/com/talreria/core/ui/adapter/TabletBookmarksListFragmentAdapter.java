/*
 * Shows all bookmarks from the shared bookmark manager as checkable rows styled by the application
 * configuration, on top of the base adapter's selection handling. The list is read at construction
 * and again in update. A row tap clears the selection and asks the tools activity to show that
 * bookmark. removeItem deletes from both the manager and the local list, and adding is turned off.
 */
package com.talreria.core.ui.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.resources.BookmarkManager;

import java.util.ArrayList;

public class TabletBookmarksListFragmentAdapter extends TabletBaseToolsFragmentAdapter {
	private ArrayList<Bookmark> bookmarks;
	private ApplicationConfiguration ac;

	public BookmarkManager getBookmarkManager() {
		return BookmarkManager.getInstance();
	}
	
	public TabletBookmarksListFragmentAdapter(TabletToolsFragmentActivity toolsActivity) {
		super(toolsActivity);
		bookmarks = getBookmarkManager().getAllBookmarks();
		ac = toolsActivity.getApplicationConfiguration();
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Bookmark getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);
		final Bookmark bookmark = getItem(position);
		
		TextView tvTitle = (TextView)ll.findViewById(R.id.title);
		// Colour, typeface and size all come from the configuration; a null typeface keeps the
		// layout's font, and a size of 0 keeps the layout's text size.
		tvTitle.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface titleTypeface = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		if(titleTypeface != null){
			tvTitle.setTypeface(titleTypeface);
		}
		if(ac.getTableCellPrimaryFontPoints() != 0d){
			tvTitle.setTextSize( (float) ac.getTableCellPrimaryFontPoints());
		}
		// The title and summary are set on every bind, so a recycled row never keeps the text of
		// the bookmark it showed before.
		tvTitle.setText(bookmark.getTitle());
		
		TextView tvSummary = (TextView)ll.findViewById(R.id.summary);
		tvSummary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		Typeface summaryTypeface = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if(summaryTypeface != null){
			tvSummary.setTypeface(summaryTypeface);
		}
		if(ac.getTableCellSecondaryFontPoints() != 0d){
			tvSummary.setTextSize((float)ac.getTableCellSecondaryFontPoints());
		}
		tvSummary.setText(bookmark.getSummary());
		
		return ll;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clears the checked rows before showing the bookmark.
		super.onItemClick(parent, view, position, id);
		Bookmark b = getItem(position);
		
		getToolsActivity().showEntry(false, b.getId());
	}
	
	@Override
	public void update(){
			// Replaces the local list and redraws; checkedItems is left as it is here.
			bookmarks = getBookmarkManager().getAllBookmarks();
			notifyDataSetChanged();
	}
	
	@Override
	public void removeItem(Integer item) {
		// item is a position; the manager removes the bookmark by its id, and remove(Object) drops
		// it from the local list by equality.
		Bookmark b = getItem(item);
		getBookmarkManager().removeBookmark(b.getId());
		bookmarks.remove(b);
	}

	@Override
	public String getSelectedEntryName() {
		// Uses the first entry in checkedItems; with nothing checked, get(0) throws
		// IndexOutOfBoundsException.
		return getItem(getCheckedItems().get(0)).getTitle();
	}
	
	@Override
	public void addNew() {
		// disabled
	}

	@Override
	public boolean isAddingPossible() {
		// Always false here, alongside the empty addNew.
		return false;
	}
}
