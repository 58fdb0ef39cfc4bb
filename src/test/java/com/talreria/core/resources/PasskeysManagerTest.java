/*
 * Checks PasskeysManager's list rules through its singleton: a key saved twice is kept once, a key
 * whose group before "||" (also written "%7C%7C", in any case) matches an earlier key replaces it,
 * keys starting "hidden-center" appear in the full list but not the visible one, and removal goes
 * by key.
 */
package com.talreria.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talreria.core.model.Passkey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasskeysManagerTest {

	@Before
	public void freshSingletonForThisTestsApp() throws Exception {
		// Clearing the static INSTANCE field makes getInstance build a new manager, so keys saved
		// by an earlier test do not carry over into this one.
		Field instance = PasskeysManager.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static List<String> keys(List<Passkey> passkeys) {
		List<String> keys = new ArrayList<String>();
		for (Passkey passkey : passkeys) {
			keys.add(passkey.getKey());
		}
		return keys;
	}

	private static void save(String key) {
		Passkey passkey = new Passkey();
		passkey.setKey(key);
		PasskeysManager.getInstance().savePasskey(passkey);
	}

	@Test
	public void aGroupKeyReplacesItsGroupAndHiddenKeysStayOutOfTheList() {
		PasskeysManager manager = PasskeysManager.getInstance();
		save("vip");
		save("vip");
		save("tier||gold");
		save("hidden-center%7C%7CMain");
		// Expected to replace "tier||gold", since the group match ignores case and the encoded
		// separator.
		save("TIER%7c%7csilver");
		save("hidden-center||Pool");

		assertEquals(Arrays.asList("vip", "TIER%7c%7csilver", "hidden-center||Pool"), keys(manager.getAllPasskeys()));
		assertEquals(Arrays.asList("vip", "TIER%7c%7csilver"), keys(manager.getVisiblePasskeys()));
		assertTrue(manager.havePasskey("vip"));
		// The replaced key no longer counts as held.
		assertFalse(manager.havePasskey("tier||gold"));

		Passkey vip = new Passkey();
		vip.setKey("vip");
		manager.removePasskey(vip);
		// A passkey with no key set is expected to remove nothing and not throw.
		manager.removePasskey(new Passkey());
		assertEquals(Arrays.asList("TIER%7c%7csilver", "hidden-center||Pool"), keys(manager.getAllPasskeys()));
	}
}
