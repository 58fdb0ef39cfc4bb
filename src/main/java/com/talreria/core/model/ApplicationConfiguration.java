/*
 * Turns one parsed App/Config plist dictionary into a configuration object, reachable only through
 * FACTORY because the constructor is private. The constructor first fills the typed lists and the
 * briefcase map from arrays of dicts. It then reads every scalar key through SafeCast, and it ends
 * by copying three values into public statics. Java deserialization restores the fields and then
 * calls readObject, which sets those statics again. The toolbar is kept as raw XML text and parsed
 * lazily into a transient object on the first getContentToolBar call.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.Utils;
import com.talreria.core.resources.XmlDataLoader;
import com.talreria.core.tools.SafeCast;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's configuration from App/Config. Each getter getXxx/isXxx reads the plist key "Xxx".
 * Tabs, AppStartPopups, ScheduledPopups, BriefcaseItems and PasskeyMetaTags are arrays of dicts;
 * ContentToolBar is a string of toolbar XML. Strings are never null ("" when absent). The static
 * fields mirror the last configuration built or read back.
 */
public class ApplicationConfiguration implements Serializable {
	/**
	 * Fixed so copies written by earlier builds still read back; changing it makes those stored
	 * copies fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 3271058315646052730L;
	private static final String TAG = ApplicationConfiguration.class.getSimpleName();

	/**
	 * The only way to build an instance from outside. The constructor keeps no reference to the
	 * passed map, so a caller clearing it afterwards does not empty this object.
	 */
	public static final TransferrableObjectFactory<ApplicationConfiguration> FACTORY = new TransferrableObjectFactory<ApplicationConfiguration>() {
		@Override
		public ApplicationConfiguration createObject(HashMap<String, ?> data) {
			return new ApplicationConfiguration(data);
		}
	};

	/**
	 * Public mirrors that are overwritten each time an instance is constructed or read back, so
	 * the most recent one wins. sectionTabs is the same list object as that instance's tabs, not a
	 * copy.
	 */
	public static ArrayList<TabConfiguration> sectionTabs;
	public static boolean isForceCacheOnlyMode;
	public static boolean isTrackUserLocation;

	/**
	 * Initialised here so that an absent or null list key leaves an empty collection rather than
	 * null. On read-back, defaultReadObject replaces these with the serialized contents.
	 */
	private ArrayList<TabConfiguration> tabs = new ArrayList<TabConfiguration>();
	private ArrayList<PopupConfiguration> appStartPopups = new ArrayList<PopupConfiguration>();
	private ArrayList<PopupConfiguration> scheduledPopups = new ArrayList<PopupConfiguration>();
	/**
	 * Keyed by BriefcaseItem.getGroup(); two items with the same group leave only the later one,
	 * since put replaces.
	 */
	private HashMap<String, BriefcaseItem> briefcaseItems = new HashMap<String, BriefcaseItem>();
	private ArrayList<PasskeyMetaTags> passkeyMetaTags = new ArrayList<PasskeyMetaTags>();
	/**
	 * Serialized as text, so a read-back object can rebuild contentToolBar.
	 */
	private String contentToolBarXml;
	/**
	 * Transient, so it is null after deserialization until getContentToolBar parses
	 * contentToolBarXml again.
	 */
	private transient ContentToolBar contentToolBar;
	private Date lastModifiedDate;
	private boolean forceCacheOnlyMode;
	private boolean trackUserLocation;
	private boolean pushEnabled;
	private boolean geoFencingSupported;
	private boolean appStoreRatingPrompt;
	private boolean displayCellSeparator;
	private int latestAppVersion;
	private int appStoreRatingPromptSessionCountTrigger;
	private int appStoreRatingPromptContentCountTrigger;
	private long appStoreRatingPromptDaysCountTrigger;
	/**
	 * Boxed, filled with the default 1 when the key is absent.
	 */
	private Double backgroundOpacity;
	private double sectionTabBarFontPoints;
	private double tableCellPrimaryFontPoints;
	private double tableCellSecondaryFontPoints;
	private double tableHeaderFontPoints;
	private String adjustAppToken;
	private String appDownloadURL;
	private String appStoreRatingPromptMessage;
	private String auxText1Color;
	private String auxText2Color;
	private String backgroundColor;
	private String carouselSectionTabBarImageLeft;
	private String carouselSectionTabBarImageRight;
	private String categoryButtonColor;
	private String clientName;
	private String contentFwdPreamble;
	private String contentToolbarTintColor;
	private String defaultMapButtonText;
	private String headerImage;
	private String localNotificationsCID;
	private String logoImage;
	private String navBarTint;
	private String passkeyLabelText;
	private String photoOverlay;
	private String photoSharingPreamble;
	private String primaryFunctionImageSrc;
	private String primaryFunctionLabel;
	private String primaryFunctionUrl;
	private String secondaryFunctionImageSrc;
	private String secondaryFunctionLabel;
	private String secondaryFunctionUrl;
	private String sectionTabBarColor;
	private String sectionTabBarFontName;
	private String sectionTabBarImageSrc;
	private String sectionTabBarOpenImageSrc;
	private String sectionTabBarStyle;
	private String tableCellColor;
	private String tableCellPrimaryFontName;
	private String tableCellSecondaryFontName;
	private String tableCellSeparatorColor;
	private String tableHeaderColor;
	private String tableHeaderFontName;
	private String tableHeaderTextColor;
	private String tableTextPrimaryColor;
	private String tableTextSecondaryColor;

	/**
	 * The lists are filled first and the scalars next, and setStatics runs last. That way the
	 * static mirrors only ever point at a fully built instance.
	 */
	private ApplicationConfiguration(Map<String, ?> data) {
		// Each array is cast unchecked; a key whose value SafeCast yields as null is simply
		// skipped.
		List<Map<String, Object>> list = SafeCast.to(data.get("Tabs"));
		if (list != null) {
			for (Map<String, Object> item : list) {
				tabs.add(new TabConfiguration(item));
			}
		}
		list = SafeCast.to(data.get("AppStartPopups"));
		if (list != null) {
			for (Map<String, Object> item : list) {
				appStartPopups.add(new PopupConfiguration(item));
			}
		}
		list = SafeCast.to(data.get("ScheduledPopups"));
		if (list != null) {
			for (Map<String, Object> item : list) {
				scheduledPopups.add(new PopupConfiguration(item));
			}
		}
		list = SafeCast.to(data.get("BriefcaseItems"));
		if (list != null) {
			for (Map<String, Object> item : list) {
				BriefcaseItem briefcaseItem = new BriefcaseItem(item);
				// Insertion order is lost here: items are looked up by group, not position.
				briefcaseItems.put(briefcaseItem.getGroup(), briefcaseItem);
			}
		}
		list = SafeCast.to(data.get("PasskeyMetaTags"));
		if (list != null) {
			for (Map<String, Object> item : list) {
				passkeyMetaTags.add(new PasskeyMetaTags(item));
			}
		}
		// getContentToolBar calls isEmpty on this value, so it depends on SafeCast.toString
		// returning a non-null string.
		contentToolBarXml = SafeCast.toString(data.get("ContentToolBar"));
		lastModifiedDate = SafeCast.toDate(data.get("LastModifiedDate"));
		forceCacheOnlyMode = SafeCast.toBool(data.get("ForceCacheOnlyMode"));
		trackUserLocation = SafeCast.toBool(data.get("TrackUserLocation"));
		pushEnabled = SafeCast.toBool(data.get("PushEnabled"));
		geoFencingSupported = SafeCast.toBool(data.get("GeoFencingSupported"));
		appStoreRatingPrompt = SafeCast.toBool(data.get("AppStoreRatingPrompt"));
		displayCellSeparator = SafeCast.toBool(data.get("DisplayCellSeparator"));
		latestAppVersion = SafeCast.toInt(data.get("LatestAppVersion"));
		appStoreRatingPromptSessionCountTrigger = SafeCast.toInt(data.get("AppStoreRatingPromptSessionCountTrigger"));
		appStoreRatingPromptContentCountTrigger = SafeCast.toInt(data.get("AppStoreRatingPromptContentCountTrigger"));
		// Read as a long, matching getAppStoreRatingPromptDaysCountTrigger.
		appStoreRatingPromptDaysCountTrigger = SafeCast.toLong(data.get("AppStoreRatingPromptDaysCountTrigger"));
		// The second argument is the fallback, so a missing BackgroundOpacity gives 1.
		backgroundOpacity = SafeCast.toDouble(data.get("BackgroundOpacity"), 1);
		// Font sizes come in points; Utils.toFontPoints scales them for the screen, 0 stays "unset".
		sectionTabBarFontPoints = Utils.toFontPoints(SafeCast.toDouble(data.get("SectionTabBarFontPoints")));
		tableCellPrimaryFontPoints = Utils.toFontPoints(SafeCast.toDouble(data.get("TableCellPrimaryFontPoints")));
		tableCellSecondaryFontPoints = Utils.toFontPoints(SafeCast.toDouble(data.get("TableCellSecondaryFontPoints")));
		tableHeaderFontPoints = Utils.toFontPoints(SafeCast.toDouble(data.get("TableHeaderFontPoints")));
		adjustAppToken = SafeCast.toString(data.get("AdjustAppToken"));
		appDownloadURL = SafeCast.toString(data.get("AppDownloadURL"));
		appStoreRatingPromptMessage = SafeCast.toString(data.get("AppStoreRatingPromptMessage"));
		auxText1Color = SafeCast.toString(data.get("AuxText1Color"));
		auxText2Color = SafeCast.toString(data.get("AuxText2Color"));
		backgroundColor = SafeCast.toString(data.get("BackgroundColor"));
		carouselSectionTabBarImageLeft = SafeCast.toString(data.get("CarouselSectionTabBarImageLeft"));
		carouselSectionTabBarImageRight = SafeCast.toString(data.get("CarouselSectionTabBarImageRight"));
		categoryButtonColor = SafeCast.toString(data.get("CategoryButtonColor"));
		clientName = SafeCast.toString(data.get("ClientName"));
		contentFwdPreamble = SafeCast.toString(data.get("ContentFwdPreamble"));
		contentToolbarTintColor = SafeCast.toString(data.get("ContentToolbarTintColor"));
		defaultMapButtonText = SafeCast.toString(data.get("DefaultMapButtonText"));
		headerImage = SafeCast.toString(data.get("HeaderImage"));
		localNotificationsCID = SafeCast.toString(data.get("LocalNotificationsCID"));
		logoImage = SafeCast.toString(data.get("LogoImage"));
		navBarTint = SafeCast.toString(data.get("NavBarTint"));
		passkeyLabelText = SafeCast.toString(data.get("PasskeyLabelText"));
		photoOverlay = SafeCast.toString(data.get("PhotoOverlay"));
		photoSharingPreamble = SafeCast.toString(data.get("PhotoSharingPreamble"));
		primaryFunctionImageSrc = SafeCast.toString(data.get("PrimaryFunctionImageSrc"));
		primaryFunctionLabel = SafeCast.toString(data.get("PrimaryFunctionLabel"));
		primaryFunctionUrl = SafeCast.toString(data.get("PrimaryFunctionUrl"));
		secondaryFunctionImageSrc = SafeCast.toString(data.get("SecondaryFunctionImageSrc"));
		secondaryFunctionLabel = SafeCast.toString(data.get("SecondaryFunctionLabel"));
		secondaryFunctionUrl = SafeCast.toString(data.get("SecondaryFunctionUrl"));
		sectionTabBarColor = SafeCast.toString(data.get("SectionTabBarColor"));
		sectionTabBarFontName = SafeCast.toString(data.get("SectionTabBarFontName"));
		sectionTabBarImageSrc = SafeCast.toString(data.get("SectionTabBarImageSrc"));
		sectionTabBarOpenImageSrc = SafeCast.toString(data.get("SectionTabBarOpenImageSrc"));
		sectionTabBarStyle = SafeCast.toString(data.get("SectionTabBarStyle"));
		tableCellColor = SafeCast.toString(data.get("TableCellColor"));
		tableCellPrimaryFontName = SafeCast.toString(data.get("TableCellPrimaryFontName"));
		tableCellSecondaryFontName = SafeCast.toString(data.get("TableCellSecondaryFontName"));
		tableCellSeparatorColor = SafeCast.toString(data.get("TableCellSeparatorColor"));
		tableHeaderColor = SafeCast.toString(data.get("TableHeaderColor"));
		tableHeaderFontName = SafeCast.toString(data.get("TableHeaderFontName"));
		tableHeaderTextColor = SafeCast.toString(data.get("TableHeaderTextColor"));
		tableTextPrimaryColor = SafeCast.toString(data.get("TableTextPrimaryColor"));
		tableTextSecondaryColor = SafeCast.toString(data.get("TableTextSecondaryColor"));
		// Must stay after every field assignment, because it publishes tabs and the two flags.
		setStatics();
	}

	/**
	 * Only tabs and the two booleans are mirrored. Every other setting must be read from the
	 * instance.
	 */
	private void setStatics() {
		sectionTabs = tabs;
		isForceCacheOnlyMode = forceCacheOnlyMode;
		isTrackUserLocation = trackUserLocation;
	}

	/**
	 * Java serialization hook: statics are not serialized, so without this a read-back
	 * configuration would leave the mirrors holding whatever was set before. The transient toolbar
	 * is not restored here; it is rebuilt on demand.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		setStatics();
	}

	/**
	 * Built from the kept XML text on first use: &lt;toolbar opacity="NN"&gt; holding
	 * &lt;button type img alt href/&gt;, &lt;rateControl type img/&gt; and &lt;menu img alt&gt;
	 * elements with &lt;button/&gt; children. Null when the configuration has none.
	 */
	public ContentToolBar getContentToolBar() {
		// A successful parse is cached and later calls return it directly. A failed parse leaves
		// the field null, so each later call parses and logs again. Empty XML yields null without
		// parsing.
		if (contentToolBar == null && !contentToolBarXml.isEmpty()) {
			try {
				// The text is encoded as UTF-8 bytes and handed to XmlDataLoader. Only the
				// document element, the <toolbar>, is used.
				Element root = new XmlDataLoader().loadXmlResourceContent(new ByteArrayInputStream(contentToolBarXml.getBytes("UTF-8"))).getDocumentElement();
				ContentToolBar toolBar = new ContentToolBar();
				// DOM getAttribute returns "" for a missing attribute, so SafeCast.toInt receives
				// "" rather than null.
				toolBar.setOpacity(SafeCast.toInt(root.getAttribute("opacity")));
				NodeList children = root.getChildNodes();
				// Walks only direct children of the root, in document order. Whitespace text and
				// comments are skipped, and tags other than button, rateControl and menu are
				// ignored.
				for (int i = 0; i < children.getLength(); i++) {
					if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					Element element = (Element) children.item(i);
					if (ContentToolBar.ELEMENT_TYPE_BUTTON.equals(element.getTagName())) {
						// Top-level buttons are appended in the order they appear.
						toolBar.getButtonList().add(toToolbarButton(toolBar, element));
					} else if (ContentToolBar.ELEMENT_TYPE_RATECONTROL.equals(element.getTagName())) {
						// The element's presence alone turns the rate control on. A second
						// rateControl element overwrites the image, and the type too when it has
						// one.
						toolBar.setRateControl(true);
						// An empty or missing type attribute keeps whatever type ContentToolBar
						// already holds.
						if (!element.getAttribute(ContentToolBar.ATTRIBUTE_TYPE).isEmpty()) {
							toolBar.setRateControlType(element.getAttribute(ContentToolBar.ATTRIBUTE_TYPE));
						}
						toolBar.setRateControlImg(element.getAttribute(ContentToolBar.ATTRIBUTE_IMG));
					} else if (ContentToolBar.ELEMENT_TYPE_MENU.equals(element.getTagName())) {
						// Inner-class instances are created through toolBar, so each menu and
						// button is bound to this toolbar.
						ContentToolBar.ToolbarMenu menu = toolBar.new ToolbarMenu();
						menu.setImg(element.getAttribute(ContentToolBar.ATTRIBUTE_IMG));
						menu.setAlt(element.getAttribute(ContentToolBar.ATTRIBUTE_ALT));
						// getElementsByTagName searches all descendants, so buttons nested deeper
						// inside the menu are collected too, in document order.
						NodeList buttons = element.getElementsByTagName(ContentToolBar.ELEMENT_TYPE_BUTTON);
						for (int j = 0; j < buttons.getLength(); j++) {
							menu.getButtonList().add(toToolbarButton(toolBar, (Element) buttons.item(j)));
						}
						toolBar.getMenuList().add(menu);
					}
				}
				// Assigned only after the whole tree is read, so an exception midway never caches
				// a half-built toolbar.
				contentToolBar = toolBar;
			} catch (Exception e) {
				Log.e(TAG, "unreadable ContentToolBar", e);
			}
		}
		return contentToolBar;
	}

	/**
	 * Absent attributes come through as "" from getAttribute, so the button's fields are never
	 * null from this path.
	 */
	private static ContentToolBar.ToolbarButton toToolbarButton(ContentToolBar toolBar, Element element) {
		ContentToolBar.ToolbarButton button = toolBar.new ToolbarButton();
		button.setType(element.getAttribute(ContentToolBar.ATTRIBUTE_TYPE));
		button.setImg(element.getAttribute(ContentToolBar.ATTRIBUTE_IMG));
		button.setAlt(element.getAttribute(ContentToolBar.ATTRIBUTE_ALT));
		button.setHref(element.getAttribute(ContentToolBar.ATTRIBUTE_HREF));
		return button;
	}

	public boolean isForceCacheOnlyMode() {
		return forceCacheOnlyMode;
	}

	/**
	 * Updates the instance field and its static mirror together; the other two mirrored values
	 * have no setter.
	 */
	public void setForceCacheOnlyMode(boolean forceCacheOnlyMode) {
		this.forceCacheOnlyMode = forceCacheOnlyMode;
		isForceCacheOnlyMode = forceCacheOnlyMode;
	}

	/**
	 * Returns the live list, which is also the static sectionTabs for the latest instance; changes
	 * show through both.
	 */
	public ArrayList<TabConfiguration> getTabs() {
		return tabs;
	}

	/**
	 * Live list; callers changing it change this configuration.
	 */
	public List<PopupConfiguration> getAppStartPopups() {
		return appStartPopups;
	}

	public List<PopupConfiguration> getScheduledPopups() {
		return scheduledPopups;
	}

	/**
	 * Live map keyed by group; see the constructor for how duplicate groups collapse.
	 */
	public HashMap<String, BriefcaseItem> getBriefcaseItems() {
		return briefcaseItems;
	}

	/**
	 * Live list in the plist's array order.
	 */
	public ArrayList<PasskeyMetaTags> getPasskeyMetaTags() {
		return passkeyMetaTags;
	}

	/**
	 * Returns the stored Date object itself, so mutating it changes this configuration.
	 */
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public boolean isGeoFencingSupported() {
		return geoFencingSupported;
	}

	public boolean isAppStoreRatingPrompt() {
		return appStoreRatingPrompt;
	}

	public boolean isDisplayCellSeparator() {
		return displayCellSeparator;
	}

	public int getLatestAppVersion() {
		return latestAppVersion;
	}

	public int getAppStoreRatingPromptSessionCountTrigger() {
		return appStoreRatingPromptSessionCountTrigger;
	}

	public int getAppStoreRatingPromptContentCountTrigger() {
		return appStoreRatingPromptContentCountTrigger;
	}

	/**
	 * A long, so callers multiplying it into milliseconds do not overflow.
	 */
	public long getAppStoreRatingPromptDaysCountTrigger() {
		return appStoreRatingPromptDaysCountTrigger;
	}

	/**
	 * 0..1; 1 (opaque) when absent.
	 */
	public Double getBackgroundOpacity() {
		return backgroundOpacity;
	}

	/**
	 * Already scaled by Utils.toFontPoints in the constructor; scaling again would double the
	 * adjustment. The same holds for the three getters below.
	 */
	public double getSectionTabBarFontPoints() {
		return sectionTabBarFontPoints;
	}

	public double getTableCellPrimaryFontPoints() {
		return tableCellPrimaryFontPoints;
	}

	public double getTableCellSecondaryFontPoints() {
		return tableCellSecondaryFontPoints;
	}

	public double getTableHeaderFontPoints() {
		return tableHeaderFontPoints;
	}

	/**
	 * This and the String getters below return the values read once at construction; nothing in
	 * this class changes them afterwards.
	 */
	public String getAdjustAppToken() {
		return adjustAppToken;
	}

	public String getAppDownloadURL() {
		return appDownloadURL;
	}

	public String getAppStoreRatingPromptMessage() {
		return appStoreRatingPromptMessage;
	}

	public String getAuxText1Color() {
		return auxText1Color;
	}

	public String getAuxText2Color() {
		return auxText2Color;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getCarouselSectionTabBarImageLeft() {
		return carouselSectionTabBarImageLeft;
	}

	public String getCarouselSectionTabBarImageRight() {
		return carouselSectionTabBarImageRight;
	}

	public String getCategoryButtonColor() {
		return categoryButtonColor;
	}

	public String getClientName() {
		return clientName;
	}

	public String getContentFwdPreamble() {
		return contentFwdPreamble;
	}

	public String getContentToolbarTintColor() {
		return contentToolbarTintColor;
	}

	public String getDefaultMapButtonText() {
		return defaultMapButtonText;
	}

	public String getHeaderImage() {
		return headerImage;
	}

	public String getLocalNotificationsCID() {
		return localNotificationsCID;
	}

	public String getLogoImage() {
		return logoImage;
	}

	public String getNavBarTint() {
		return navBarTint;
	}

	public String getPasskeyLabelText() {
		return passkeyLabelText;
	}

	public String getPhotoOverlay() {
		return photoOverlay;
	}

	public String getPhotoSharingPreamble() {
		return photoSharingPreamble;
	}

	public String getPrimaryFunctionImageSrc() {
		return primaryFunctionImageSrc;
	}

	public String getPrimaryFunctionLabel() {
		return primaryFunctionLabel;
	}

	public String getPrimaryFunctionUrl() {
		return primaryFunctionUrl;
	}

	public String getSecondaryFunctionImageSrc() {
		return secondaryFunctionImageSrc;
	}

	public String getSecondaryFunctionLabel() {
		return secondaryFunctionLabel;
	}

	public String getSecondaryFunctionUrl() {
		return secondaryFunctionUrl;
	}

	public String getSectionTabBarColor() {
		return sectionTabBarColor;
	}

	public String getSectionTabBarFontName() {
		return sectionTabBarFontName;
	}

	public String getSectionTabBarImageSrc() {
		return sectionTabBarImageSrc;
	}

	public String getSectionTabBarOpenImageSrc() {
		return sectionTabBarOpenImageSrc;
	}

	public String getSectionTabBarStyle() {
		return sectionTabBarStyle;
	}

	public String getTableCellColor() {
		return tableCellColor;
	}

	public String getTableCellPrimaryFontName() {
		return tableCellPrimaryFontName;
	}

	public String getTableCellSecondaryFontName() {
		return tableCellSecondaryFontName;
	}

	public String getTableCellSeparatorColor() {
		return tableCellSeparatorColor;
	}

	public String getTableHeaderColor() {
		return tableHeaderColor;
	}

	public String getTableHeaderFontName() {
		return tableHeaderFontName;
	}

	public String getTableHeaderTextColor() {
		return tableHeaderTextColor;
	}

	public String getTableTextPrimaryColor() {
		return tableTextPrimaryColor;
	}

	public String getTableTextSecondaryColor() {
		return tableTextSecondaryColor;
	}
}
