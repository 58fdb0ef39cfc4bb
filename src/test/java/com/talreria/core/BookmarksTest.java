/*
 * Covers the briefcase's bookmark list after a cold start. Bookmarks are saved directly through
 * the BookmarkManager singleton, and the Tools helpers then open the list, tap a row, tick rows
 * and delete them through the menu and the confirm dialog. The assertions check both the shown
 * rows and the manager's stored bookmarks, so a delete that changed only the view would fail.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talreria.core.model.Bookmark;
import com.talreria.core.resources.BookmarkManager;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class BookmarksTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	// Saves a bookmark through the process's BookmarkManager instance. The id is what an opened
	// row passes on as its entry.
	static void bookmark(String cid, String title, String summary) {
		Bookmark bookmark = new Bookmark();
		bookmark.setId(cid);
		bookmark.setTitle(title);
		bookmark.setSummary(summary);
		BookmarkManager.getInstance().saveBookmark(bookmark);
	}

	@Test
	public void theBriefcaseListsBookmarksOpensOneAndDeletesTheTickedOnesAfterTheConfirmDialog() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		bookmark("concert-strings", "Evening strings", "A chamber orchestra plays by the water.");
		bookmark("expo-light", "Light and water", "Photographs of the lake through the seasons.");
		bookmark("dine-pier", "The Pier Room", "Lake fish and seasonal vegetables.");

		Activity tools = Tools.briefcase(run, "Bookmarks");
		// Each row reads "title | summary", here in the order the bookmarks were saved.
		assertEquals(Arrays.asList("Evening strings | A chamber orchestra plays by the water.", "Light and water | Photographs of the lake through the seasons.",
				"The Pier Room | Lake fish and seasonal vegetables."), Tools.rows(tools));

		// Row 1 is the second bookmark, so its id arrives as the entryId extra.
		Tools.tapRow(tools, 1);
		Intent entry = shadowOf(tools).getNextStartedActivity();
		assertEquals(EntryViewFragmentActivity.class.getName(), entry.getComponent().getClassName());
		assertEquals("expo-light", entry.getStringExtra("entryId"));

		// Ticking rows 0 and 2 leaves only the middle bookmark, and the confirm text counts two
		// entries.
		Tools.tick(tools, 0);
		Tools.tick(tools, 2);
		Tools.tapMenu(tools, false);
		assertEquals("Remove 2 entries?", Tools.confirm());
		assertEquals(Arrays.asList("Light and water | Photographs of the lake through the seasons."), Tools.rows(tools));
		// The store agrees with the view: only the unticked bookmark is left.
		assertEquals("expo-light", BookmarkManager.getInstance().getAllBookmarks().get(0).getId());
		assertEquals(1, BookmarkManager.getInstance().getAllBookmarks().size());
	}
}
