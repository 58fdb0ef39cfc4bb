/*
 * Lists all notes from the shared notes manager as checkable rows, each showing the note's title
 * and its last-modified time. It opens the note editor activity both for a tapped note and for a
 * new empty note. The list is read at construction and re-read only in update, so edits made in
 * the editor show after update is called. Removal goes through the base adapter and deletes from
 * both the manager and the local list. Unlike the bookmark and file lists, adding is allowed.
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
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.List;

public class TabletNotesListFragmentAdapter extends TabletBaseToolsFragmentAdapter {
	private List<Note> notes;
	private ApplicationConfiguration ac;

	public NotesManager getNotesManager() {
		return NotesManager.getInstance();
	}
	
	public TabletNotesListFragmentAdapter(TabletToolsFragmentActivity toolsActivity) {
		super(toolsActivity);
		notes = getNotesManager().getAllNotes();
		ac = toolsActivity.getApplicationConfiguration();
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);
		final Note note = getItem(position);
		
		final TextView tvTitle = (TextView) ll.findViewById(R.id.title);
		final TextView tvSummary = (TextView) ll.findViewById(R.id.summary);
		final CheckBox cb = (CheckBox) ll.findViewById(R.id.check);
		
		tvTitle.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface titleTypeface = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		if(titleTypeface != null){
			tvTitle.setTypeface(titleTypeface);
		}
		if(ac.getTableCellPrimaryFontPoints() != 0d){
			tvTitle.setTextSize( (float) ac.getTableCellPrimaryFontPoints());
		}
		tvTitle.setText(note.getTitle());
		
		tvSummary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		Typeface summaryTypeface = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if(summaryTypeface != null){
			tvSummary.setTypeface(summaryTypeface);
		}
		if(ac.getTableCellSecondaryFontPoints() != 0d){
			tvSummary.setTextSize((float)ac.getTableCellSecondaryFontPoints());
		}
		// The summary fills the noteEditedSummary string with the last-modified time formatted by
		// Utils.DATE_TIME_FORMAT.
		tvSummary.setText(getToolsActivity().getString(R.string.noteEditedSummary, Utils.DATE_TIME_FORMAT.format(note.getLastModified())));
			
		// Both are set visible on every bind, so every row shows its summary and checkbox.
		tvSummary.setVisibility(View.VISIBLE);
		cb.setVisibility(View.VISIBLE);
		
		return ll;
	}
	
	@Override
	public void addNew() {
		// A new Note goes to the same editor as existing ones; it is not added to the manager
		// here.
		editNote(new Note());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clears the selection first, then opens the tapped note.
		super.onItemClick(parent, view, position, id);
		final Note n = getItem(position);
		editNote(n);
	}

	public void editNote(final Note n){
		Intent i = new Intent(getToolsActivity(), EditNotesActivity.class);
		// The note is passed as the intent extra named "note".
		i.putExtra("note", n);
		getToolsActivity().startActivity(i);
	}
	
	@Override
	public void update(){
			// Replaces the local list and redraws; checked positions are not cleared here.
			notes = getNotesManager().getAllNotes();
			notifyDataSetChanged();
	}
	
	@Override
	public void removeItem(Integer item) {
		Note n = getItem(item);
		
		getNotesManager().removeNote(n);
		// Removed from the manager and from the local list by object, so getCount drops at once;
		// the base adapter calls notifyDataSetChanged after all removals.
		notes.remove(n);
	}

	@Override
	public String getSelectedEntryName() {
		// Needs at least one checked row; otherwise get(0) throws IndexOutOfBoundsException.
		return getItem(getCheckedItems().get(0)).getTitle();
	}

	@Override
	public boolean isAddingPossible() {
		return true;
	}
}
