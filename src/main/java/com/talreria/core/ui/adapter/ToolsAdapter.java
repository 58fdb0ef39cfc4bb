package com.talreria.core.ui.adapter;

import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Adapter of a briefcase list (bookmarks, notes, documents, passkeys ...): the tools screens set it
 * on their list, let it handle row clicks, and drive adding and removing entries through it.
 */
public interface ToolsAdapter extends ListAdapter, AdapterView.OnItemClickListener {

	/**
	 * Reloads the entries from their store.
	 */
	void update();

	boolean isAddingPossible();

	/**
	 * Opens the screen that creates a new entry.
	 */
	void addNew();

	int getSelectedCount();

	/**
	 * Name of the single selected entry, shown in the remove dialog.
	 */
	String getSelectedEntryName();

	void removeSelectedEntries();

	/**
	 * Checks all rows, or unchecks them on the next call.
	 */
	void selectAll();
}
