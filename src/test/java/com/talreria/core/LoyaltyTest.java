package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talreria.core.tools.AppSharedPreferences;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The loyalty linking page, opened as a "LoyaltyLink" list item opens it, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class LoyaltyTest {
	// The page's start URL; pages under this prefix count as the site's own.
	private static final String SITE = "https://members.example.org/link";
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();
	private AppRun run;

	@Before
	public void mainScreen() throws Exception {
		// The run is kept for its pager, from which each linking page is started.
		run = AppRun.launch().answerLocation(true);
	}

	private WebView openLinkingPage() {
		run.pager.showLoyaltyLink(SITE);
		return Started.screen(shadowOf(run.pager).getNextStartedActivity(), LoyaltyLinkingActivity.class)
				.findViewById(R.id.loyaltyLinkingWebView);
	}

	@Test
	public void thePageIsLoadedWithTheSavedPlayerPortalTokenElseThePackageTokenElseAnEmptyOne() throws Exception {
		WebView page = openLinkingPage();
		assertEquals(SITE, shadowOf(page).getLastLoadedUrl());
		// With no token stored, the header is still sent, with an empty value.
		assertEquals(Collections.singletonMap("PlayerPortalToken", ""), shadowOf(page).getLastAdditionalHttpHeaders());

		// A package token is used when there is no loyalty token, and a loyalty token takes
		// precedence over it once one is stored.
		AppSharedPreferences.Package.setToken("mc-3");
		assertEquals("mc-3", shadowOf(openLinkingPage()).getLastAdditionalHttpHeaders().get("PlayerPortalToken"));
		AppSharedPreferences.Macroview.setLoyaltyToken("tok-7");
		assertEquals("tok-7", shadowOf(openLinkingPage()).getLastAdditionalHttpHeaders().get("PlayerPortalToken"));
	}

	@Test
	public void theSitesSaveAndRemoveLinksKeepTheTokenWhichOnlyTheSitesOwnPagesGet() throws Exception {
		WebView page = openLinkingPage();
		WebViewClient client = shadowOf(page).getWebViewClient();

		// The Save link stores the text after "?" as the loyalty token.
		assertTrue(client.shouldOverrideUrlLoading(page, "dfmp://PlayerPortalToken/Save?tok-42"));
		assertEquals("tok-42", AppSharedPreferences.Macroview.getLoyaltyToken());
		// the app loads the site's own links itself, with the token, and the page does not load them again without it
		assertTrue(client.shouldOverrideUrlLoading(page, SITE + "/account"));
		assertEquals(SITE + "/account", shadowOf(page).getLastLoadedUrl());
		assertEquals(Collections.singletonMap("PlayerPortalToken", "tok-42"), shadowOf(page).getLastAdditionalHttpHeaders());
		// A link to another host is also taken over by the app, but loaded without any extra
		// headers.
		assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example.org/"));
		assertNull(shadowOf(page).getLastAdditionalHttpHeaders());

		assertTrue(client.shouldOverrideUrlLoading(page, "dfmp://PlayerPortalToken/Remove"));
		assertNull(AppSharedPreferences.Macroview.getLoyaltyToken());
		// After Remove, the site's own pages get an empty header map rather than a header with an
		// empty value.
		client.shouldOverrideUrlLoading(page, SITE + "/account");
		assertEquals(Collections.emptyMap(), shadowOf(page).getLastAdditionalHttpHeaders());
	}
}
