/*
 * Checks ApplicationConfiguration as FACTORY builds it from a parsed AppConfig plist, from an
 * empty map, and after a round trip through Java serialization. Building also sets static fields,
 * sectionTabs, isTrackUserLocation and isForceCacheOnlyMode, so the tests assert those as well as
 * the instance getters. The serialization test shows that reading a cached object writes its
 * values back into the statics.
 */
package com.talreria.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

@RunWith(RobolectricTestRunner.class)
public class ApplicationConfigurationTest {

	/**
	 * Parses a fixture next to this class with XmlDataLoader and builds through FACTORY; the map
	 * is then cleared, so every later assertion proves the configuration kept its own values.
	 */
	private static ApplicationConfiguration build(String fixture) {
		HashMap<String, Object> map = new XmlDataLoader().parse(ApplicationConfigurationTest.class.getResourceAsStream(fixture));
		ApplicationConfiguration ac = ApplicationConfiguration.FACTORY.createObject(map);
		// as CachingResourceManager.parseDocument does right after building
		map.clear();
		return ac;
	}

	@Test
	public void factoryBuildsTheConfigurationFromAnAppConfigPlist() {
		ApplicationConfiguration ac = build("AppConfig.plist");

		assertEquals(2, ac.getTabs().size());
		assertEquals("Home", ac.getTabs().get(0).getTitle());
		assertEquals("map", ac.getTabs().get(0).getCategories().get(1).getKey());
		assertEquals("Restaurants", ac.getTabs().get(1).getCategories().get(0).getTitle());
		// The static sectionTabs is the very list the instance returns, not an equal copy.
		assertSame(ac.getTabs(), ApplicationConfiguration.sectionTabs);
		assertTrue(ApplicationConfiguration.isTrackUserLocation);
		assertFalse(ApplicationConfiguration.isForceCacheOnlyMode);

		assertEquals("welcome", ac.getAppStartPopups().get(0).getCid());
		assertEquals(5, ac.getAppStartPopups().get(0).getTimeBeforeDisplay());
		assertEquals(1440, ac.getScheduledPopups().get(0).getTimeInterval());
		assertEquals("My Notes", ac.getBriefcaseItems().get("Notes").getTitle());
		assertEquals("Offer Codes", ac.getBriefcaseItems().get("Passkeys").getTitle());

		assertEquals("Test Casino", ac.getClientName());
		assertEquals("DFM-Drawer-A", ac.getSectionTabBarStyle());
		assertEquals(new Date(1714557600000L), ac.getLastModifiedDate());
		// as ListViewActivity turns it into milliseconds
		assertEquals(2592000000L, ac.getAppStoreRatingPromptDaysCountTrigger() * 24 * 60 * 60 * 1000);
		assertEquals(10.5, ac.getTableCellPrimaryFontPoints(), 0);
		assertEquals(0.8, ac.getBackgroundOpacity(), 0);

		ContentToolBar toolBar = ac.getContentToolBar();
		// Toolbar opacity is a whole number, 80 here, while the background opacity above is a
		// fraction, 0.8.
		assertEquals(80, toolBar.getOpacity());
		assertTrue(toolBar.isRateControl());
		assertEquals(ContentToolBar.RATECONTROL_TYPE_POPUP, toolBar.getRateControlType());
		assertEquals(ContentToolBar.BUTTON_TYPE_EMAIL, toolBar.getButtonList().get(0).getType());
		assertEquals("Mail", toolBar.getButtonList().get(0).getAlt());
		assertEquals("More", toolBar.getMenuList().get(0).getAlt());
		assertEquals(ContentToolBar.BUTTON_TYPE_TWITTER, toolBar.getMenuList().get(0).getButtonList().get(0).getType());
	}

	@Test
	public void aMissingValueReadsAsItsDefault() {
		// With nothing to read, the strings come back empty rather than null and the toolbar comes
		// back null; the next test uses this same build to reset the statics.
		ApplicationConfiguration ac = ApplicationConfiguration.FACTORY.createObject(new HashMap<String, Object>());

		assertEquals("", ac.getSectionTabBarStyle());
		assertEquals("", ac.getLocalNotificationsCID());
		assertNotNull(ac.getLastModifiedDate());
		assertEquals(1.0, ac.getBackgroundOpacity(), 0);
		assertEquals(0, ac.getTableHeaderFontPoints(), 0);
		assertTrue(ac.getTabs().isEmpty());
		assertTrue(ac.getBriefcaseItems().isEmpty());
		assertNull(ac.getContentToolBar());
	}

	@Test
	public void aCachedConfigurationComesBackWithItsStaticsAndToolbar() throws Exception {
		ApplicationConfiguration ac = build("AppConfig.plist");
		// Set before writing, so the serialized form carries true for the cache-only flag.
		ac.setForceCacheOnlyMode(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(ac);
		out.close();
		// Building from an empty map sets isTrackUserLocation to false, so anything true after
		// reading comes from the cached object alone.
		ApplicationConfiguration.FACTORY.createObject(new HashMap<String, Object>());
		assertFalse(ApplicationConfiguration.isTrackUserLocation);

		ApplicationConfiguration cached = (ApplicationConfiguration) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		// Deserializing restores sectionTabs to the cached object's own tab list, including the
		// second tab's title.
		assertSame(cached.getTabs(), ApplicationConfiguration.sectionTabs);
		assertEquals("Dining", ApplicationConfiguration.sectionTabs.get(1).getTitle());
		assertTrue(ApplicationConfiguration.isTrackUserLocation);
		assertTrue(ApplicationConfiguration.isForceCacheOnlyMode);
		assertEquals("Offer Codes", cached.getBriefcaseItems().get("Passkeys").getTitle());
		assertEquals(80, cached.getContentToolBar().getOpacity());
		assertEquals("a day, in minutes", 1440, cached.getScheduledPopups().get(0).getTimeInterval());
	}
}
