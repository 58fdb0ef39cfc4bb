/*
 * Holds a map viewport read from a key/value map: a centre latitude and longitude, the latitude
 * and longitude spans, and a map view type string. The map constructor pulls each value under its
 * fixed key through SafeCast. serialize and deserialize write and read the same five fields in one
 * fixed order, so an owning object such as MapItem can embed a location in its own stream.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Represents the map part of the content
 * 
 */
public class ContentLocation implements Serializable {

	private double latitude;
	private double longitude;
	private double latitudeDelta;
	private double longitudeDelta;
	private String mapViewType;

	private static final long serialVersionUID = -6197381581685914324L;
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String LATITUDE_DELTA = "LatitudeDelta";
	private static final String LONGITUDE_DELTA = "LongitudeDelta";
	private static final String MAP_VIEW_TYPE = "MapViewType";

	public ContentLocation(){
		
	}
	
	/**
	 * Each field is read under the key constants above, and how an absent or mistyped value is
	 * converted is left to SafeCast.
	 */
	public ContentLocation(Map<String, ?> map) {
		latitude = SafeCast.toDouble(map.get(LATITUDE));
		longitude = SafeCast.toDouble(map.get(LONGITUDE));
		latitudeDelta = SafeCast.toDouble(map.get(LATITUDE_DELTA));
		longitudeDelta = SafeCast.toDouble(map.get(LONGITUDE_DELTA));
		mapViewType = SafeCast.toString(map.get(MAP_VIEW_TYPE));
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitudeDelta() {
		return latitudeDelta;
	}

	public double getLongitudeDelta() {
		return longitudeDelta;
	}

	public String getMapViewType() {
		return mapViewType;
	}
	
	/**
	 * Writes four doubles and then one UTF string. deserialize must read them back in exactly this
	 * order, so adding a field means changing both methods at the same position.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException {		
		oos.writeDouble(latitude);
		oos.writeDouble(longitude);
		oos.writeDouble(latitudeDelta);
		oos.writeDouble(longitudeDelta);
		oos.writeUTF(mapViewType);
	}
	
	/**
	 * Builds the object through the empty constructor and then assigns the private fields
	 * directly, which a static method of the same class may do.
	 */
	public static ContentLocation deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ContentLocation loc = new ContentLocation();
		loc.latitude = ois.readDouble();
		loc.longitude = ois.readDouble();
		loc.latitudeDelta = ois.readDouble();
		loc.longitudeDelta = ois.readDouble();
		loc.mapViewType = ois.readUTF();
		return loc;				
	}

	@Override
	public String toString() {
		return "ContentLocation{" +
				"latitude=" + latitude +
				", longitude=" + longitude +
				", latitudeDelta=" + latitudeDelta +
				", longitudeDelta=" + longitudeDelta +
				", mapViewType='" + mapViewType + '\'' +
				'}';
	}
}
