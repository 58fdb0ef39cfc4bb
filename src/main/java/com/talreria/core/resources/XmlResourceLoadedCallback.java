package com.talreria.core.resources;

/**
 * Receives a model object built from a server response (null when none could be had).
 */
public interface XmlResourceLoadedCallback<T> {
	void xmlResourceLoaded(T resource);
}
