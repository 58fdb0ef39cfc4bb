package com.talreria.core.model;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * A downloaded document: its source URL (path), where it is stored, its top-level content type
 * (e.g. "application") and the server's ETag.
 */
public class DownloadedFile {
	private String path;
	private String localPath;
	private String contentType;
	private String eTag;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	/**
	 * The last segment of the URL path, without query or fragment, e.g. "menu.pdf" for
	 * "http://host/docs/menu.pdf?v=2".
	 */
	public String getFileName() {
		String name = path == null ? "" : path;
		int end = name.length();
		int query = name.indexOf('?');
		int fragment = name.indexOf('#');
		if (query >= 0) end = query;
		if (fragment >= 0 && fragment < end) end = fragment;
		name = name.substring(0, end);
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * From the file extension; else the content type as "type/*"; else any type.
	 */
	public String getMimeType() {
		String name = getFileName();
		int dot = name.lastIndexOf('.');
		String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ENGLISH));
		if (mimeType != null) {
			return mimeType;
		}
		return contentType == null || contentType.isEmpty() ? "*/*" : (contentType.contains("/") ? contentType : contentType + "/*");
	}
}
