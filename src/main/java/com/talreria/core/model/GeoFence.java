/*
 * A region given by a centre latitude, a centre longitude and a long zoom radius, built from a
 * key/value map or set through setters. serialize and deserialize write and read those three
 * values in one order (double, double, long) for callers that embed a fence in their own stream.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class GeoFence implements Serializable {

	private double latitude;
	private double longitude;
	private long zoomRadius;

	private static final long serialVersionUID = -1233249105243592926L;

	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String ZOOM_RADIUS = "ZoomRadius";

	public GeoFence(){

	}

	public GeoFence(Map<String, ?> map) {
		latitude = SafeCast.toDouble(map.get(LATITUDE));
		longitude = SafeCast.toDouble(map.get(LONGITUDE));
		zoomRadius = SafeCast.toLong(map.get(ZOOM_RADIUS));
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public long getZoomRadius() {
		return zoomRadius;
	}

	public void setZoomRadius(long zoomRadius) {
		this.zoomRadius = zoomRadius;
	}

	/**
	 * Must mirror deserialize field by field. The class's default Java serialization is separate
	 * and does not use this method.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException {
		oos.writeDouble(latitude);
		oos.writeDouble(longitude);
		oos.writeLong(zoomRadius);
	}

	public static GeoFence deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		GeoFence g = new GeoFence();
		g.latitude = ois.readDouble();
		g.longitude = ois.readDouble();
		g.zoomRadius = ois.readLong();
		return g;
	}

}
