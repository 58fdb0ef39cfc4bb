/*
 * Holds one briefcase entry: a group name, a title and a background image source, which the
 * constructor reads from a map. serialize and deserialize write and read the three strings with
 * writeUTF in one fixed order: group, title, then background image source.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class BriefcaseItem implements Serializable{

	private static final long serialVersionUID = 5154771761278428396L;
	
	public static final String BRIEFCASE_GROUP_NOTIFICATION = "NotificationCenter";
	public static final String BRIEFCASE_GROUP_NOTES = "Notes";
	public static final String BRIEFCASE_GROUP_BOOKMARKS = "Bookmarks";
	public static final String BRIEFCASE_GROUP_DOCUMENTS = "Documents";
	public static final String BRIEFCASE_GROUP_PASSKEYS = "Passkeys";	
	public static final String BRIEFCASE_GROUP_PHOTOSHARE = "Photos";
	
	public static final String BRIEFCASE_GROUP_APP_INFO = "AppInfo";
	
	private static final String GROUP = "Group";
	private static final String BACKGROUND_IMAGE_SRC = "BackgroundImageSrc";
	private static final String TITLE = "Title";

	private String group;
	private String title;
	private String backgroundImageSrc;
	
	public BriefcaseItem() {}
	
	public BriefcaseItem(Map<String, Object> data) {
		group = SafeCast.toString(data.get(GROUP));
		title = SafeCast.toString(data.get(TITLE));
		backgroundImageSrc = SafeCast.toString(data.get(BACKGROUND_IMAGE_SRC));	
	}

	
	public String getGroup() {
		return group;
	}

	public String getTitle() {
		return title;
	}

	public String getBackgroundImageSrc() {
		return backgroundImageSrc;
	}

	/**
	 * This is not the private writeObject hook, so Java serialization of this class still writes
	 * its fields the default way. This method is for callers that write the item inline in their
	 * own stream, and each call must be matched by deserialize at the same stream position.
	 */
	public void serialize(ObjectOutputStream os) throws IOException {
		os.writeUTF(group);
		os.writeUTF(title);
		os.writeUTF(backgroundImageSrc);
	}
	
	/**
	 * Builds the item through the no-arg constructor and fills its fields directly, reading the
	 * strings in the order serialize wrote them.
	 */
	public static BriefcaseItem deserialize(ObjectInputStream is) throws ClassNotFoundException, IOException {
		BriefcaseItem bi = new BriefcaseItem();
		bi.group = is.readUTF();
		bi.title = is.readUTF();
		bi.backgroundImageSrc = is.readUTF();
		return bi;
	}
	
}
