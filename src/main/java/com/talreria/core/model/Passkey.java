package com.talreria.core.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * A passkey sent with every content request. A key of the form "group||value" (the bars may come
 * URL-encoded as %7C%7C) is swappable: saving it replaces the stored key of the same group. A key
 * starting with "hidden" is kept out of the user's passkey list.
 */
public class Passkey implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = "||";
	private static final String ENCODED_SEPARATOR = "%7c%7c";
	private static final String HIDDEN_PREFIX = "hidden";

	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isHidden() {
		return key != null && key.toLowerCase(Locale.ENGLISH).startsWith(HIDDEN_PREFIX);
	}

	public boolean isSwappable() {
		return getGroup() != null;
	}

	/**
	 * The lower-cased text before the separator, or null when the key has none.
	 */
	public String getGroup() {
		if (key == null) {
			return null;
		}
		String normalized = key.toLowerCase(Locale.ENGLISH).replace(ENCODED_SEPARATOR, SEPARATOR);
		int end = normalized.indexOf(SEPARATOR);
		return end < 0 ? null : normalized.substring(0, end);
	}
}
