/*
 * Drives the tablet tools screen under Robolectric. Each tool is reached by starting
 * TabletToolsFragmentActivity from the main pager with the tool's name in TOOLS_ACTION_PARAM. The
 * screen is then built and resumed through Tools.open. The single test opens a stored bookmark and
 * checks the entry screen it starts. It then adds a note and removes it through the confirm
 * dialog, and finally adds a passkey, which is listed after the one already present.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class TabletToolsTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	// Tools.open builds whatever activity the given activity started last, so the cast holds only
	// while that recorded intent names TabletToolsFragmentActivity.
	static TabletToolsFragmentActivity tablet(Activity from, String tool) throws Exception {
		from.startActivity(new Intent(from, TabletToolsFragmentActivity.class).putExtra(TabletToolsFragmentActivity.TOOLS_ACTION_PARAM, tool));
		return (TabletToolsFragmentActivity) Tools.open(from);
	}

	@Test
	public void theTabletToolsScreenOpensABookmarkAndAddsAndDeletesNotesAndPasskeys() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		BookmarksTest.bookmark("expo-light", "Light and water", "Photographs of the lake through the seasons.");
		Activity bookmarks = tablet(run.pager, "Bookmarks");
		assertEquals(Arrays.asList("Light and water | Photographs of the lake through the seasons."), Tools.rows(bookmarks));
		Tools.tapRow(bookmarks, 0);
		Intent entry = shadowOf(bookmarks).getNextStartedActivity();
		assertEquals(EntryViewFragmentActivity.class.getName(), entry.getComponent().getClassName());
		assertEquals("expo-light", entry.getStringExtra("entryId"));

		Activity notes = tablet(run.pager, "Notes");
		Tools.tapMenu(notes, true);
		NotesTest.write(notes, "Coats at the east door");
		// Tools.back replays pause, stop, restart, start and resume on the controller Tools.open
		// kept, so the screen's return-time code runs before its rows are read.
		Tools.back(notes);
		assertEquals(Arrays.asList("Coats at the east door | " + NotesTest.edited(0)), Tools.rows(notes));
		// The note must be ticked before the last menu item acts on it, and the dialog that
		// follows quotes the ticked note's title.
		Tools.tick(notes, 0);
		Tools.tapMenu(notes, false);
		assertEquals("Remove \"Coats at the east door\"?", Tools.confirm());
		assertEquals(Arrays.asList(), Tools.rows(notes));

		TabletToolsFragmentActivity passkeys = tablet(run.pager, "Passkeys");
		// The title is read from the action bar's custom view and differs from the tool name
		// passed in, so a Passkeys screen shows "Member codes".
		assertEquals("Member codes", ((TextView) passkeys.getSupportActionBar().getCustomView().findViewById(R.id.toolsTitle)).getText().toString());
		Tools.tapMenu(passkeys, true);
		PasskeysTest.enter(passkeys, "LAKESIDE");
		Tools.back(passkeys);
		assertEquals(Arrays.asList("WELCOME", "LAKESIDE"), Tools.rows(passkeys));
	}
}
