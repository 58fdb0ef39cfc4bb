package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A user note. lastModified is null until the note is first saved.
 */
public class Note implements Serializable {
	private static final long serialVersionUID = 1L;

	private String note;
	private Date lastModified;

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * The first line of the text, trimmed; "" for an empty or null note.
	 */
	public String getTitle() {
		if (note == null) {
			return "";
		}
		String text = note.trim();
		int end = text.indexOf('\n');
		return (end < 0 ? text : text.substring(0, end)).trim();
	}
}
