package com.talreria.core;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

/**
 * Test-only Resources shadows: one string resource reads as a partner build's strings.xml would set it, every other
 * string as shipped. The code reads these flags straight from the resources and offers no other way to set them.
 */
@Implements(Resources.class)
public abstract class PartnerStrings extends ShadowResources {
	@RealObject
	private Resources resources;

	abstract int id();

	abstract String value();

	@Implementation
	protected String getString(int id) {
		return id == id() ? value() : resources.getText(id).toString();
	}

	/** partner_playForFunOnly "true": the app is only the play-for-fun game. */
	@Implements(Resources.class)
	public static class PlayForFunOnly extends PartnerStrings {
		int id() {
			return R.string.partner_playForFunOnly;
		}

		String value() {
			return "true";
		}
	}

	/** isOfflineStatsEnabled "true". */
	@Implements(Resources.class)
	public static class OfflineStatsEnabled extends PartnerStrings {
		int id() {
			return R.string.isOfflineStatsEnabled;
		}

		String value() {
			return "true";
		}
	}
}
