/*
 * Describes which beacons and geographic regions are tied to a content link. The map constructor
 * builds BeaconConfiguration and GeoFence objects from nested lists of maps, and FACTORY exposes
 * that constructor through TransferrableObjectFactory. Custom writeObject and readObject replace
 * default serialization with a count-prefixed list of beacons, then a count-prefixed list of
 * regions, then the link. The two methods must keep that order.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentSwitchingRules implements Serializable {
	/**
	 * Lets generic code create rules from a parsed HashMap without naming this class.
	 */
	public static final TransferrableObjectFactory<ContentSwitchingRules> FACTORY = new TransferrableObjectFactory<ContentSwitchingRules>() {
		@Override
		public ContentSwitchingRules createObject(HashMap<String, ?> map) {
			return new ContentSwitchingRules(map);
		}
	};

	private ArrayList<BeaconConfiguration> beacons;
	private ArrayList<GeoFence> regions;
	private String contentLink;

	private static final long serialVersionUID = 516875411226367695L;
	private static final String BEACONS = "Beacons";
	private static final String REGIONS = "Regions";
	private static final String CONTENT_LINK = "DfmpLink";

	public ContentSwitchingRules(){

	}

	public ContentSwitchingRules(Map<String, ?> map) {
		contentLink = SafeCast.toString(map.get(CONTENT_LINK));

		List<Map<String, Object>> mBeacons = SafeCast.to(map.get(BEACONS));
		// Both lists are created even when the input has no entry for them, so rules built from a
		// map hand out empty lists rather than null.
		beacons = new ArrayList<BeaconConfiguration>();
		if(mBeacons != null){
			beacons.ensureCapacity(mBeacons.size());
			for(Map<String, Object> b : mBeacons){
				Log.i("TAG", "CONFIGURED Adding Beacons");
				beacons.add(new BeaconConfiguration(b));
			}
		}

		List<Map<String, Object>> mRegions = SafeCast.to(map.get(REGIONS));
		regions = new ArrayList<GeoFence>();
		if(mRegions != null){
			regions.ensureCapacity(mRegions.size());
			for(Map<String, Object> r : mRegions){
				regions.add(new GeoFence(r));
			}
		}
	}

	public ArrayList<BeaconConfiguration> getBeacons() {
		return beacons;
	}

	public ArrayList<GeoFence> getRegions() {
		return regions;
	}

	public String getContentLink() {
		return contentLink;
	}
	
	/**
	 * defaultWriteObject is not called, so the stream holds only what is written here. Each
	 * element goes through writeObject, so a GeoFence is stored in its default serialized form
	 * here, not through its serialize method.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		//beacons
		oos.writeInt(beacons.size());
		for(BeaconConfiguration bc : beacons)
			oos.writeObject(bc);
		
		//regions
		oos.writeInt(regions.size());
		for(GeoFence g : regions)
			oos.writeObject(g);
		
		//content link
		oos.writeUTF(contentLink);
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		//beacons
		int beaconCount = ois.readInt();
		// The count read first sizes the list. For example, a stream written with 3 beacons leads
		// to 3 readObject calls, each cast to BeaconConfiguration.
		beacons = new ArrayList<>(beaconCount);
		for(int i = 0; i < beaconCount; i++){
			beacons.add((BeaconConfiguration)ois.readObject());
		}
		
		//regions
		int regionCount = ois.readInt();
		regions = new ArrayList<>(regionCount);
		for(int i = 0; i < regionCount; i++){
			regions.add((GeoFence)ois.readObject());
		}
		
		//content link
		contentLink = ois.readUTF();
	}
}
