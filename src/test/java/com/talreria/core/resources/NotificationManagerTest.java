/*
 * Checks that NotificationManager's unread count follows saves, reads and removals. Its private
 * static INSTANCE is set to null by reflection before each test, so getInstance does not return a
 * manager from an earlier test.
 */
package com.talreria.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talreria.core.model.Notification;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

	@Before
	public void freshSingletonForThisTestsApp() throws Exception {
		Field instance = NotificationManager.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Every saved notification starts unread; only the id and summary differ between calls.
	 */
	private static void receive(String id, String summary) {
		Notification notification = new Notification();
		notification.setId(id);
		notification.setTitle("Wed May 01 10:00:00 GMT 2024");
		notification.setSummary(summary);
		notification.setRead(false);
		NotificationManager.getInstance().saveNotification(notification);
	}

	@Test
	public void readingAndRemovingUpdateTheUnreadCount() {
		NotificationManager manager = NotificationManager.getInstance();
		receive("c1", "first");
		receive("c2", "second");
		receive("c3", "third");
		assertEquals(3, manager.getUnreadCount());

		manager.updateReadMessage("c2");
		manager.removeNotification("c3");

		// Three unread, one marked read and one removed gives 3 - 1 - 1 = 1 unread, with 2 left in
		// the list.
		assertEquals(1, manager.getUnreadCount());
		List<Notification> all = manager.getAllNotifications();
		assertEquals(2, all.size());
		// The list comes back newest first: c2, now read, before c1, still unread.
		assertEquals("second", all.get(0).getSummary());
		assertTrue(all.get(0).isRead());
		assertFalse(all.get(1).isRead());
	}
}
