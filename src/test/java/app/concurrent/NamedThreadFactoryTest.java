/*
 * Checks that NamedThreadFactory names its threads with the prefix and a count that starts at 1
 * and rises with each thread. It also checks that each thread gets the handler set beforehand, and
 * that newThread throws IllegalStateException when no handler was set.
 */
package app.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NamedThreadFactoryTest {
	@Test
	public void namesThreadsInOrderAndSetsTheHandler() {
		// A do-nothing handler, compared only by identity with assertSame.
		Thread.UncaughtExceptionHandler handler = (t, e) -> { };
		NamedThreadFactory factory = new NamedThreadFactory("worker");
		factory.setExceptionHandler(handler);
		Thread first = factory.newThread(() -> { });
		assertEquals("worker #1", first.getName());
		assertSame(handler, first.getUncaughtExceptionHandler());
		assertEquals("worker #2", factory.newThread(() -> { }).getName());
	}

	@Test
	public void refusesToMakeAThreadWithoutAHandler() {
		try {
			new NamedThreadFactory().newThread(() -> { });
			fail();
		} catch (IllegalStateException e) {
			assertEquals("No UncaughtExceptionHandler. You must call setExceptionHandler before creating a new thread", e.getMessage());
		}
	}
}
