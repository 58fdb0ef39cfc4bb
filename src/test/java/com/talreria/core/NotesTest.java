package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.widget.EditText;

import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class NotesTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	/** Types the text into the note editor that from opened and taps Save; gives back the editor. */
	static Activity write(Activity from, String text) throws Exception {
		// Tools.open takes the editor that from has just started.
		Activity editor = Tools.open(from);
		((EditText) editor.findViewById(R.id.NoteText)).setText(text);
		// The back button is the editor's Save: it stores the note and finishes the editor.
		editor.findViewById(R.id.back).performClick();
		return editor;
	}

	static String edited(int index) {
		// A note's row ends with "Edited " and its last-modified time, formatted with
		// Utils.DATE_TIME_FORMAT.
		return "Edited " + Utils.DATE_TIME_FORMAT.format(NotesManager.getInstance().getAllNotes().get(index).getLastModified());
	}

	@Test
	public void notesAreAddedEditedDeletedAndMailedAsTheUserWritesThem() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		Activity listScreen = Robolectric.buildActivity(ListViewActivity.class,
				new Intent(run.pager, ListViewActivity.class).putExtra(ListViewActivity.CATEGORY_PARAM, "welcome")).setup().get();
		MenuBuilder menu = Tools.menu(listScreen);
		for (MenuItem item : Tools.items(menu))
			if (item.getTitle().toString().equals("Notes"))
				menu.performItemAction(item, 0);
		Activity tools = Tools.open(listScreen);

		// With true, the Tools menu action starts a new note editor, which write picks up.
		Tools.tapMenu(tools, true);
		assertTrue(write(tools, "Bring the blue umbrella\nfor the pier concert").isFinishing());
		// The toast quotes only the note's first line.
		assertEquals("Note saved: Bring the blue umbrella", ShadowToast.getTextOfLatestToast());
		Tools.back(tools);
		assertEquals(Arrays.asList("Bring the blue umbrella | " + edited(0)), Tools.rows(tools));

		Tools.tapRow(tools, 0);
		Intent edit = shadowOf(tools).peekNextStartedActivity();
		// A tapped row passes the whole Note to the editor in the "note" extra.
		assertEquals("Bring the blue umbrella\nfor the pier concert", ((Note) edit.getSerializableExtra("note")).getNote());
		write(tools, "Bring the red umbrella");
		Tools.back(tools);
		assertEquals(Arrays.asList("Bring the red umbrella | " + edited(0)), Tools.rows(tools));

		// Ticking row 0 and then using the menu action with false asks to remove the ticked note;
		// confirming clears both the list and the stored notes.
		Tools.tick(tools, 0);
		Tools.tapMenu(tools, false);
		assertEquals("Remove \"Bring the red umbrella\"?", Tools.confirm());
		assertEquals(Arrays.asList(), Tools.rows(tools));
		assertEquals(0, NotesManager.getInstance().getAllNotes().size());

		// an entry's page asks for a note (dfmp://Note); an empty one is refused, a written one is mailed and kept
		assertTrue(run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Note"));
		// Text made only of spaces counts as empty and is refused with a toast.
		Activity editor = write(run.pager, "  ");
		assertEquals("The note is empty", ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.NoteText)).setText("Ferry at 18:40\nfrom the north pier");
		editor.findViewById(R.id.email).performClick();
		// The mail intent comes wrapped in EXTRA_INTENT; its subject is the note's first line, and
		// its body is the note followed by the venue line and the app footer.
		Intent mail = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Ferry at 18:40", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Ferry at 18:40\nfrom the north pier\n\nSeen at Quillmere Pavilion:\n\nSent from the Venue Guide app",
				mail.getStringExtra(Intent.EXTRA_TEXT));
		editor.findViewById(R.id.back).performClick();
		// Saving after mailing still keeps the note, and it is note 0 because the earlier one was
		// deleted.
		assertEquals("Ferry at 18:40\nfrom the north pier", NotesManager.getInstance().getAllNotes().get(0).getNote());
	}
}
