/*
 * Describes one tab: title, key, icons, title colours, a group-navigation flag, a default content
 * key and a list of CategoryConfiguration entries built from nested maps. Equality and hashing use
 * only key and categories. Custom writeObject and readObject store the category count and the
 * categories first, then the strings and the flag in a fixed order, writing null optional fields
 * as empty strings. clearSpecificStyles drops the colour values, leaving the colour getters to
 * decide their fallback.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;
import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TabConfiguration implements Serializable {
	private String title;
	private String key;
	private String icon;
	private boolean displayGroupNavigation;
	private String iconHighlight;
	private String titleColor;
	private String titleHighlightColor;
	private String defaultContentKey;
	
	private ArrayList<CategoryConfiguration> categories;

	private static final String TITLE = "Title";
	private static final String KEY = "Key";
	private static final String ICON = "Icon";
	private static final String CATEGORIES = "Categories";
	private static final String DISPLAY_GROUP_NAVIGATION = "DisplayGroupNav";
	private static final String ICON_HIGHLIGHT = "IconHighlight";
	private static final String TITLE_COLOR = "TitleColor";
	private static final String TITLE_HIGHLIGHT_COLOR = "TitleHighlightColor";
	private static final String DEFAULT_CONTENT_KEY = "DefaultContentKey";
	
	private static final long serialVersionUID = -437531482269042192L;
	
	public TabConfiguration(){

	}
	
	public TabConfiguration(Map<String, Object> map) {
		title = SafeCast.toString(map.get(TITLE));
		key = SafeCast.toString(map.get(KEY));
		icon = SafeCast.toString(map.get(ICON));
		displayGroupNavigation = SafeCast.toBool(map.get(DISPLAY_GROUP_NAVIGATION));
		// icon is read on the line above and passed as the second argument to SafeCast.toString,
		// so it serves as the fallback for the highlight icon. These two lines must stay in this
		// order.
		iconHighlight = SafeCast.toString(map.get(ICON_HIGHLIGHT), icon);
		titleColor = SafeCast.toString(map.get(TITLE_COLOR));
		titleHighlightColor = SafeCast.toString(map.get(TITLE_HIGHLIGHT_COLOR));
		
		defaultContentKey = SafeCast.toString(map.get(DEFAULT_CONTENT_KEY));
		
		// When SafeCast.to yields null, categories stays an empty list rather than null.
		List<Map<String, Object>> cats = SafeCast.to(map.get(CATEGORIES));
		categories = new ArrayList<CategoryConfiguration>();
		if(cats != null){
			categories.ensureCapacity(cats.size());
			for(Map<String,Object> cat : cats){
				categories.add(new CategoryConfiguration(cat));
			}
		}
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isDisplayGroupNavigation() {
		return displayGroupNavigation;
	}

	public ArrayList<CategoryConfiguration> getCategories() {
		return categories;
	}

	public String getIconHighlight() {
		return iconHighlight;
	}

	public String getTitleColor() {
		// When Utils.isEmpty reports the stored colour empty, #ffffff is returned instead. The
		// field itself is left unchanged.
		return Utils.isEmpty(titleColor) ? "#ffffff" : titleColor;
	}

	public String getTitleHighlightColor() {
		return Utils.isEmpty(titleHighlightColor) ? "#ffffff" : titleHighlightColor;
	}

	public String getDefaultContentKey() {
		return defaultContentKey;
	}
	
	/**
	 * Sets both colours to null. The getters then hand null to Utils.isEmpty, and writeObject
	 * writes each colour as an empty string.
	 */
	public void clearSpecificStyles(){
		titleColor = null;
		titleHighlightColor = null;
	}

	/**
	 * Uses the same two fields as equals, so equal tabs hash equally. Example: with null
	 * categories and a null key, result = 31*(31*1+0)+0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((categories == null) ? 0 : categories.hashCode());
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TabConfiguration other = (TabConfiguration) obj;
		if (categories == null) {
			if (other.categories != null)
				return false;
		} else if (!categories.equals(other.categories))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

	/**
	 * This order is the stream format: count, each category, title, key, icon, iconHighlight,
	 * titleColor, titleHighlightColor, the boolean, then defaultContentKey. readObject reads the
	 * same sequence.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		//categories
		oos.writeInt(categories.size());
		for(CategoryConfiguration cc : categories)
			oos.writeObject(cc);
		
		//others
		oos.writeUTF(title);
		oos.writeUTF(key);
		oos.writeUTF(icon);
		oos.writeUTF(iconHighlight);
		// Null optional fields are written as "", so after readObject they come back as empty
		// strings, not null.
		oos.writeUTF(titleColor == null ? "" : titleColor);
		oos.writeUTF(titleHighlightColor == null ? "" : titleHighlightColor);
		oos.writeBoolean(displayGroupNavigation);
		oos.writeUTF(defaultContentKey == null ? "" : defaultContentKey);
	}
	
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		//categories
		int categoryCount = ois.readInt();
		// The count sizes the list. For example, a count of 2 leads to two readObject calls, each
		// cast to CategoryConfiguration.
		categories = new ArrayList<>(categoryCount);
		for(int i = 0; i < categoryCount; i++){
			categories.add((CategoryConfiguration)ois.readObject());
		}
		
		title = ois.readUTF();
		key = ois.readUTF();
		icon = ois.readUTF();
		iconHighlight = ois.readUTF();
		titleColor = ois.readUTF();
		titleHighlightColor = ois.readUTF();
		displayGroupNavigation = ois.readBoolean();
		
		defaultContentKey = ois.readUTF();
	}
}
