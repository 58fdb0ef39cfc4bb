/*
 * Holds a beacon setup read from a key-value map: a map file URL, a list of BeaconConfiguration
 * entries and a list of BeaconMonitoringConfiguration entries. FACTORY and the map constructor
 * turn each nested map into its configuration object. The getters return the stored lists
 * themselves. The custom writeObject and readObject replace default serialization and must keep
 * the same field order.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Beacons implements Serializable {
	/**
	 * Lets generic loading code build a Beacons from a parsed map without naming the class; it
	 * just delegates to the map constructor.
	 */
	public static final TransferrableObjectFactory<Beacons> FACTORY = new TransferrableObjectFactory<Beacons>() {
		@Override
		public Beacons createObject(HashMap<String, ?> data) {
			return new Beacons(data);
		}
	};
	private static final long serialVersionUID = 516875411226367695L;

	private static final String MAP_FILE_URL = "MVMapFileUrl";
	private static final String BEACONS = "MVBeacons";
	private static final String BEACON_NOTIFICATIONS = "MVBeaconRegionMonitoringItems";
	
	private String mapFileUrl;
	private ArrayList<BeaconConfiguration> beacons;
	private ArrayList<BeaconMonitoringConfiguration> beaconNotifications;
	
	public Beacons() {
		
	}
	
	@SuppressWarnings("unchecked")
	public Beacons(Map<String, ?> data) {	
		mapFileUrl = SafeCast.toString(data.get(MAP_FILE_URL));	
		
		// When SafeCast.to gives null for this key, beacons stays null rather than empty, so
		// getBeacons can return null for an object built here. Each element map is passed as it is
		// to the BeaconConfiguration constructor.
		List<Map<String, ?>> beaconList = SafeCast.to(data.get(BEACONS));
		if (beaconList != null) {
			beacons = new ArrayList<BeaconConfiguration>(beaconList.size());
			for (Map<String, ?> bi : beaconList) {
				beacons.add(new BeaconConfiguration(bi));		
			}
		}
		
		// Same rule as the beacon list: a null result leaves beaconNotifications null.
		List<Map<String, ?>> beaconNotificationsList = SafeCast.to(data.get(BEACON_NOTIFICATIONS));
		if (beaconNotificationsList != null) {
			beaconNotifications = new ArrayList<BeaconMonitoringConfiguration>(beaconNotificationsList.size());
			for (Map<String, ?> bi : beaconNotificationsList) {
				beaconNotifications.add(new BeaconMonitoringConfiguration(bi));						
			}
		}		
	
	}

	public ArrayList<BeaconConfiguration> getBeacons() {
		return beacons;
	}
	
	public String getMapFileUrl() {
		return mapFileUrl;
	}

	public ArrayList<BeaconMonitoringConfiguration> getBeaconNotifications() {
		return beaconNotifications;
	}	
	
	/**
	 * Each list is written as a count followed by its elements, and the URL comes last. readObject
	 * reads in exactly this order. A null list is written as an empty one, and a null mapFileUrl
	 * as an empty string.
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		List<BeaconConfiguration> beaconsOut = beacons != null ? beacons : new ArrayList<BeaconConfiguration>();
		List<BeaconMonitoringConfiguration> notificationsOut = beaconNotifications != null ? beaconNotifications : new ArrayList<BeaconMonitoringConfiguration>();
		os.writeInt(beaconsOut.size());
		for (BeaconConfiguration ci : beaconsOut) {
			os.writeObject(ci);
		}
		
		os.writeInt(notificationsOut.size());
		for (BeaconMonitoringConfiguration ci : notificationsOut) {
			os.writeObject(ci);
		}
		os.writeUTF(mapFileUrl != null ? mapFileUrl : "");
		

	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		
		// After a round trip neither list is null, even if it was before. Where getMapFileUrl had
		// returned null it now returns "". For example, an object built from a map without
		// MVBeacons reads back with an empty beacon list of size 0.
		int len = is.readInt();
		beacons = new ArrayList<BeaconConfiguration>(len);
		for(int i = 0; i < len; i++) {
			beacons.add((BeaconConfiguration) is.readObject());
		}
		
		len = is.readInt();
		beaconNotifications = new ArrayList<BeaconMonitoringConfiguration>(len);
		for(int i = 0; i < len; i++) {
			beaconNotifications.add((BeaconMonitoringConfiguration) is.readObject());
		}
		mapFileUrl = is.readUTF();
		
	}
}
