package com.talreria.core.ui.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.ToolsActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.resources.BookmarkManager;

import java.util.ArrayList;

/**
 * Adapter for displaying the bookmarks
 * 
 */
public class BookmarksListAdapter extends BaseToolsAdapter
{

	private ArrayList<Bookmark> bookmarks;
	private ApplicationConfiguration ac;

	/**
	 * Returns the bookmark manager
	 * 
	 * @return bookmark manager
	 */
	public BookmarkManager getBookmarkManager()
	{
		return BookmarkManager.getInstance();
	}

	/**
	 * Creates new bookmark adapter
	 * 
	 * @param toolsActivity
	 *            {@link ToolsActivity}
	 */
	public BookmarksListAdapter(ToolsActivity toolsActivity)
	{
		super(toolsActivity);

		// Replaced as a whole by update() whenever the bookmarks are reloaded.
		bookmarks = getBookmarkManager().getAllBookmarks();

		ac = toolsActivity.getApplicationConfiguration();
	}

	/**
	 * Returns the count of bookmarks
	 */
	public int getCount()
	{
		return bookmarks.size();
	}

	/**
	 * Returns the bookmark at the specified position
	 * 
	 * @param position
	 *            position of bookmark in list
	 * @return bookmark
	 */
	public Bookmark getItem(int position)
	{
		return bookmarks.get(position);
	}

	/**
	 * Returns the item id for the specified position
	 * 
	 * @param position
	 *            position of bookmark in list
	 */
	public long getItemId(int position)
	{
		// The id is the position itself, so it changes whenever earlier items are removed.
		return position;
	}

	/**
	 * Returns the view of the adapter for one bookmark
	 * 
	 * @param position
	 *            position of view in list
	 * @param convertView
	 *            old view
	 * @param parent
	 *            parent which includes all views
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout cell = (LinearLayout) super.getView(R.layout.tools_item, position, convertView,
				parent);
		Bookmark bookmark = getItem(position);

		TextView title = (TextView) cell.findViewById(R.id.title);
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		// With no typeface found, the layout's default font is kept.
		if (tf != null)
		{
			title.setTypeface(tf);
		}
		// A size of 0 keeps the text size from the layout.
		if (ac.getTableCellPrimaryFontPoints() != 0)
		{
			title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		}
		title.setText(bookmark.getTitle());

		TextView summary = (TextView) cell.findViewById(R.id.summary);
		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		tf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if (tf != null)
		{
			summary.setTypeface(tf);
		}
		if (ac.getTableCellSecondaryFontPoints() != 0)
		{
			summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
		}
		summary.setText(bookmark.getSummary()); // normal summary

		return cell;
	}

	/**
	 * Listener for item clicks. Item is selected
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Clears any check box selection before the entry is opened.
		super.onItemClick(parent, view, position, id);

		Bookmark bookmark = getItem(position);
		getToolsActivity().showEntry(false, bookmark.getId());
	}

	/**
	 * Updates the data of the adapter
	 */
	public void update()
	{
		this.bookmarks = getBookmarkManager().getAllBookmarks();
		notifyDataSetChanged();
	}

	/**
	 * Removes an item at the specified index
	 * 
	 * @param position
	 *            position of element which will be remove
	 */
	public void removeItem(Integer position)
	{
		// Removes the bookmark from the manager and from the local list. removeSelectedEntries
		// calls this highest position first, so position still matches the item.
		Bookmark bookmark = getItem(position);
		getBookmarkManager().removeBookmark(bookmark.getId());
		bookmarks.remove(bookmark);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getSelectedEntryName()
	{
		// Needs at least one checked item and uses the first one in the list; with nothing
		// checked, get(0) throws.
		return getItem(getCheckedItems().get(0)).getTitle();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAddingPossible()
	{
		// Adding is not offered here, so addNew does nothing.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addNew()
	{
	}
}
