/*
 * Holds one beacon's setup as read from a string-keyed map: a UUID, major and minor; a position
 * both as latitude and longitude strings and as integer map coordinates; a radius; a notification
 * link and message; and a secondary identity with its own notification and timing values. The map
 * constructor reads each field through SafeCast under a fixed key, while the no-argument
 * constructor leaves everything at defaults for the setters to fill. Java serialization goes
 * through the private writeObject and readObject, which write and read a fixed sequence of UTF
 * strings and ints; the view pin, the contents list and the displayed flag are not part of that
 * stream.
 */
package com.talreria.core.model;

import android.util.Log;
import android.widget.ImageView;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class BeaconConfiguration implements Serializable{

	/**
	 * Java serialization compares this with the value stored in the stream and rejects a mismatch,
	 * so change it only together with a break in the writeObject layout.
	 */
	private static final long serialVersionUID = -2660764111624351693L;
	
	/**
	 * Log tag used by the two serialization error paths.
	 */
	private static final String TAG = BeaconConfiguration.class.getSimpleName();
	
	private String uuid;
	private int major;
	private int minor;
	/**
	 * Latitude and longitude are kept as the text SafeCast gives, with no parsing to numbers here;
	 * mapCoordinateX and mapCoordinateY below are a separate integer position.
	 */
	private String lattitude;
	private String longitude;
	private String beaconType;
	private String name;
	private String description;
	private String cid;
	/**
	 * The explicit 0 matches the int default; the map constructor overwrites both with whatever
	 * SafeCast.toInt gives for their keys.
	 */
	private int mapCoordinateX = 0;
	private int mapCoordinateY = 0;
	private int radius;
	private String extendedAttributes;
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
	
	
	private ArrayList<BeaconContents> beaconContents;
	
	/**
	 * Set only through setPin; writeObject does not write it, so after deserialization it is null.
	 */
	private ImageView pin;
	
	/**
	 * Package-visible, so code in this package can read it directly besides the accessor; it is
	 * not serialized, so a deserialized object reads false.
	 */
	boolean isNotificationDisplayed = false;
	
	/**
	 * Map keys read by the constructor: UUID, MAJOR, MINOR, the location, name, description, type
	 * and secondary identity keys are public so other code can build or read the same map, and the
	 * rest are private.
	 */
	public static final String UUID = "UUID";
	public static final String MAJOR = "Major";
	public static final String MINOR = "Minor";
	
	public static final String LATITUDE = "Latitude";
	public static final String LONGITUDE = "Longitude";
	
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	public static final String BEACON_TYPE = "Type";
	
	private static final String MAP_COORDINATE_X = "CoordinateX";
	private static final String MAP_COORDINATE_Y = "CoordinateY";
	
	private static final String BEACON_CONTENTS = "Contents";
	private static final String CID = "ContentEntryCID";
	
	private static final String RADIUS = "Radius";
	private static final String EXTENDED_ATTRS = "ExtendedAttributes";
	
	/**
	 * The primary notification keys are the bare names Link and Message, the same two keys
	 * BeaconContents reads its link and message from.
	 */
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
	
	
    
	/**
	 * Copies each field out of data by its key constant, one SafeCast call per field, so a missing
	 * key or a value of the wrong type yields whatever SafeCast returns for it. data must not be
	 * null, since get is called on it at once. The contents list and the pin are not touched here.
	 */
	public BeaconConfiguration(Map<String, ?> data)
    {
    	uuid = SafeCast.toString(data.get(UUID));
    	
    	major = SafeCast.toInt(data.get(MAJOR));
    	minor = SafeCast.toInt(data.get(MINOR));

    	lattitude = SafeCast.toString(data.get(LATITUDE));
    	longitude = SafeCast.toString(data.get(LONGITUDE));
    	
    	beaconType = SafeCast.toString(data.get(BEACON_TYPE));
    	
    	name = SafeCast.toString(data.get(NAME));
    	description = SafeCast.toString(data.get(DESCRIPTION));
    	
    	
    	mapCoordinateX = SafeCast.toInt(data.get(MAP_COORDINATE_X));
    	mapCoordinateY = SafeCast.toInt(data.get(MAP_COORDINATE_Y));
    	
    	cid = SafeCast.toString(data.get(CID));
    	
    	radius = SafeCast.toInt(data.get(RADIUS));
        
        extendedAttributes = SafeCast.toString(data.get(EXTENDED_ATTRS));
        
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

	public String getLattitude() {
		return lattitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getBeaconType() {
		return beaconType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getMapCoordinateX() {
		return mapCoordinateX;
	}

	public int getMapCoordinateY() {
		return mapCoordinateY;
	}


	public String getCid() {
		return cid;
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

	
	/**
	 * Neither constructor nor readObject fills this; only setPin does.
	 */
	public ImageView getPin() {
		return pin;
	}

	public void setPin(ImageView pin) {
		this.pin = pin;
	}

	public void setMapCoordinateX(int mapCoordinateX) {
		this.mapCoordinateX = mapCoordinateX;
	}

	public void setMapCoordinateY(int mapCoordinateY) {
		this.mapCoordinateY = mapCoordinateY;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void setLattitude(String lattitude) {
		this.lattitude = lattitude;
	}


	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}


	public void setBeaconType(String beaconType) {
		this.beaconType = beaconType;
	}


	public void setName(String name) {
		this.name = name;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public void setCid(String cid) {
		this.cid = cid;
	}


	public String getExtendedAttributes() {
		return extendedAttributes;
	}


	public void setExtendedAttributes(String extendedAttributes) {
		this.extendedAttributes = extendedAttributes;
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
	
	/**
	 * Leaves every field at its Java default (null strings, 0 ints, false flag) for the setters to
	 * fill; every string must be set to non-null before writeObject, which cannot write null.
	 */
	public BeaconConfiguration() {

	}

	/**
	 * Writes the fields in a fixed order that is the whole stream format: uuid, major, minor,
	 * radius, the two location strings, type, name, description, the two map coordinates, cid,
	 * extended attributes, the primary link and message, then the secondary block.
	 * defaultWriteObject is not called, so pin, beaconContents and the displayed flag never reach
	 * the stream.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			// writeUTF throws on a null string or on one longer than 65535 encoded bytes. The
			// catch below logs that at debug level and rethrows it as an IOException, so
			// serialization fails.
			out.writeUTF(uuid);
			out.writeInt(major);
			out.writeInt(minor);
			// radius goes fourth, ahead of the location strings and unlike the field declaration
			// order; readObject reads it at the same position.
			out.writeInt(radius);
			out.writeUTF(lattitude);
			out.writeUTF(longitude);
			out.writeUTF(beaconType);
			out.writeUTF(name);
			out.writeUTF(description);
	    	out.writeInt(mapCoordinateX);
	        out.writeInt(mapCoordinateY);
	        out.writeUTF(cid);
	        out.writeUTF(extendedAttributes);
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
			throw new IOException(e);
		}
	}

	/**
	 * This must mirror writeObject field for field. If the stream ends early or has another
	 * layout, the exception is logged and rethrown as an IOException, so the caller gets an error rather than a
	 * partly filled object.
	 */
	private void readObject(ObjectInputStream in) throws IOException {
		try {
			uuid = in.readUTF();
			major = in.readInt();
			minor = in.readInt();
			// Swapping two reads of the same type would load values into the wrong fields without
			// any error, and swapping an int with a string misreads the bytes.
			radius = in.readInt();
			lattitude = in.readUTF();
			longitude = in.readUTF();
			beaconType = in.readUTF();
			name = in.readUTF();
			description = in.readUTF();
			mapCoordinateX = in.readInt();
	        mapCoordinateY = in.readInt();
	    	cid = in.readUTF();
	    	extendedAttributes = in.readUTF();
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
			Log.d(TAG, "readObject failed.");
			throw new IOException(e);
		} 
	}
}
