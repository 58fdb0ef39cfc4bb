/*
 * Edits a note that the launching intent passes in, and offers save, email and cancel buttons.
 * onCreate looks up the buttons before calling initUI, because initUI styles them. initUI also
 * fills the text field from the passed note. Saving never updates the note in place: it stores a
 * new Note with the current date and removes the old one if it was already stored.
 */
package com.talreria.core;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.Date;

public class EditNotesActivity extends BaseAppActivity {

	/**
	 * The save handler and initUI both read this extra and call methods on it, so every caller
	 * must supply a note.
	 */
	public static final String NOTE_PARAM = "note";
	private String noteText;
	private Button backBtn;
	private Button cancelBtn;
	private ImageView emailIV;

	public NotesManager getNotesManager() {
		return NotesManager.getInstance();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_notes_view);

		backBtn = (Button) findViewById(R.id.back);
		cancelBtn = (Button) findViewById(R.id.cancel);
		emailIV = (ImageView) findViewById(R.id.email);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				EditText editText = (EditText) findViewById(R.id.NoteText);
				// The text is trimmed, so input of only whitespace counts as empty and is rejected
				// with the noteEmpty message.
				noteText = editText.getText().toString().trim();

				if (noteText.length() > 0) {

					Note note = (Note) getIntent().getSerializableExtra(
							NOTE_PARAM);

					// A note with a last-modified date counts as already stored and is removed
					// first, so the save replaces it. A note with no date counts as new, and
					// nothing is removed.
					if (null != note.getLastModified()) {
						getNotesManager().removeNote(note);
					}

					Note newNote = new Note();
					newNote.setLastModified(new Date());
					newNote.setNote(noteText);
					getNotesManager().saveNote(newNote);

					Toast.makeText(
							EditNotesActivity.this,
							getString(R.string.noteSaved) + " "
									+ newNote.getTitle(), Toast.LENGTH_LONG)
							.show();

					EditNotesActivity.this.finish();

				} else {

					Toast.makeText(EditNotesActivity.this,
							getString(R.string.noteEmpty), Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		emailIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				EditText editText = (EditText) findViewById(R.id.NoteText);
				noteText = editText.getText().toString().trim();

				// This temporary note is never saved; it only supplies the title used as the email
				// subject.
				Note note = new Note();
				note.setNote(noteText);

				String subject = note.getTitle();
				String bodyText = note.getNote() + "\n\n"
						+ getApplicationConfiguration().getContentFwdPreamble()
						+ "\n\n" + getString(R.string.shareTextPostfix);

				// The recipient is empty, and the body is the note text, the configured forwarding
				// preamble and the share postfix, each separated by a blank line.
				Utils.sendEmail(EditNotesActivity.this, "", subject, bodyText,
						Utils.EMAIL_CONTENT_TYPE_PLAIN);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditNotesActivity.this.finish();
			}
		});

		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		// With no configuration, initUI is skipped, so the buttons keep their layout styling and
		// the text field is not filled from the note.
		if (applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}

	}

	public void initUI(
			ApplicationConfiguration applicationConfiguration) {

		// Header bar
		RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.headerContainer);
		RelativeLayout actionsContainer = (RelativeLayout) findViewById(R.id.actionsContainer);
		TextView tb = (TextView) findViewById(R.id.NoteText);
		TextView toolsTitle = (TextView) findViewById(R.id.toolsTitle);

		backBtn.setBackground(getNavigationButtonsDrawable(applicationConfiguration));
		cancelBtn.setBackground(getNavigationButtonsDrawable(applicationConfiguration));

		headerContainer
		.setBackground(getNavigationBarDrawable(applicationConfiguration));

		actionsContainer
		.setBackground(getBottomNavigationBarDrawable(applicationConfiguration));

		Note n = (Note) getIntent().getSerializableExtra(NOTE_PARAM);

		// The screen title comes from the configuration's briefcase item stored under the "Notes"
		// key.
		toolsTitle.setText(applicationConfiguration.getBriefcaseItems()
				.get("Notes").getTitle());

		// The field starts with the passed note's existing text, so editing continues from it.
		tb.setText(n.getNote());

	}

	protected void onResume() {
		super.onResume();

	}
}
