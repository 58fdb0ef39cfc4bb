/*
 * Holds the monitoring setup for one beacon: the primary UUID, major and minor with a name,
 * description and notification link and message; a secondary identity with its own notification
 * and timing values; and a list of BeaconContents. The map constructor fills the scalars through
 * SafeCast and builds one BeaconContents per map in the Contents list. Java serialization uses the
 * private writeObject and readObject, which carry only the scalar fields in a fixed order; the
 * contents list and the displayed flag are left out of the stream and come back as null and false.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeaconMonitoringConfiguration implements Serializable{

	/**
	 * Set to the same number as BeaconConfiguration; Java serialization compares it with the value
	 * in the stream, so changing it makes existing streams unreadable.
	 */
	private static final long serialVersionUID = -2660764111624351693L;
	
	private static final String TAG = BeaconMonitoringConfiguration.class.getSimpleName();
	
	private String uuid;
	private int major;
	private int minor;
	private String name;
	private String description;
	private String notificationLink; 
	private String notificationMessage;
	private String secUuid;
	private int secMajor;
	private int secMinor;
	private String secNotificationLink;
	private String secNotificationMessage;
	private int secEnterTimeout;
	private int secExitTimeout;
	private int secEnterDisplayInterval;
	private int secExitDisplayInterval;
	/**
	 * Null until the constructor finds a Contents list or setBeaconContents is called;
	 * getBeaconContents returns this same list object, so changes a caller makes to it show here.
	 */
	private ArrayList<BeaconContents> beaconContents;
	
	/**
	 * Package-visible with no initial value; the map constructor sets it false, and a deserialized
	 * object also reads false because readObject never sets it.
	 */
	boolean isNotificationDisplayed;
	
	/**
	 * Keys for the constructor's map; the public ones hold the same strings as in
	 * BeaconConfiguration, so one map can feed either class.
	 */
	public static final String UUID = "UUID";
	public static final String MAJOR = "Major";
	public static final String MINOR = "Minor";
	
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	public static final String BEACON_TYPE = "Type";
	
	
	private static final String BEACON_CONTENTS = "Contents";
	private static final String NOTIFICATION_LINK = "Link"; 
	private static final String NOTIFICATION_MESSAGE = "Message"; 
	
	public static final String SECONDARY_UUID = "SecondaryUUID";
	public static final String SECONDARY_MAJOR = "SecondaryMajor";
	public static final String SECONDARY_MINOR = "SecondaryMinor";
	
	private static final String SECONDARY_NOTIFICATION_LINK = "SecondaryLink"; 
	private static final String SECONDARY_NOTIFICATION_MESSAGE = "SecondaryMessage";
	
	private static final String SECONDARY_ENTER_TIMEOUT = "SecondaryEnterTimeout";
	private static final String SECONDARY_EXIT_TIMEOUT = "SecondaryExitTimeout";
	
	private static final String SECONDARY_ENTER_DISPLAY_INTERVAL = "SecondaryEnterDisplayInterval";
	private static final String SECONDARY_EXIT_DISPLAY_INTERVAL = "SecondaryExitDisplayInterval";
	
	public BeaconMonitoringConfiguration(Map<String, ?> data)
    {
    	uuid = SafeCast.toString(data.get(UUID));
    	
    	major = SafeCast.toInt(data.get(MAJOR));
    	minor = SafeCast.toInt(data.get(MINOR));

    	name = SafeCast.toString(data.get(NAME));
    	description = SafeCast.toString(data.get(DESCRIPTION));
    	
        notificationLink = SafeCast.toString(data.get(NOTIFICATION_LINK));
        
        notificationMessage = SafeCast.toString(data.get(NOTIFICATION_MESSAGE));

        secUuid  = SafeCast.toString(data.get(SECONDARY_UUID));
        secMajor = SafeCast.toInt(data.get(SECONDARY_MAJOR));
        secMinor = SafeCast.toInt(data.get(SECONDARY_MINOR));
        secNotificationLink = SafeCast.toString(data.get(SECONDARY_NOTIFICATION_LINK)); 
        secNotificationMessage = SafeCast.toString(data.get(SECONDARY_NOTIFICATION_MESSAGE));

        secEnterTimeout = SafeCast.toInt(data.get(SECONDARY_ENTER_TIMEOUT));
        secExitTimeout = SafeCast.toInt(data.get(SECONDARY_EXIT_TIMEOUT));

        secEnterDisplayInterval = SafeCast.toInt(data.get(SECONDARY_ENTER_DISPLAY_INTERVAL));
        secExitDisplayInterval = SafeCast.toInt(data.get(SECONDARY_EXIT_DISPLAY_INTERVAL));
        
        isNotificationDisplayed = false;
    	// The cast checks only that the value is a List; each element's type is checked when the
    	// loop below assigns it to Map, so a non-Map element throws ClassCastException there.
    	List<Map> rawList = (List<Map>)SafeCast.to(data.get(BEACON_CONTENTS));
    	
    	// When SafeCast.to gives null, beaconContents stays null rather than empty; an empty list
    	// gives an empty ArrayList.
    	if(rawList != null)
    	{
    		// Sized to the raw list, so adding every entry never grows it; each map goes to
    		// BeaconContents as is, in list order.
    		beaconContents = new ArrayList<BeaconContents>(rawList.size());
    		
    		for(Map map : rawList)
        	{
    			beaconContents.add(new BeaconContents(map));
        	}
    	}
    	
    }
	
	public String getUuid() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNotificationLink() {
		return notificationLink;
	}

	public void setNotificationLink(String notificationLink) {
		this.notificationLink = notificationLink;
	}

	public String getNotificationMessage() {
		return notificationMessage;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public boolean isNotificationDisplayed() {
		return isNotificationDisplayed;
	}

	public void setNotificationDisplayed(boolean isNotificationDisplayed) {
		this.isNotificationDisplayed = isNotificationDisplayed;
	}

	
	
	public String getSecUuid() {
		return secUuid;
	}

	public void setSecUuid(String secUuid) {
		this.secUuid = secUuid;
	}

	public int getSecMajor() {
		return secMajor;
	}

	public void setSecMajor(int secMajor) {
		this.secMajor = secMajor;
	}

	public int getSecMinor() {
		return secMinor;
	}

	public void setSecMinor(int secMinor) {
		this.secMinor = secMinor;
	}

	public String getSecNotificationLink() {
		return secNotificationLink;
	}

	public void setSecNotificationLink(String secNotificationLink) {
		this.secNotificationLink = secNotificationLink;
	}

	public String getSecNotificationMessage() {
		return secNotificationMessage;
	}

	public void setSecNotificationMessage(String secNotificationMessage) {
		this.secNotificationMessage = secNotificationMessage;
	}

	

	public int getSecEnterTimeout() {
		return secEnterTimeout;
	}

	public void setSecEnterTimeout(int secEnterTimeout) {
		this.secEnterTimeout = secEnterTimeout;
	}

	public int getSecExitTimeout() {
		return secExitTimeout;
	}

	public void setSecExitTimeout(int secExitTimeout) {
		this.secExitTimeout = secExitTimeout;
	}

	public int getSecEnterDisplayInterval() {
		return secEnterDisplayInterval;
	}

	public void setSecEnterDisplayInterval(int secEnterDisplayInterval) {
		this.secEnterDisplayInterval = secEnterDisplayInterval;
	}

	public int getSecExitDisplayInterval() {
		return secExitDisplayInterval;
	}

	public void setSecExitDisplayInterval(int secExitDisplayInterval) {
		this.secExitDisplayInterval = secExitDisplayInterval;
	}
	
	public ArrayList<BeaconContents> getBeaconContents() {
		return beaconContents;
	}

	public void setBeaconContents(ArrayList<BeaconContents> beaconContents) {
		this.beaconContents = beaconContents;
	}

	/**
	 * Leaves every field at its default, so each string must be set to non-null before
	 * writeObject, which cannot write null.
	 */
	public BeaconMonitoringConfiguration() {

	}

	/**
	 * This order is the stream format and readObject must change with it. beaconContents and the
	 * displayed flag are not stored. writeUTF throws on a null string or one over 65535 encoded
	 * bytes; the catch logs it and rethrows it as an IOException so the caller sees the failure.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			out.writeUTF(uuid);
			out.writeInt(major);
			out.writeInt(minor);
			// name follows minor directly: this class writes no radius, location or map
			// coordinates, so its stream layout differs from BeaconConfiguration's.
			out.writeUTF(name);
			out.writeUTF(description);
	        out.writeUTF(notificationLink);
	        out.writeUTF(notificationMessage);
	        out.writeUTF(secUuid);
	        out.writeInt(secMajor);
	        out.writeInt(secMinor);
	        out.writeUTF(secNotificationLink);
	        out.writeUTF(secNotificationMessage);
	        out.writeInt(secEnterTimeout);
	        out.writeInt(secExitTimeout);
	        out.writeInt(secEnterDisplayInterval);
	        out.writeInt(secExitDisplayInterval);
			
		} catch (Exception e) {
			Log.d(TAG, "writeObject() failed.");
			// Unlike readObject below, the failure is wrapped with a message, so the original
			// exception becomes the cause.
			throw new IOException("writeObject() failed.", e);
		}
	}

	/**
	 * IOException and ClassNotFoundException are declared; every exception is caught, logged
	 * and rethrown here, so a short or mismatched stream reaches the caller as an error.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException{
		try {
			// Each read must match the type and position of the same field in writeObject.
			uuid = in.readUTF();
			major = in.readInt();
			minor = in.readInt();
			name = in.readUTF();
			description = in.readUTF();
	    	notificationLink = in.readUTF();
	        notificationMessage = in.readUTF();
	        secUuid = in.readUTF();
	        secMajor = in.readInt();
	        secMinor = in.readInt();
	        secNotificationLink = in.readUTF();
	        secNotificationMessage = in.readUTF();
	        secEnterTimeout = in.readInt();
	        secExitTimeout = in.readInt();
	        secEnterDisplayInterval = in.readInt();
	        secExitDisplayInterval = in.readInt();
			
		} catch (Exception e) {
			Log.d(TAG, "readObject() failed.");
			// The catch names Exception, but the compiler allows rethrowing e because the try can
			// only raise IOException or unchecked exceptions, so the original exception reaches
			// the caller unwrapped, unlike BeaconConfiguration, which wraps it.
			throw e;
		} 
	}
}
