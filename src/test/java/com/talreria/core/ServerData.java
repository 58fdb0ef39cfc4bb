package com.talreria.core;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import stubs.server.ContentServer;

/**
 * A copy of the stand-in server's data in a test's own folder, with the test venue's Community section added (an
 * HTML page category, a tweet feed and postcards, from src/test/resources/server-extra), for a test to edit.
 */
final class ServerData {
	private static final Path EXTRA = Paths.get("src/test/resources/server-extra");

	static File copy(File to) throws IOException {
		for (Path from : new Path[] { ContentServer.DEFAULT_DATA.toPath(), EXTRA })
			try (Stream<Path> files = Files.walk(from)) {
				for (Path f : (Iterable<Path>) files::iterator) {
					Path target = to.toPath().resolve(from.relativize(f).toString());
					if (Files.isDirectory(f))
						Files.createDirectories(target);
					else
						Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		String marker = "\t</array>\n\t<key>AppStartPopups</key>";
		edit(to, "App/Config.plist", marker, read(to, "App/community-tab.part") + marker);
		return to;
	}

	/** Replaces text in one of the copy's files; the text must be there. Returns the copy. */
	static File edit(File data, String file, String from, String to) throws IOException {
		String text = read(data, file);
		assertTrue(file + " holds " + from, text.contains(from));
		Files.write(new File(data, file).toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return data;
	}

	private static String read(File data, String file) throws IOException {
		return new String(Files.readAllBytes(new File(data, file).toPath()), StandardCharsets.UTF_8);
	}
}
