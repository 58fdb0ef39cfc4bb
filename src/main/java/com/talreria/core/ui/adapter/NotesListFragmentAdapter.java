/*
 * Lists all notes from the NotesManager singleton for a fragment-based screen, each row showing
 * the title and a last-edited line. A tap on a row and the add action both call editNote, which
 * starts EditNotesActivity with the note as the "note" extra. update reloads the list from the
 * manager and redraws it, and removeItem deletes through the manager and from the local list.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.EditNotesActivity;
import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.List;

public class NotesListFragmentAdapter extends BaseToolsFragmentAdapter {
	
	private List<Note> notes;
	private ApplicationConfiguration ac;
	
	public NotesManager getNotesManager() {
		return NotesManager.getInstance();
	}
	
	public NotesListFragmentAdapter(ToolsFragmentActivity toolsActivity) {
		super(toolsActivity);
		// Loaded once here and again only in update, so edits made elsewhere show after update
		// runs.
		notes = getNotesManager().getAllNotes();
		this.ac = toolsActivity.getApplicationConfiguration();
	}
	
	@Override
	public int getCount() {
 		return notes.size();
	}

	@Override
	public Note getItem(int position) {
		return notes.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cv = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);
		final Note note = getItem(position);
		TextView title = (TextView) cv.findViewById(R.id.title);
		TextView summary = (TextView) cv.findViewById(R.id.summary);
		CheckBox check = (CheckBox) cv.findViewById(R.id.check);
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		if (tf != null) {
			title.setTypeface(tf);
		}
		// 0 points keeps the layout's size; a null typeface keeps the layout's font.
		if (ac.getTableCellPrimaryFontPoints() != 0) {
			title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		}
		title.setText(note.getTitle());
		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		tf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if (tf != null) {
			summary.setTypeface(tf);
		}
		if (ac.getTableCellSecondaryFontPoints() != 0) {
			summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
		}
		// The last-modified time goes through the shared DATE_TIME_FORMAT into the
		// noteEditedSummary string.
		summary.setText(getToolsActivity().getString(R.string.noteEditedSummary, Utils.DATE_TIME_FORMAT.format(note.getLastModified())));
		summary.setVisibility(View.VISIBLE);
		check.setVisibility(View.VISIBLE);
		
		return cv;
	}

	@Override
	public void addNew() {
		// A blank Note opens in the same editor as an existing one and is not added to this list
		// here.
		Note note = new Note();
		editNote(note);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);
		
		editNote(getItem(position));
	}
	
	public void editNote(Note note) {
		Intent intent = new Intent(getToolsActivity(), EditNotesActivity.class);
		// The editor receives the note under the key "note".
		intent.putExtra("note", note);
		getToolsActivity().startActivity(intent);
	}
	
	@Override
	public void update() {
		notes = getNotesManager().getAllNotes();
		notifyDataSetChanged();
	}
	
	@Override
	public void removeItem(Integer itemInd) {
		Note note = getItem(itemInd);
		getNotesManager().removeNote(note);
		// Removes the note from the local list as well, without notifying the view.
		notes.remove(note);
	}
	
	@Override
	public String getSelectedEntryName() {
		// Uses the first checked position and expects at least one row to be checked.
		return getItem(getCheckedItems().get(0)).getTitle();
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when a note is removed.
		return position;
	}

	@Override
	public boolean isAddingPossible() {
		return true;
	}

}
