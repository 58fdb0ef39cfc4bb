package com.talreria.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ContentServer;

/**
 * The start (not a test; surefire's pattern skips it): the stand-in content server, then the app from its launcher
 * to its main screen, printed. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT, ContentServer.DEFAULT_DATA);
		try {
			AppRun run = AppRun.launch().answerLocation(true);
			System.out.println("\n=== " + run.pager.getClass().getName() + " (" + run.pager.getTitle() + ")");
			System.out.println("Sections:   " + String.join(" | ", run.sections()));
			System.out.println("Categories: " + String.join(" | ", run.categories()));
			System.out.println("List:");
			for (String row : run.rows().subList(0, Math.min(12, run.rows().size())))
				System.out.println("  " + row);
			System.out.println();
		} finally {
			server.stop();
		}
	}
}
