/*
 * Describes how one content category is shown: its title, key and type, its display switches, and
 * its opacity and notification settings. It can be built empty, from a key alone, from a parsed
 * map or from a ContentHeader, and after that it is only read through getters. The custom
 * writeObject and readObject store every field in a fixed order, with each nullable Boolean stored
 * behind a presence marker. Equality and hashing depend on the key alone.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class CategoryConfiguration implements Serializable {
    private static final long serialVersionUID = 1131087586169082073L;

	private static final String TITLE = "Title";
    private static final String KEY = "Key";
    private static final String TYPE = "Type";
    
	private static final String DISPLAY_HEADER_BAR = "DisplayHeaderBar";
	private static final String DISPLAY_SECTION_NAVIGATION = "DisplaySectionNav";
	private static final String DISPLAY_COLLAPSE = "DisplayCollapse";
	private static final String DISPLAY_CELL_COUNT = "DisplayCellCount";
	private static final String DISPLAY_GROUP_NAVIGATION = "DisplayGroupNav";
	
	private static final String TABLE_CELL_OPACITY = "TableCellOpacity";
	private static final String TABLE_HEADER_OPACITY = "TableHeaderOpacity";
	
	private static final String NOTIFICATION_GROUP = "NotificationGroup";
	private static final String NOTIFICATION_CADENCE = "NotificationCadence";
    
    /**
     * Known values for the Type field; metro lists and grids each have two constants with
     * different spellings.
     */
    public static final String TYPE_HTML = "Html";    
    public static final String TYPE_LIST = "List";
    public static final String TYPE_MULTI_VIEW = "ListMultiView";
    public static final String TYPE_METRO_LIST = "ListMetro";
    public static final String TYPE_METRO_LIST2 = "List:Metro";
    public static final String TYPE_GRID = "ListGrid";
    public static final String TYPE_GRID2 = "List:Grid";
    public static final String TYPE_MAP = "Map";    
    
    private String title;
    private String key;
    private String type;
    private boolean displayCollapse;
    private boolean displayCellCount;
    
    /**
     * These boxed Booleans stay null when the object is built from a key or a ContentHeader, and
     * writeObject and readObject keep that null apart from false.
     */
    private Boolean displayGroupNav;
    
    private Boolean displayHeaderBar;
    private Boolean displaySectionNav;
    
    /**
     * These stay at their initial values unless the map constructor sets them; the constructors
     * that take a key or a ContentHeader leave them as they are.
     */
    private double tableCellOpacity = 0;
    private double tableHeaderOpacity = 0;
    private boolean notificationGroup = false;
    private int notificationCadence = 0;
    
    public CategoryConfiguration() {}
    
    /**
     * Minimal configuration for a known key. The type is set to TYPE_LIST and the title stays
     * null, so writeObject writes the title as "".
     */
    public CategoryConfiguration(String key) {
		this.key = key;
		this.type = TYPE_LIST;
	}

	public CategoryConfiguration(Map<String, Object> data) {
    	
    	title =  SafeCast.toString(data.get(TITLE));
    	key =  SafeCast.toString(data.get(KEY));
    	type =  SafeCast.toString(data.get(TYPE));
    	
    	displayCollapse = SafeCast.toBool(data.get(DISPLAY_COLLAPSE));
    	displayCellCount = SafeCast.toBool(data.get(DISPLAY_CELL_COUNT));
    	
    	displayGroupNav = SafeCast.toBool(data.get(DISPLAY_GROUP_NAVIGATION));
    	
    	displayHeaderBar = SafeCast.toBool(data.get(DISPLAY_HEADER_BAR));
    	displaySectionNav = SafeCast.toBool(data.get(DISPLAY_SECTION_NAVIGATION));
    
    	// Both opacities are read with SafeCast.toInt, so they hold whole numbers widened to
    	// double; a value read as 1 is stored as 1.0.
    	tableCellOpacity = SafeCast.toInt(data.get(TABLE_CELL_OPACITY));
    	tableHeaderOpacity = SafeCast.toInt(data.get(TABLE_HEADER_OPACITY));
    	
    	notificationCadence = SafeCast.toInt(data.get(NOTIFICATION_CADENCE));
    	notificationGroup = SafeCast.toBool(data.get(NOTIFICATION_GROUP));
    }
    
    /**
     * Takes its identity from a content header: getCid becomes the key and getContentDataType the
     * type. The result therefore equals any other configuration built for the same cid.
     */
    public CategoryConfiguration(ContentHeader header) {
		this.key = header.getCid();
		this.type = header.getContentDataType();
		this.title = header.getTitle();
	}

	public String getTitle() {
        return title;
    }
    public String getKey() {
        return key;
    }
    public String getType() {
        return type;
    }
    public boolean isDisplayCellCount() {
		return displayCellCount;
	}
    public boolean isDisplayCollapse() {
		return displayCollapse;
	}    
    public Boolean getDisplayGroupNav() {
		return displayGroupNav;
	}
    public Boolean getDisplayHeaderBar() {
		return displayHeaderBar;
	}
    public Boolean getDisplaySectionNav() {
		return displaySectionNav;
	}
    public double getTableCellOpacity() {
		return tableCellOpacity;
	}
    public double getTableHeaderOpacity() {
		return tableHeaderOpacity;
	}
    public boolean isNotificationGroup() {
		return notificationGroup;
	}
    public int getNotificationCadence() {
		return notificationCadence;
	}
    
	/**
	 * The order must match readObject exactly. Each nullable Boolean is written as a presence
	 * flag, followed by its value only when present: null writes false, and Boolean.FALSE writes
	 * true, false. key and type must be non-null for writeUTF; a null title is written as "".
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		os.writeUTF(title == null ? "" : title);
		os.writeUTF(key);
		os.writeUTF(type);
		os.writeBoolean(displayCollapse);
		os.writeBoolean(displayCellCount);
		if (displayGroupNav == null) {
			os.writeBoolean(false);
		} else {
			os.writeBoolean(true);
			os.writeBoolean(displayGroupNav);
		}
		
		if (displayHeaderBar == null) {
			os.writeBoolean(false);
		} else {
			os.writeBoolean(true);
			os.writeBoolean(displayHeaderBar);
		}
		
		if (displaySectionNav == null) {
			os.writeBoolean(false);
		} else {
			os.writeBoolean(true);
			os.writeBoolean(displaySectionNav);
		}
		os.writeDouble(tableCellOpacity);
		os.writeDouble(tableHeaderOpacity);
		os.writeBoolean(notificationGroup);
		os.writeInt(notificationCadence);
	}
	
	/**
	 * A Boolean whose presence marker is false is never assigned and stays null. For example, a
	 * stored false for displayGroupNav followed by true, true for displayHeaderBar gives null and
	 * Boolean.TRUE. A title that was null when written comes back as "".
	 */
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		title = is.readUTF();
		key = is.readUTF();
		type = is.readUTF();
		displayCollapse = is.readBoolean();
		displayCellCount = is.readBoolean();
		if(is.readBoolean()){
			displayGroupNav = is.readBoolean();
		}
		if(is.readBoolean()){
			displayHeaderBar = is.readBoolean();
		}
		if(is.readBoolean()){
			displaySectionNav = is.readBoolean();
		}
		tableCellOpacity = is.readDouble();
		tableHeaderOpacity = is.readDouble();
		notificationGroup = is.readBoolean();
		notificationCadence = is.readInt();

	}

	/**
	 * Only key is hashed, which matches equals. Two configurations with key "news" but different
	 * titles or types get the same hash and compare equal. A null key hashes to 31, from 31 * 1 +
	 * 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	/**
	 * Because of the getClass comparison, a subclass instance is never equal to a plain
	 * CategoryConfiguration. Two null keys count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CategoryConfiguration other = (CategoryConfiguration) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

   
}
