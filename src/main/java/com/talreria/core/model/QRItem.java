package com.talreria.core.model;

import java.util.Date;

/**
 * One scanned QR code: its text and when it was scanned.
 */
public class QRItem {
	private String content;
	private Date created;

	public QRItem(String content, Date created) {
		this.content = content;
		this.created = created;
	}

	public String getContent() {
		return content;
	}

	public Date getCreated() {
		return created;
	}
}
