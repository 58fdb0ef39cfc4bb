/*
 * Models the header of one content item: the map constructor reads each field from a string-keyed
 * map through SafeCast, and the getters hand those values to callers. equals and hashCode rest on
 * cid alone, while deepEquals compares most fields one by one, so two headers with the same cid
 * can still differ under it. serialize and deserialize write and read a fixed-order binary record
 * through object streams, and the two must change together. The map constructor, deepCopy and
 * deserialize each fill a different set of fields, so values such as geoFences, animate and
 * hasContent depend on how an instance was made.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements Serializable for default Java serialization, but serialize and deserialize below are
 * ordinary methods that callers invoke directly. They are not the writeObject/readObject hooks, so
 * the two paths produce different formats.
 */
public class ContentHeader implements Serializable {

	/**
	 * Public string values for the ContentType map entry. The map constructor stores contentType
	 * as whatever string it finds and does not check it against this list.
	 */
	public static final String CONTENT_TYPE_DOCUMENT = "Document";
	public static final String CONTENT_TYPE_SMS = "SMS";
	public static final String CONTENT_TYPE_GAME_BLACKJACK = "GameBlackJack";
	public static final String CONTENT_TYPE_QR = "QR";
	public static final String CONTENT_TYPE_PLAY_4_FUN = "Play4Fun";
	public static final String CONTENT_TYPE_GAME_ROULETTE = "GameRoulette";
	public static final String CONTENT_TYPE_LIST = "List";
	public static final String CONTENT_TYPE_GEO_POSITION = "GeoPosition";
	public static final String CONTENT_TYPE_GEO_LIST = "GeoList";
	public static final String CONTENT_TYPE_IMAGE = "Image";
	public static final String CONTENT_TYPE_HTML = "HTML";
	public static final String CONTENT_TYPE_HTML5Game = "HTML5Game";
	public static final String CONTENT_TYPE_HTML_ACTIVE_LOCATION = "HTMLActiveLocation";
	public static final String CONTENT_TYPE_HTML_PUSH_TAGS = "HTMLPushTags";
	public static final String CONTENT_TYPE_VIDEO = "Video";
	public static final String CONTENT_TYPE_GAME_VIDEOPOKER = "GameVideoPoker";
	public static final String CONTENT_TYPE_MODAL_HTML = "ModalHTML";
	public static final String CONTENT_TYPE_STATIC = "Static";
	public static final String CONTENT_TYPE_GAME_EMERALDFALLS = "GameEmeraldFalls";
	public static final String CONTENT_TYPE_AUDIO = "Audio";
	public static final String CONTENT_TYPE_STATIC_DISPLAY = "StaticDisplay";
	public static final String CONTENT_TYPE_HTML_CALLBACK_URL = "HTMLCallbackURL";
	public static final String CONTENT_TYPE_GAME_TOTALBLAST = "GameTotalBlast";
	public static final String CONTENT_TYPE_BEACONS_MAP = "BeaconsMap";
	public static final String CONTENT_TYPE_PHONE = "Phone";
	public static final String CONTENT_TYPE_POSTCARD = "VirtualPostcards";
	public static final String CONTENT_TYPE_INDOOR_WAGERING = "BeaconsRequired";
	public static final String CONTENT_TYPE_SSID_REQUIRED = "SSIDRequired";
	public static final String CONTENT_TYPE_LOYALTY_LINK = "LoyaltyLink";
	public static final String CONTENT_TYPE_GAME_WILDHUSKIES = "GameWildHuskies";
	public static final String CONTENT_TYPE_HTML_UNIQUEID = "HTMLUniqueID";
	public static final String CONTENT_TYPE_LIST_GRID = "ListGrid";
	public static final String CONTENT_TYPE_GROUP_LIST = "GroupList";
	public static final String CONTENT_TYPE_GAME_IAP_BLACKJACK = "GameIAPBlackJack";
	public static final String CONTENT_TYPE_GAME_IAP_ROULETTE = "GameIAPRoulette";
	public static final String CONTENT_TYPE_GAME_IAP_VIDEOPOKER = "GameIAPVideoPoker";
	public static final String CONTENT_TYPE_GAME_ALL_THAT_JAZZ = "GameAllThatJazz";
	public static final String CONTENT_TYPE_DEVICE_NAME = "DeviceName";
	public static final String CONTENT_TYPE_WAGERING_FREE_PLAY = "MobileWageringFreePlay";
	public static final String CONTENT_TYPE_ZAPPAR = "Zappar";
	public static final String CONTENT_TYPE_MAIL = "Email";

	/**
	 * Public map keys. Of this group, the map constructor here reads only
	 * DISABLE_REFRESH_ON_APP_ACTIVATION, into disableAppRefresh.
	 */
	public static final String ANIMATED_VIEW = "Animate";
	public static final String USE_LOCATION_AND_RADIUS = "UseLocationAndRadius";
	public static final String USE_MULTIPLE_LOCATIONS = "UseMultipleLocations";
	public static final String DISABLE_REFRESH_ON_APP_ACTIVATION = "DisableRefreshOnAppActivation";

	/**
	 * Map keys for the popup settings, each read by the map constructor into the matching
	 * popupView field.
	 */
	public static final String IS_POPUP_VIEW = "ShowInPopupView";
	public static final String POPUP_VIEW_ANIMATION = "PopupViewAnimation";
	public static final String POPUP_VIEW_SIZE = "PopupViewSize";
	public static final String POPUP_VIEW_CORNER_STYLE = "PopupViewCornersStyle";
	public static final String POPUP_VIEW_TRANSPARENCY = "PopupViewTransparency";
	public static final String POPUP_VIEW_SHOW_NATIVE_CLOSE_BUTTON = "PopupViewShowNativeCloseButton";

	/**
	 * Checked only by default Java serialization when reading a stored instance back; changing it
	 * makes previously default-serialized headers unreadable. The custom serialize/deserialize
	 * record does not use it.
	 */
	private static final long serialVersionUID = -658971908765861061L;

	/**
	 * Private keys into the map given to the map constructor; each is read exactly once there.
	 */
	private static final String TITLE = "Title";
	private static final String IMAGE_SRC = "ImageSrc";
	private static final String SUMMARY = "Summary";
	private static final String CID = "CID";
	private static final String CONTENT_DATA_TYPE = "ContentDataType";
	private static final String CONTENT_TYPE = "ContentType";
	private static final String DATE = "Date";
	private static final String PUSH_DATE = "PushDate";
	private static final String EXPIRATION_DATE = "ExpirationDate";
	private static final String COLOR_CODE = "ColorCode";
	private static final String TABLE_CELL_COLOR = "TableCellColor";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String SECONDARY_LATITUDE = "SecondaryLatitude";
	private static final String SECONDARY_LONGITUDE = "SecondaryLongitude";
	private static final String HAS_CONTENT = "HasContent";
	private static final String IS_FOR_ZOOM = "IsForZoom";
	private static final String IS_FOR_RATING = "IsForRating";
	private static final String IS_FOR_TELL_FRIEND = "IsForTellFriend";
	private static final String IS_FOR_BOOKMARK = "IsForBookmark";
	private static final String IS_FOR_FACEBOOK = "IsForFacebook";
	private static final String IS_FOR_TWITTER = "IsForTwitter";
	private static final String HIDE_NAV_BAR = "HideNavigationBar";
	private static final String IMAGE_HEIGHT = "ImageHeight";
	private static final String IMAGE_WIDTH = "ImageWidth";
	private static final String SUMMARY_IMAGE_SRC = "SummaryImageSrc";
	private static final String SUMMARY_IMAGE_HEIGHT = "SummaryImageHeight";
	private static final String ZOOM_RADIUS = "ZoomRadius";
	private static final String SECONDARY_ZOOM_RADIUS = "SecondaryZoomRadius";
	private static final String SECONDARY_RADIUS_INTERVAL = "IntervalToSecondaryRadius";
	private static final String DISPLAY_INTERVAL = "DisplayInterval";
	private static final String EXTERNAL_REFERENCE = "ExternalReference";
	private static final String DISABLE_SCROLLING = "DisableNativeScrolling";

	/**
	 * MULTIPLE_LOCATIONS must map to a list of maps, each of which becomes one GeoFence in the map
	 * constructor.
	 */
	private static final String GEOFENCING_TYPE = "GeofencingType";
	private static final String MULTIPLE_LOCATIONS = "GeofencingMultipleLocations";
	private static final String MULTIPLE_LOCATIONS_TIMEOUT = "MultipleLocationsTimeout";

	/**
	 * Log tag used by deserialize when the zoom radius cannot be read.
	 */
	private static final String TAG = "ContentHeader";

	private String title;
	private String summary;
	private String image;
	private String cid;
	private String contentDataType;
	private String contentType;
	private String summaryImageSrc;
	private Date date;
	private double latitude = 0;
	private double longitude  = 0 ;
	private double secondaryLatitude = 0;
	private double secondaryLongitude  = 0 ;
	private String colorCode;
	private String tableCellColor;
	/**
	 * Set only through setAnimate; the map constructor, deepCopy and the serialized record all
	 * leave it out, so copies and deserialized headers start at false.
	 */
	private boolean animate = false;
	private boolean forZoom;
	private boolean forTellFriend;
	private boolean forBookmark;
	private boolean forRating;
	private boolean forFacebook;
	private boolean forTwitter;
	private Date expirationDate;
	private boolean hideNavBar;
	private boolean disableScrolling;
	/**
	 * No setter. Only the map constructor assigns it, so a header made by deepCopy, deserialize or
	 * the no-arg constructor reports false.
	 */
	private boolean hasContent;
	private boolean disableAppRefresh;
	/**
	 * Local state rather than data from the map: the map constructor resets it to false, while
	 * deepCopy and the serialized record carry it. equals and deepEquals ignore it.
	 */
	private boolean viewed;
	private int imageHeight;
	private int imageWidth;
	private int summaryImageHeight;
	private String firstTweetUser;
	private String firstTweetMessage;
	private Date pushDate;
	private String zoomRadius;
	private String secondaryZoomRadius;
	/**
	 * Has package access, unlike the other fields, so classes in this package can read or write it
	 * without the getter.
	 */
	int intervalToSecondaryRadius = 0;
	private String displayInterval;
	private String externalReference;
	private String geoFenceType;
	private boolean isPopupView;
	private String popupViewAnimation;
	private String popupViewSize;
	private String popupViewCornerStyle;
	/**
	 * deepEquals compares this value with !=, so a NaN value never matches, not even against
	 * another NaN.
	 */
	private float popupViewTransparency;
	private boolean popupViewShowCloseButton;
	/**
	 * Non-null after the map constructor, even when the map has no locations. It stays null after
	 * the no-arg constructor, deepCopy and deserialize, because none of them assign it.
	 */
	private ArrayList<GeoFence> geoFences;

	private int multipleLocationsTimeout;

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getImage() {
		return image;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getContentDataType() {
		return contentDataType;
	}

	public String getContentType() {
		return contentType;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Falls back when the stored date is null or lies within 10 milliseconds of the epoch, the
	 * value a parsed date of 0 gives. The fallback is computed fresh on every call and is never
	 * stored. serialize and deepEquals read the raw field, not this getter.
	 */
	public Date getExpirationDate() {
		if (expirationDate == null || expirationDate.getTime() < 10)
		{
			//date string is missing/invalid, set date to 1 year from now
			final Calendar calendar = Calendar.getInstance();
			// Example: with expirationDate set to new Date(0), getTime() is 0, which is below 10,
			// so each call returns the current time plus one calendar year.
			calendar.add(Calendar.YEAR, 1);
			return calendar.getTime();
		}

		return expirationDate;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getSecondaryLatitude() {
		return secondaryLatitude;
	}

	public double getSecondaryLongitude() {
		return secondaryLongitude;
	}

	public String getColorCode() {
		return colorCode;
	}

	public String getTableCellColor() {
		return tableCellColor;
	}

	public boolean isForZoom() {
		return forZoom;
	}

	/**
	 * The map constructor reads this flag with true as an extra argument to SafeCast.toBool,
	 * unlike the other flags. deserialize and deepCopy never set it, so it is false there.
	 */
	public boolean isHasContent() {
		return hasContent;
	}

	public boolean isDisableAppRefresh() {
		return disableAppRefresh;
	}

	public boolean isForBookmark() {
		return forBookmark;
	}


	public boolean isForRating() {
		return forRating;
	}

	public boolean isForTellFriend() {
		return forTellFriend;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getSummaryImageHeight() {
		return summaryImageHeight;
	}

	public String getSummaryImageSrc() {
		return summaryImageSrc;
	}

	/**
	 * Not part of equals, hashCode or deepEquals, so marking a header viewed does not change how
	 * it compares.
	 */
	public boolean isViewed() {
		return viewed;
	}

	public void setViewed(final boolean viewed) {
		this.viewed = viewed;
	}

	public void setContentDataType(String contentDataType) {
		this.contentDataType = contentDataType;
	}

	public boolean isAnimate() {
		return animate;
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFirstTweetUser() {
		return firstTweetUser;
	}

	public Date getPushDate() {
		return pushDate;
	}

	public String getZoomRadius() {
		return zoomRadius;
	}

	public String getSecondaryZoomRadius() {
		return secondaryZoomRadius;
	}

	public int getIntervalToSecondaryRadius() {
		return intervalToSecondaryRadius;
	}

	public String getDisplayInterval() {
		return displayInterval;
	}

	public String getExternalReference() {
		return externalReference;
	}

	public void setFirstTweetUser(String firstTweetUser) {
		this.firstTweetUser = firstTweetUser;
	}

	public String getFirstTweetMessage() {
		return firstTweetMessage;
	}

	public void setFirstTweetMessage(String firstTweetMessage) {
		this.firstTweetMessage = firstTweetMessage;
	}

	/**
	 * Leaves every reference field null and every number and flag at its default. deepCopy and
	 * deserialize start from this constructor and then fill in only the fields they handle.
	 */
	public ContentHeader() {
	}

	public boolean isForFacebook() {
		return forFacebook;
	}

	public boolean isForTwitter() {
		return forTwitter;
	}

	public boolean isHideNavBar() {
		return hideNavBar;
	}

	public boolean isDisableScrolling() {
		return disableScrolling;
	}

	public String getGeoFenceType() {
		return geoFenceType;
	}

	public int getMultipleLocationsTimeout() {
		return multipleLocationsTimeout;
	}

	public void setImageSrc(String src) {
		this.image = src;
	}

	/**
	 * Returns the internal list itself, not a copy, so changes made by a caller show up in this
	 * header. The result is null unless the header came from the map constructor.
	 */
	public ArrayList<GeoFence> getGeoFences() {
		return geoFences;
	}

	public boolean isPopupView() {
		return isPopupView;
	}

	public String getPopupViewAnimation() {
		return popupViewAnimation;
	}

	public String getPopupViewSize() {
		return popupViewSize;
	}

	public String getPopupViewCornerStyle() {
		return popupViewCornerStyle;
	}

	public float getPopupViewTransparency() {
		return popupViewTransparency;
	}

	public boolean isPopupViewShowCloseButton() {
		return popupViewShowCloseButton;
	}

	/**
	 * The map must not be null, because every field is read with map.get. Each value goes through
	 * the SafeCast converter for its field type. animate and the tweet fields are not read here
	 * and keep their defaults.
	 */
	@SuppressWarnings("unchecked")
	public ContentHeader(Map<String, ?> map) {

		title = SafeCast.toString(map.get(TITLE));
		summary = SafeCast.toString(map.get(SUMMARY));
		image = SafeCast.toString(map.get(IMAGE_SRC));
		cid = SafeCast.toString(map.get(CID));
		contentDataType = SafeCast.toString(map.get(CONTENT_DATA_TYPE));
		contentType = SafeCast.toString(map.get(CONTENT_TYPE));
		date = SafeCast.toDate(map.get(DATE));
		expirationDate = SafeCast.toDate(map.get(EXPIRATION_DATE));
		colorCode = SafeCast.toString(map.get(COLOR_CODE));
		tableCellColor = SafeCast.toString(map.get(TABLE_CELL_COLOR));
		summaryImageSrc = SafeCast.toString(map.get(SUMMARY_IMAGE_SRC));

		latitude = SafeCast.toDouble(map.get(LATITUDE));
		longitude = SafeCast.toDouble(map.get(LONGITUDE));

		secondaryLatitude = SafeCast.toDouble(map.get(SECONDARY_LATITUDE));
		secondaryLongitude = SafeCast.toDouble(map.get(SECONDARY_LONGITUDE));

		hasContent = SafeCast.toBool(map.get(HAS_CONTENT),true);
		disableAppRefresh = SafeCast.toBool(map.get(DISABLE_REFRESH_ON_APP_ACTIVATION));
		forZoom = SafeCast.toBool(map.get(IS_FOR_ZOOM));

		forRating = SafeCast.toBool(map.get(IS_FOR_RATING));
		forTellFriend = SafeCast.toBool(map.get(IS_FOR_TELL_FRIEND));
		forBookmark = SafeCast.toBool(map.get(IS_FOR_BOOKMARK));
		imageHeight = SafeCast.toInt(map.get(IMAGE_HEIGHT));
		imageWidth = SafeCast.toInt(map.get(IMAGE_WIDTH));
		summaryImageHeight = SafeCast.toInt(map.get(SUMMARY_IMAGE_HEIGHT));
		forFacebook = SafeCast.toBool(map.get(IS_FOR_FACEBOOK));
		forTwitter = SafeCast.toBool(map.get(IS_FOR_TWITTER));
		hideNavBar = SafeCast.toBool(map.get(HIDE_NAV_BAR));
		disableScrolling = SafeCast.toBool(map.get(DISABLE_SCROLLING));
		pushDate = SafeCast.toDate(map.get(PUSH_DATE));

        isPopupView = SafeCast.toBool(map.get(IS_POPUP_VIEW));
        popupViewAnimation = SafeCast.toString(map.get(POPUP_VIEW_ANIMATION));
        popupViewSize = SafeCast.toString(map.get(POPUP_VIEW_SIZE));
        popupViewCornerStyle = SafeCast.toString(map.get(POPUP_VIEW_CORNER_STYLE));
        popupViewTransparency = SafeCast.toFloat(map.get(POPUP_VIEW_TRANSPARENCY));
		popupViewShowCloseButton = SafeCast.toBool(map.get(POPUP_VIEW_SHOW_NATIVE_CLOSE_BUTTON));

		zoomRadius = SafeCast.toString(map.get(ZOOM_RADIUS));
		secondaryZoomRadius = SafeCast.toString(map.get(SECONDARY_ZOOM_RADIUS));
		intervalToSecondaryRadius = SafeCast.toInt(map.get(SECONDARY_RADIUS_INTERVAL));
		displayInterval = SafeCast.toString(map.get(DISPLAY_INTERVAL));
		externalReference = SafeCast.toString(map.get(EXTERNAL_REFERENCE));

		// The cast is unchecked. A list whose elements are not maps passes this line and only
		// fails with a ClassCastException inside the loop below.
		List<Map<String, ?>> list = (List<Map<String, ?>>) SafeCast.to(map.get( MULTIPLE_LOCATIONS ));
		geoFences = new ArrayList<GeoFence>();
		if (list != null) {
			// Sizes the list once to the number of entries, so adding one GeoFence per map never
			// grows the backing array.
			geoFences.ensureCapacity( list.size());
			for (Map<String, ?> geoFenceMap : list) {

				// Each element map is handed whole to the GeoFence constructor, which reads its
				// own keys. The list keeps the source order.
				geoFences.add(new GeoFence( geoFenceMap ));
			}
		}

		geoFenceType = SafeCast.toString(map.get(GEOFENCING_TYPE));

		multipleLocationsTimeout = SafeCast.toInt(map.get(MULTIPLE_LOCATIONS_TIMEOUT));

		// Already false by default; setting it again keeps a freshly parsed header unread
		// regardless of anything in the map.
		viewed = false;
	}

	/**
	 * Uses only cid, which matches equals: headers equal under equals get the same hash. Example:
	 * cid "A" gives 31 * 1 + 65 = 96, and a null cid gives 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cid == null) ? 0 : cid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		ContentHeader other = (ContentHeader) obj;
		if (cid == null) {
			if (other.cid != null) {
				return false;
			}
		} else if (!cid.equals(other.cid)) {
			return false;
		}
		return true;
	}

	/**
	 * The argument must not be null, because content.cid is read without a check. Leaves out
	 * viewed, animate, hasContent, disableAppRefresh, the tweet fields, geoFences, geoFenceType
	 * and multipleLocationsTimeout, so headers differing only in those still match.
	 */
	public boolean deepEquals(ContentHeader content) {
	    if (cid == null) {
			if (content.cid != null) {
				return false;
			}
		} else if (!cid.equals(content.cid)) {
			return false;
		}

	    if (colorCode == null) {
			if (content.colorCode != null) {
				return false;
			}
		} else if (!colorCode.equals(content.colorCode)) {
			return false;
		}
	    if (contentDataType == null) {
			if (content.contentDataType != null) {
				return false;
			}
		} else if (!contentDataType.equals(content.contentDataType)) {
			return false;
		}
	    if (contentType == null) {
			if (content.contentType != null) {
				return false;
			}
		} else if (!contentType.equals(content.contentType)) {
			return false;
		}
	    // Date.equals compares the millisecond values, so two separate Date objects for the same
	    // instant match.
	    if (date == null) {
			if (content.date != null) {
				return false;
			}
		} else if (!date.equals(content.date)) {
			return false;
		}
	    // Compares the raw field, so two null expiration dates match even though getExpirationDate
	    // would return two different fallback dates for them.
	    if (expirationDate == null) {
			if (content.expirationDate != null) {
				return false;
			}
		} else if (!expirationDate.equals(content.expirationDate)) {
			return false;
		}
	    if (forBookmark != content.forBookmark) {
			return false;
		}
	    if (forFacebook != content.forFacebook) {
			return false;
		}
	    if (forTwitter != content.forTwitter) {
			return false;
		}
		if (isPopupView != content.isPopupView) {
			return false;
		}
		// The three popup strings are compared null-safely in a single condition each, like the
		// null-or-equal pattern used for the other strings.
		if (popupViewAnimation == null ? content.popupViewAnimation != null : !popupViewAnimation.equals(content.popupViewAnimation)) {
			return false;
		}
		if (popupViewSize == null ? content.popupViewSize != null : !popupViewSize.equals(content.popupViewSize)) {
			return false;
		}
		if (popupViewCornerStyle == null ? content.popupViewCornerStyle != null : !popupViewCornerStyle.equals(content.popupViewCornerStyle)) {
			return false;
		}
		// Plain float comparison: 0.0f and -0.0f match, but NaN never matches. This is the
		// opposite of the bit-pattern comparison used for the coordinates below.
		if (popupViewTransparency != content.popupViewTransparency) {
			return false;
		}
		if (popupViewShowCloseButton != content.popupViewShowCloseButton) {
			return false;
		}
	    if (hideNavBar != content.hideNavBar) {
			return false;
		}
	    if (disableScrolling != content.disableScrolling) {
			return false;
		}
	    if (forRating != content.forRating) {
			return false;
		}
	    if (forTellFriend != content.forTellFriend) {
			return false;
		}
	    if (forZoom != content.forZoom) {
			return false;
		}
	    if (image == null) {
			if (content.image != null) {
				return false;
			}
		} else if (!image.equals(content.image)) {
			return false;
		}
	    if (imageHeight != content.imageHeight) {
			return false;
		}
	    if (imageWidth != content.imageWidth) {
			return false;
		}
	    // Comparing bit patterns makes NaN match NaN, but treats 0.0 and -0.0 as different, since
	    // they have different bits.
	    if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits( content.latitude)) {
			return false;
		}
	    if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits( content.longitude)) {
			return false;
		}
	    if (Double.doubleToLongBits(secondaryLatitude) != Double.doubleToLongBits( content.secondaryLatitude)) {
			return false;
		}
	    if (Double.doubleToLongBits(secondaryLongitude) != Double.doubleToLongBits( content.secondaryLongitude)) {
			return false;
		}
	    if (summary == null) {
			if (content.summary != null) {
				return false;
			}
		} else if (!summary.equals(content.summary)) {
			return false;
		}
	    if (summaryImageHeight != content.summaryImageHeight) {
			return false;
		}
	    if (summaryImageSrc == null) {
			if (content.summaryImageSrc != null) {
				return false;
			}
		} else if (!summaryImageSrc.equals(content.summaryImageSrc)) {
			return false;
		}
	    if (tableCellColor == null) {
			if (content.tableCellColor != null) {
				return false;
			}
		} else if (!tableCellColor.equals(content.tableCellColor)) {
			return false;
		}
	    if (title == null) {
			if (content.title != null) {
				return false;
			}
		} else if (!title.equals(content.title)) {
			return false;
		}
	    if (pushDate == null) {
			if (content.pushDate != null) {
				return false;
			}
		} else if (!pushDate.equals(content.pushDate)) {
			return false;
		}
	    if (zoomRadius == null) {
			if (content.zoomRadius != null) {
				return false;
			}
		} else if (!zoomRadius.equals(content.zoomRadius)) {
			return false;
		}
	    if (secondaryZoomRadius == null) {
			if (content.secondaryZoomRadius != null) {
				return false;
			}
		} else if (!secondaryZoomRadius.equals(content.secondaryZoomRadius)) {
			return false;
		}
	    if (intervalToSecondaryRadius != content.intervalToSecondaryRadius) {
			return false;
		}
	    if (displayInterval == null) {
			if (content.displayInterval != null) {
				return false;
			}
		} else if (!displayInterval.equals(content.displayInterval)) {
			return false;
		}
	    if (externalReference == null) {
			if (content.externalReference != null) {
				return false;
			}
		}  else if (!externalReference.equals(content.externalReference)) {
			return false;
		}
	    return true;
	}

	/**
	 * Joins title and image with one space; string concatenation prints a null value as "null".
	 */
	@Override
	public String toString() {
		return getTitle() + " " + getImage();
	}

	/**
	 * The write order here is the record format and must match deserialize exactly. Every string
	 * and date written must be non-null. writeUTF also caps each string at 65535 encoded bytes.
	 * Any exception is logged and rethrown as an IOException, so a record that ends mid-way is
	 * reported to the caller. animate, hasContent, disableAppRefresh, the tweet fields, geofences,
	 * geofence type and the multiple-locations timeout are not written.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException {
		try {
			oos.writeUTF(title);
			oos.writeUTF(summary);
			oos.writeUTF(image);
			oos.writeUTF(cid);
			oos.writeUTF(contentDataType);
			oos.writeUTF(contentType);
			oos.writeUTF(summaryImageSrc);
			oos.writeUTF(tableCellColor);
			// Dates are stored as epoch milliseconds, so deserialize rebuilds them as new Date
			// objects that have the same value but are not the same instances.
			oos.writeLong(date.getTime());
			oos.writeDouble(latitude);
			oos.writeDouble(longitude);
			oos.writeDouble(secondaryLatitude);
			oos.writeDouble(secondaryLongitude);
			oos.writeUTF(colorCode);
			oos.writeBoolean(forZoom);
			oos.writeBoolean(forRating);
			oos.writeBoolean(forFacebook);
			oos.writeBoolean(forTwitter);
			oos.writeBoolean(isPopupView);
			oos.writeUTF(popupViewAnimation);
			oos.writeUTF(popupViewSize);
			oos.writeUTF(popupViewCornerStyle);
			oos.writeFloat(popupViewTransparency);
			oos.writeBoolean(popupViewShowCloseButton);
			oos.writeBoolean(hideNavBar);
			oos.writeBoolean(disableScrolling);
			oos.writeBoolean(forTellFriend);
			oos.writeBoolean(forBookmark);
			oos.writeInt(imageHeight);
			oos.writeInt(imageWidth);
			oos.writeInt(summaryImageHeight);
			// Writes the raw field, not getExpirationDate, so the one-year fallback is never
			// stored. A null expirationDate fails here instead.
			oos.writeLong(expirationDate.getTime());
			// viewed is part of the record, so a header marked read stays read after a write and
			// read.
			oos.writeBoolean(isViewed());
			oos.writeLong(pushDate.getTime());
			oos.writeUTF(zoomRadius);
			oos.writeUTF(secondaryZoomRadius);
			oos.writeInt(intervalToSecondaryRadius);
			oos.writeUTF(displayInterval);
			oos.writeUTF(externalReference);
		} catch (Exception e) {
            Log.e("TAG", "", e);
            throw new IOException(e);
		}
	}

	/**
	 * Despite the name, assigns references: the copy shares the same Date objects, so a setTime
	 * call on either header's date changes both. The copy passes deepEquals against the original,
	 * because every field deepEquals checks is copied, unless popupViewTransparency is NaN.
	 * animate, hasContent, disableAppRefresh, the tweet fields, geoFences, geoFenceType and
	 * multipleLocationsTimeout are not copied.
	 */
	public ContentHeader deepCopy() {
		final ContentHeader content = new ContentHeader();
		content.title = this.title;
		content.summary = this.summary;
		content.image = this.image;
		content.cid = this.cid;
		content.contentDataType = this.contentDataType;
		content.contentType = this.contentType;
		content.summaryImageSrc = this.summaryImageSrc;
		content.tableCellColor = this.tableCellColor;
		content.date = this.date;
		content.latitude = this.latitude;
		content.longitude = this.longitude;
		content.secondaryLatitude = this.secondaryLatitude;
		content.secondaryLongitude = this.secondaryLongitude;
		content.colorCode = this.colorCode;
		content.forZoom = this.forZoom;
		content.forRating = this.forRating;
		content.forFacebook = this.forFacebook;
		content.forTwitter = this.forTwitter;
		content.isPopupView = this.isPopupView;
		content.popupViewAnimation = this.popupViewAnimation;
		content.popupViewSize = this.popupViewSize;
		content.popupViewCornerStyle = this.popupViewCornerStyle;
		content.popupViewTransparency = this.popupViewTransparency;
		content.popupViewShowCloseButton = this.popupViewShowCloseButton;
		content.hideNavBar = this.hideNavBar;
		content.disableScrolling = this.disableScrolling;
		content.forTellFriend = this.forTellFriend;
		content.forBookmark = this.forBookmark;
		content.imageHeight = this.imageHeight;
		content.imageWidth = this.imageWidth;
		content.summaryImageHeight = this.summaryImageHeight;
		content.expirationDate = this.expirationDate;
		// Goes through the accessor pair, but has the same effect as a direct field copy.
		content.setViewed(this.isViewed());
		content.pushDate = this.pushDate;
		content.zoomRadius = this.zoomRadius;
		content.secondaryZoomRadius = this.secondaryZoomRadius;
		content.intervalToSecondaryRadius = this.intervalToSecondaryRadius;
		content.displayInterval = this.displayInterval;
		content.externalReference = this.externalReference;
		return content;
	}

	/**
	 * Reads the fields in exactly the order serialize writes them. A stream written any other way
	 * shifts every later field. Fields outside the record keep the no-arg defaults: hasContent is
	 * false and geoFences is null.
	 */
	public static ContentHeader deserialize(ObjectInputStream ois) throws ClassNotFoundException,
	IOException {
		final ContentHeader h = new ContentHeader();
		h.title =  ois.readUTF();
		h.summary = ois.readUTF();
		h.image = ois.readUTF();
		h.cid =  ois.readUTF();
		h.contentDataType = ois.readUTF();
		h.contentType =  ois.readUTF();
		h.summaryImageSrc = ois.readUTF();
		h.tableCellColor = ois.readUTF();
		// Produces a non-null Date for any stored value, so headers read back always have date,
		// expirationDate and pushDate set.
		h.date = new Date(ois.readLong());
		h.latitude = ois.readDouble();
		h.longitude = ois.readDouble();
		h.secondaryLatitude = ois.readDouble();
		h.secondaryLongitude = ois.readDouble();
		h.colorCode = ois.readUTF();
		h.forZoom = ois.readBoolean();
		h.forRating = ois.readBoolean();
		h.forFacebook = ois.readBoolean();
		h.forTwitter = ois.readBoolean();
		h.isPopupView = ois.readBoolean();
		h.popupViewAnimation = ois.readUTF();
		h.popupViewSize = ois.readUTF();
		h.popupViewCornerStyle = ois.readUTF();
		h.popupViewTransparency = ois.readFloat();
		h.popupViewShowCloseButton = ois.readBoolean();
		h.hideNavBar = ois.readBoolean();
		h.disableScrolling = ois.readBoolean();
		h.forTellFriend = ois.readBoolean();
		h.forBookmark = ois.readBoolean();
		h.imageHeight = ois.readInt();
		h.imageWidth = ois.readInt();
		h.summaryImageHeight = ois.readInt();
		// The raw stored value is restored as is. A stored value below 10 milliseconds still
		// triggers the getter's one-year fallback after reading.
		h.expirationDate = new Date(ois.readLong());
		h.viewed = ois.readBoolean();
		h.pushDate = new Date(ois.readLong());
		// The catch covers only this single read. On failure zoomRadius stays null and a debug
		// line is logged. Failures in the reads after it go to the caller.
		try { // zoom radius may be absent from the serialized data
			h.zoomRadius = ois.readUTF();
		} catch (Exception e) {
			Log.d(TAG, "No zoom radius in serialized ContentHeader.");
		}
		// The remaining four fields are read with no guard, in the same order serialize writes
		// them last.
		h.secondaryZoomRadius = ois.readUTF();
		h.intervalToSecondaryRadius = ois.readInt();
		h.displayInterval = ois.readUTF();
		h.externalReference = ois.readUTF();
		return h;
	}
}
