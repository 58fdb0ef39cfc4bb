/*
 * Settings for a popup identified by a CID: a delay before first display and a repeat interval,
 * both ints read from a map. The public style, size and animation constants are not read by this
 * class. equals and hashCode rest on cid alone. Custom writeObject and readObject store cid, the
 * delay and the interval, in that order.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class PopupConfiguration implements Serializable {
	public static final String STYLE_ROUND = "Round";
	public static final String STYLE_SQUARE = "Square";

	public static final String SIZE_SMALL = "Small";		
	public static final String SIZE_MEDIUM = "Medium";
	public static final String SIZE_LARGE = "Large";	

	public static final String ANIM_FADE_IN_AND_OUT = "FadeInAndOut";
	public static final String ANIM_SLIDE_IN_FROM_TOP = "SlideInFromTop";
	public static final String ANIM_SLIDE_IN_FROM_LEFT  = "SlideInFromLeft";
	public static final String ANIM_SLIDE_IN_FROM_BOTTOM  = "SlideInFromBottom";
	public static final String ANIM_SLIDE_IN_FROM_RIGHT = "SlideInFromRight";

	private String cid;
	private int timeBeforeDisplay;
	private int timeInterval;

	private static final long serialVersionUID = 1340005742402130720L;
	private static final String CID = "CID";
	private static final String TIME_BEFORE_DISPLAY = "TimeIntervalBeforeDisplay";
	private static final String TIME_INTERVAL = "TimeInterval";
	
	public PopupConfiguration(Map<String, Object> map) {
		cid = SafeCast.toString(map.get(CID));
		timeBeforeDisplay = SafeCast.toInt(map.get(TIME_BEFORE_DISPLAY));
		timeInterval = SafeCast.toInt(map.get(TIME_INTERVAL));
	}

	/**
	 * Only cid is compared, so two configurations with the same cid but different timings are
	 * equal. For example, adding both to a HashSet keeps only the first.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PopupConfiguration other = (PopupConfiguration) obj;
		if (cid == null) {
			if (other.cid != null)
				return false;
		} else if (!cid.equals(other.cid))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null cid hashes to 0, otherwise the string's hash is used, so
		// equal objects share a hash.
		return cid == null ? 0 : cid.hashCode();
	}
	
	/**
	 * There is no defaultWriteObject call, so these three values are the whole serialized state,
	 * and readObject must read them in the same order.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeUTF(cid);
		oos.writeInt(timeBeforeDisplay);
		oos.writeInt(timeInterval);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException {
		cid = ois.readUTF();
		timeBeforeDisplay = ois.readInt();
		timeInterval = ois.readInt();
	}
	
	public String getCid() {
		return cid;
	}

	public int getTimeBeforeDisplay() {
		return timeBeforeDisplay;
	}

	public int getTimeInterval() {
		return timeInterval;
	}
}
