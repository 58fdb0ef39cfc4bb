/*
 * Chooses the list adapter for a phone tool screen from its action string, swapping the phone
 * adapters into the tablet screen's createAdapter; the notification centre is one more choice that
 * this override adds.
 */
package com.talreria.core;

import com.talreria.core.ui.adapter.BookmarksListFragmentAdapter;
import com.talreria.core.ui.adapter.FilesListFragmentAdapter;
import com.talreria.core.ui.adapter.NotesListFragmentAdapter;
import com.talreria.core.ui.adapter.NotificationsListFragmentAdapter;
import com.talreria.core.ui.adapter.PasskeysListFragmentAdapter;
import com.talreria.core.ui.adapter.ToolsAdapter;

/**
 * Phone screen for one briefcase tool: the tablet tools screen with the phone list adapters, plus
 * the notification centre.
 */
public class ToolsFragmentActivity extends TabletToolsFragmentActivity {

	/**
	 * Matching is exact and case-sensitive, so "bookmarks" or any unknown action falls through to
	 * null. A null action throws NullPointerException at the first equals, so callers must pass a
	 * string.
	 */
	@Override
	protected ToolsAdapter createAdapter(String action) {
		if (action.equals("Bookmarks")) {
			return new BookmarksListFragmentAdapter(this);
		} else
		if (action.equals("Notes")) {
			return new NotesListFragmentAdapter(this);
		} else
		if (action.equals("Documents")) {
			return new FilesListFragmentAdapter(this);
		} else
		if (action.equals("Passkeys")) {
			return new PasskeysListFragmentAdapter(this);
		} else
		if (action.equals("NotificationCenter")) {
			return new NotificationsListFragmentAdapter(this);
		}
		return null;
	}
}
