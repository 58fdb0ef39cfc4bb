/*
 * Parses one plist document through XmlDataLoader.parse and checks the Java type each value
 * becomes: strings, ints or longs by size, doubles, Booleans, Dates, ArrayLists and nested
 * HashMaps.
 */
package com.talreria.core.resources;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

public class XmlDataLoaderTest {

	@Test
	public void readsEveryPlistValueType() {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><dict>\n"
				+ " <key>text</key><string>a &amp; b</string>\n"
				+ " <key>empty</key><string/>\n"
				+ " <key>small</key><integer>42</integer>\n"
				+ " <key>big</key><integer>4294967297</integer>\n"
				+ " <key>real</key><real>0.25</real>\n"
				+ " <key>yes</key><true/>\n"
				+ " <key>no</key><false/>\n"
				+ " <key>when</key><date>1970-01-02T00:00:01Z</date>\n"
				+ " <key>list</key><array><string>x</string><integer>1</integer></array>\n"
				+ " <key>inner</key><dict><key>k</key><string>v</string></dict>\n"
				+ "</dict></plist>";

		HashMap<String, Object> map = new XmlDataLoader().parse(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)));

		assertEquals("a & b", map.get("text"));
		// An empty string element is expected as "", not null.
		assertEquals("", map.get("empty"));
		assertEquals(42, map.get("small"));
		// 4294967297 is 2^32 + 1, beyond int range, so it is expected as a Long while 42 stays an
		// Integer.
		assertEquals(4294967297L, map.get("big"));
		assertEquals(0.25, map.get("real"));
		assertEquals(Boolean.TRUE, map.get("yes"));
		assertEquals(Boolean.FALSE, map.get("no"));
		// One day (86400 s) plus one second after the epoch is 86401000 ms.
		assertEquals(new Date(86401000L), map.get("when"));
		assertEquals(Arrays.<Object>asList("x", 1), map.get("list"));
		// The exact collection classes are checked, not just equal contents.
		assertEquals(ArrayList.class, map.get("list").getClass());
		assertEquals(HashMap.class, map.get("inner").getClass());
		assertEquals("v", ((HashMap<?, ?>) map.get("inner")).get("k"));
		// Ten keys in the dict, so no entry is dropped or added.
		assertEquals(10, map.size());
	}
}
