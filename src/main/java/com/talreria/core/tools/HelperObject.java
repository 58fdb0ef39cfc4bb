package com.talreria.core.tools;

/**
 * A key and the object stored under it by ObjectsDataSource.
 */
public class HelperObject {
	private String key;
	private Object object;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
