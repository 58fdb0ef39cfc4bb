package com.talreria.core.model;

/**
 * A received push or local notification kept for the notification centre. The title holds the
 * receive time as Date.toString() text.
 */
public class Notification {
	private String id;
	private String title;
	private String timestamp;
	private String summary;
	private boolean read;
	private boolean contentList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setContentList(boolean contentList) {
		this.contentList = contentList;
	}
}
