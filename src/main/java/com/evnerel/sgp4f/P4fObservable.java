package com.evnerel.sgp4f;

import java.util.Observable;

/**
 * The shared P4F event source. setChanged is opened to the package so P4fAndroidHelper can mark
 * each event before notifying.
 */
public class P4fObservable extends Observable {
	@Override
	protected synchronized void setChanged() {
		super.setChanged();
	}
}
