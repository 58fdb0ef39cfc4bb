/*
 * Tests the Gallery page in the Community section, first on the newer pager screen and then on the
 * older HTMLViewActivity. The app is launched before each test. Each test reaches the page's
 * WebView and then calls shouldOverrideUrlLoading on its client directly, checking what loads or
 * what screen starts. A scanner round trip and a missing page file are also covered.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.zxing.client.android.CaptureActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The Community section's Gallery: a ListMultiView category whose item is an HTML page with links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class HtmlPageTest {
	private static final String PAGE = "<h2>The shore gallery</h2>";
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart(ServerData::copy);
	private AppRun run;

	@Before
	public void startTheApp() throws Exception {
		run = AppRun.launch().answerLocation(true);
	}

	@Test
	public void theMainScreenShowsTheCategorysPageWhoseLinksOpenPdfsActionsAndRedirects() throws Exception {
		// The bottom navigation view's first child holds the section items; index 3 is the section
		// this test opens.
		BottomNavigationMenuView sections = (BottomNavigationMenuView) ((BottomNavigationView) run.pager.findViewById(R.id.bottom_navigation)).getChildAt(0);
		sections.getChildAt(3).performClick();
		FragmentTabsPager pager = Robolectric.buildActivity(FragmentTabsPager.class, shadowOf(run.pager).getNextStartedActivity()).setup().get();
		// A one-element array, so the lambda can store the WebView it finds.
		WebView[] shown = new WebView[1];
		AppRun.until(() -> (shown[0] = visibleWebView(pager.findViewById(R.id.pager))) != null
				&& shadowOf(shown[0]).getLastLoadDataWithBaseURL() != null);
		WebView page = shown[0];
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains(PAGE));
		assertFalse("the page's viewport is dropped", html.contains("viewport"));

		WebViewClient links = shadowOf(page).getWebViewClient();
		assertTrue(links.shouldOverrideUrlLoading(page, "http://127.0.0.1:8089/files/visitor-guide.pdf"));
		// A PDF link is shown through the Google Docs viewer, with the PDF address added on the
		// end.
		assertEquals("https://docs.google.com/gview?embedded=true&url=http://127.0.0.1:8089/files/visitor-guide.pdf", shadowOf(page).getLastLoadedUrl());

		// The //redirect/ path makes the page load the address that follows it, sent with the
		// app's user agent in an extra header.
		assertTrue(links.shouldOverrideUrlLoading(page, "http://127.0.0.1:8089//redirect/http://127.0.0.1:8089/images/floor.png"));
		assertEquals("http://127.0.0.1:8089/images/floor.png", shadowOf(page).getLastLoadedUrl());
		assertEquals(App.getUserAgent(), shadowOf(page).getLastAdditionalHttpHeaders().get("x-bally-useragent"));

		assertTrue(links.shouldOverrideUrlLoading(page, "dfmp://Search/boats"));
		Intent search = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("boats", search.getStringExtra("query"));

		// Returning false leaves the WebView to load the link itself.
		assertFalse("other links load in the page", links.shouldOverrideUrlLoading(page, "http://127.0.0.1:8089/images/floor.png"));
	}

	@Test
	public void theOlderUiHandsTheCategoryToTheHtmlScreenWhoseScanLinkHandsTheCodeBackToThePage() throws Exception {
		// The community tab makes the list hand the gallery category to the HTML screen and finish
		// itself.
		ListViewActivity list = Robolectric.buildActivity(ListViewActivity.class, new Intent(run.pager, ListViewActivity.class).putExtra("tab", "community")).setup().get();
		AppRun.until(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertTrue(list.isFinishing());
		Intent toHtml = shadowOf(list).getNextStartedActivity();
		assertEquals("gallery", toHtml.getStringExtra("category"));

		ActivityController<HTMLViewActivity> screen = Robolectric.buildActivity(HTMLViewActivity.class, toHtml).setup();
		HTMLViewActivity html = screen.get();
		WebView page = html.findViewById(R.id.htmlWebview);
		AppRun.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(PAGE));

		WebViewClient links = shadowOf(page).getWebViewClient();
		assertTrue(links.shouldOverrideUrlLoading(page, "dfmp://Search/boats"));
		assertEquals("boats", shadowOf(html).getNextStartedActivity().getStringExtra("query"));

		assertTrue(links.shouldOverrideUrlLoading(page, "gallery://qr"));
		Intent toScanner = shadowOf(html).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), toScanner.getComponent().getClassName());
		// Pausing and stopping the HTML screen stands in for leaving it while the scanner is open.
		screen.pause().stop();
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, toScanner).setup().get();
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("TICKET 0412");
		form.getChildAt(1).performClick();
		assertTrue(scanner.isFinishing());
		// When the HTML screen comes back, the scanned code is passed to the page as a JavaScript
		// call. The static barCode is then cleared, so the same code is not passed again.
		screen.restart().resume();
		assertEquals("javascript:getBarCodeResult(\"TICKET 0412\")", shadowOf(page).getLastLoadedUrl());
		assertNull(HTMLViewActivity.barCode);

		html.onBackPressed();
		AlertDialog close = AppRun.dialog();
		assertEquals("Do you want to close the application?", shadowOf(close).getMessage().toString());
		close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(html.isFinishing());
	}

	@Test
	public void aGalleryPageTheServerNoLongerHasLeavesThePageBlank() throws Exception {
		// Deleting the page file means the server no longer has the gallery page.
		assertTrue(new File(cold.data, "Content/gallery-page.html").delete());
		BottomNavigationMenuView sections = (BottomNavigationMenuView) ((BottomNavigationView) run.pager.findViewById(R.id.bottom_navigation)).getChildAt(0);
		sections.getChildAt(3).performClick();
		FragmentTabsPager pager = Robolectric.buildActivity(FragmentTabsPager.class, shadowOf(run.pager).getNextStartedActivity()).setup().get();
		WebView[] shown = new WebView[1];
		AppRun.until(() -> (shown[0] = visibleWebView(pager.findViewById(R.id.pager))) != null);
		// About two seconds of idling the main looper in 20 ms steps, so a late page load would be
		// caught by the check below.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNull(shadowOf(shown[0]).getLastLoadDataWithBaseURL());
	}

	/** The WebView shown in the pager's current page, if any. */
	static WebView visibleWebView(View v) {
		// isShown also needs every ancestor to be visible. The search is depth-first and returns
		// the first match, or null if there is none.
		if (v instanceof WebView && v.isShown())
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = visibleWebView(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}
}
