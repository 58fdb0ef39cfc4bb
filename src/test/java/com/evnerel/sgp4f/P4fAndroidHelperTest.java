/*
 * Registers a java.util.Observer on the shared observable from
 * P4fAndroidHelper.GetObservableObject and sends one int event and one string event. It checks
 * that each arrives in order as a P4fObservableInfo carrying its name and the matching value, with
 * the string left null for the int event.
 */
package com.evnerel.sgp4f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P4fAndroidHelperTest {
	@Test
	public void deliversIntAndStringEventsToARegisteredObserver() {
		final List<P4fObservableInfo> got = new ArrayList<>();
		Observer observer = (o, arg) -> got.add((P4fObservableInfo) arg);
		P4fAndroidHelper.GetObservableObject().addObserver(observer);
		try {
			P4fAndroidHelper.sendAndroidObservable("score", 42);
			P4fAndroidHelper.sendAndroidObservable("level", "gold");
		} finally {
			// The observable is shared across tests, so the observer is removed in finally, even
			// when a send throws.
			P4fAndroidHelper.GetObservableObject().deleteObserver(observer);
		}
		assertEquals(2, got.size());
		assertEquals("score", got.get(0).observableName);
		assertEquals(42, got.get(0).observableInt);
		assertNull(got.get(0).observableString);
		assertEquals("level", got.get(1).observableName);
		assertEquals("gold", got.get(1).observableString);
	}
}
