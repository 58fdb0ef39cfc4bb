/*
 * Holds a passkey string and a meta tags string, filled from a map under the keys Passkey and
 * MetaTags or through setters. serialize and deserialize write and read both as UTF strings,
 * passkey first, for callers that embed the pair in their own stream.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class PasskeyMetaTags implements Serializable {
	public static final String PASSKEY = "Passkey";
	public static final String META_TAGS = "MetaTags";

	private String passkey;
	private String metaTags;

	private static final long serialVersionUID = -2458126814977113363L;

	public PasskeyMetaTags(){

	}

	public PasskeyMetaTags(Map<String, Object> map) {
		passkey = SafeCast.toString(map.get(PASSKEY));
		metaTags = SafeCast.toString(map.get(META_TAGS));
	}
	
	public String getPasskey() {
		return passkey;
	}

	public void setPasskey(String passkey) {
		this.passkey = passkey;
	}

	public String getMetaTags() {
		return metaTags;
	}
	
	public void setMetaTags(String metaTags) {
		this.metaTags = metaTags;
	}
	
	/**
	 * writeUTF prefixes each string with a two-byte length, so the two readUTF calls in
	 * deserialize can recover the strings without any separator.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException {
		oos.writeUTF(passkey);
		oos.writeUTF(metaTags);
	}
	
	public static PasskeyMetaTags deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		PasskeyMetaTags p = new PasskeyMetaTags();
		p.passkey = ois.readUTF();
		p.metaTags = ois.readUTF();
		
		return p;
	}
}
