/*
 * Holds a notification name plus either an int or a string value; the field left unset keeps its
 * default of 0 or null.
 */
package com.evnerel.sgp4f;

public class P4fObservableInfo {
	public String observableName;
	public int observableInt; 
	public String observableString;

	public P4fObservableInfo(String name, int obj) {
		observableName = name;
		observableInt = obj;
	}

	public P4fObservableInfo(String name, String obj) {
		observableName = name;
		observableString = obj;
	}
}
