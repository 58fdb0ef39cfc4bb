/*
 * A map entry pairing a ContentHeader with a ContentLocation, each built from a nested map under a
 * fixed key. FACTORY wraps the map constructor. Custom writeObject and readObject store the item
 * as the header's serialize output followed by the location's, and read them back in that same
 * order.
 */
package com.talreria.core.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MapItem implements Serializable {
	public static final TransferrableObjectFactory<MapItem> FACTORY = new TransferrableObjectFactory<MapItem> () {

		@Override
		public MapItem createObject(HashMap<String, ?> keyValueMap) {
			return new MapItem(keyValueMap);
		}
	};

	private ContentHeader header;
	private ContentLocation contentLocation;
	
	private static final String CONTENT_HEADER = "ContentHeader";
	private static final String CONTENT_LOCATION = "ContentLocation";
	private static final long serialVersionUID = -4579824062374209880L;

	public MapItem(Map<String, ?> map) {
		// Each nested value is cast to Map, so a value of another non-null type fails here with
		// ClassCastException.
		header = new ContentHeader( (Map<String, ?>) map.get(CONTENT_HEADER));
		contentLocation = new ContentLocation(
				(Map<String, ?>) map.get(CONTENT_LOCATION));
	}

	
	public ContentHeader getContentHeader() {
		return header;
	}

	public ContentLocation getContentLocation() {
		return contentLocation;
	}
	
	/**
	 * The header must come before the location because readObject reads them in that sequence.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		//header
		header.serialize(oos);		
		
		//location
		contentLocation.serialize(oos);
	}
	
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		header = ContentHeader.deserialize(ois);
		contentLocation = ContentLocation.deserialize(ois);
	}
}
