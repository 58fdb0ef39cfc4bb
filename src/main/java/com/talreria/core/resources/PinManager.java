package com.talreria.core.resources;

/**
 * The map screen's pin holder; one per process.
 */
public class PinManager {
	private static PinManager INSTANCE;

	public static synchronized PinManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PinManager();
		}
		return INSTANCE;
	}

	private PinManager() {
	}
}
