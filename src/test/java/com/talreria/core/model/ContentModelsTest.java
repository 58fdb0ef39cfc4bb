/*
 * Each test runs one fixture through buildAndCache and reads fields only off the deserialized
 * copy. A value that serialization loses therefore fails the same assertion as one the factory
 * never set.
 */
package com.talreria.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talreria.core.resources.XmlDataLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each model is built from its plist by its FACTORY, then read back from the Java-serialized form
 * the cache keeps (the ".parsed" files).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentModelsTest {

	/**
	 * The map is cleared before writing, so the object must hold its own copies; the unchecked
	 * cast is needed because readObject returns a plain Object.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T buildAndCache(String fixture, TransferrableObjectFactory<T> factory) throws Exception {
		HashMap<String, Object> map = new XmlDataLoader().parse(ContentModelsTest.class.getResourceAsStream(fixture));
		T built = factory.createObject(map);
		map.clear();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(built);
		out.close();
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void categoryContentListBuildsFromAContentListPlist() throws Exception {
		CategoryContentList list = buildAndCache("ContentList.plist", CategoryContentList.FACTORY);

		assertEquals("bg.png", list.getBackgroundImageSrc());
		assertEquals(2, list.getCategoryContent().size());
		CategoryContent tonight = list.getCategoryContent().get(0);
		assertEquals("Tonight", tonight.getName());
		assertTrue(tonight.isDisplayHeader());
		assertEquals(2, tonight.getHeaders().size());
		ContentHeader band = tonight.getHeaders().get(0);
		assertEquals("Live Band", band.getTitle());
		assertEquals("c1", band.getCid());
		assertEquals(new Date(1714597200000L), band.getDate());
		// a category whose header list came empty is blanked
		assertEquals("JUNK", list.getCategoryContent().get(1).getType());
	}

	@Test
	public void contentItemBuildsFromAContentPlist() throws Exception {
		ContentItem item = buildAndCache("Content.plist", ContentItem.FACTORY);

		assertEquals("<p>Tonight at nine</p>", item.getContentDetail());
		assertEquals("c1", item.getContentHeader().getCid());
		assertEquals("HTML", item.getContentHeader().getContentDataType());
	}

	@Test
	public void mapItemBuildsFromAMapPlist() throws Exception {
		MapItem item = buildAndCache("Map.plist", MapItem.FACTORY);

		assertEquals("Pool", item.getContentHeader().getTitle());
		// Coordinates come back as doubles and are compared exactly, with a delta of 0.
		assertEquals(33.5, item.getContentLocation().getLatitude(), 0);
		assertEquals(-116.2, item.getContentLocation().getLongitude(), 0);
		assertEquals("Standard", item.getContentLocation().getMapViewType());
	}
}
