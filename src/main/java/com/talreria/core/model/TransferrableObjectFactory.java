package com.talreria.core.model;

import java.util.HashMap;

/**
 * Builds a model object from a parsed plist dictionary. The caller may clear the map afterwards,
 * so an implementation must copy what it keeps.
 */
public interface TransferrableObjectFactory<T> {
	T createObject(HashMap<String, ?> data);
}
