/*
 * Runs the app under Robolectric with a cold start that is given ServerData::copy. Each screen is
 * followed the way taps would lead: the intent an activity's shadow recorded is turned into the
 * next activity with Robolectric.buildActivity. Photos are small one-colour JPEGs written into a
 * photoshare folder under external storage. The tests check the numbered file name each new
 * picture takes and which file a delete removes. A small content provider registered under the
 * MediaStore authority answers the camera path, and shown finds the view actually on screen inside
 * a pager.
 */
package com.talreria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talreria.core.model.CategoryContent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Community section's tweets and postcards, the photo-share screens and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class TemplatesAndPhotosTest {
	// The two picture URLs the postcard set lists on the local test server; the postcard test
	// collects them into a set, so their order on screen is not checked.
	private static final String TEAL = "http://127.0.0.1:8089/images/thumb-teal.png";
	private static final String GOLD = "http://127.0.0.1:8089/images/thumb-gold.png";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart(ServerData::copy);
	private AppRun run;
	// The folder the photo-share screens read and write; photo() creates it, and the tests check
	// file names and bytes in it directly rather than through the screens.
	private final File photos = new File(Environment.getExternalStorageDirectory(), "photoshare");

	@Before
	public void startTheApp() throws Exception {
		// Each test starts from a fresh launch, and run.pager is the main screen it works from.
		run = AppRun.launch().answerLocation(true);
	}

	@Test
	public void aFeedCategoryShowsItsLatestTweetAndThePostcardsItemOpensItsPicturesToPickFrom() throws Exception {
		// The fourth bottom-navigation item starts a new pager activity; it is built from the
		// recorded intent and kept as run.pager so later lookups hit the new screen.
		BottomNavigationMenuView sections = (BottomNavigationMenuView) ((BottomNavigationView) run.pager.findViewById(R.id.bottom_navigation)).getChildAt(0);
		sections.getChildAt(3).performClick();
		run.pager = Robolectric.buildActivity(FragmentTabsPager.class, shadowOf(run.pager).getNextStartedActivity()).setup().get();
		((ViewPager) run.pager.findViewById(R.id.pager)).setCurrentItem(1);
		// The feed rows appear only after loading, so AppRun.until waits until at least one shows.
		AppRun.until(() -> !run.rows().isEmpty());
		assertEquals("a name is cut at its first '&'; a feed that can't be read has no posts", Arrays.asList("From the jetty", "  quillmere",
				"From the pier", "  No Posts Found", "Send a card", "  Lakeside postcards"), run.rows());
		// A ViewPager keeps neighbouring pages' views attached too, so shown picks the list whose
		// views are actually visible.
		ExpandableListView list = shown(run.pager.findViewById(R.id.pager), ExpandableListView.class);
		assertEquals("Morning swim at the jetty, water 19 degrees.", ((CategoryContent) list.getExpandableListAdapter().getGroup(0)).getHeaders().get(0).getSummary());

		// Flat positions count groups and children alike: 0 and 1 are the jetty group and its
		// child, 2 and 3 the pier, 4 and 5 the card group and its child, so 5 is the postcards
		// item.
		list.performItemClick(null, 5, 0);
		Intent toTemplates = shadowOf(run.pager).getNextStartedActivity();
		assertEquals("lake-postcards", toTemplates.getStringExtra(TemplateActivity.POSTCARD_ID));
		TemplateActivity templates = Robolectric.buildActivity(TemplateActivity.class, toTemplates).setup().get();
		LinearLayout pictures = templates.findViewById(R.id.templates);
		// The pictures are added to the layout one by one as they load, so the test waits until
		// both are there before clicking.
		AppRun.until(() -> pictures.getChildCount() == 2);
		Set<String> picked = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			assertTrue(((ImageView) pictures.getChildAt(i)).getDrawable() != null);
			pictures.getChildAt(i).performClick();
			Intent toPostcard = shadowOf(templates).getNextStartedActivity();
			assertEquals(PostcardActivity.class.getName(), toPostcard.getComponent().getClassName());
			// The extra is trimmed before it is compared with the URL constants.
			picked.add(toPostcard.getStringExtra("imageURL").trim());
		}
		assertEquals(new HashSet<String>(Arrays.asList(TEAL, GOLD)), picked);
	}

	@Test
	public void aThumbnailOpensFullScreenWhereThePhotoIsSharedByMailOrDeleted() throws Exception {
		photo("1.jpg", Color.RED);
		photo("2.jpg", Color.BLUE);
		// doAction with the PhotoShare address returns true and starts the thumbnails screen,
		// which is then built from the intent the pager recorded.
		assertTrue(run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://PhotoShare/"));
		Activity thumbnails = Robolectric.buildActivity(ImageThumbnailsActivity.class, shadowOf(run.pager).getNextStartedActivity()).setup().get();
		GridView grid = shown(thumbnails.getWindow().getDecorView(), GridView.class);
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 is the second thumbnail; the delete check below shows it is 2.jpg.
		grid.performItemClick(null, 1, 1);
		FullScreen full = Robolectric.buildActivity(FullScreen.class, shadowOf(thumbnails).getNextStartedActivity()).setup().get();
		assertTrue(((ImageView) full.findViewById(R.id.fullimageView)).getDrawable() != null);

		full.findViewById(R.id.sharePhoto).performClick();
		// The share dialog lists three choices, and the third, index 2, leads to mail.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The mail intent is started only after the share work is done, so the test waits for it
		// to be recorded.
		AppRun.until(() -> shadowOf(full).peekNextStartedActivity() != null);
		// The started intent wraps the actual send intent in EXTRA_INTENT, which is how
		// Intent.createChooser packs it.
		Intent mail = shadowOf(full).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Quillmere Pavilion:Photo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A photo from Quillmere Pavilion", mail.getStringExtra(Intent.EXTRA_TEXT));
		File shared = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The attached file is not 2.jpg itself: its name starts with photoshare, and it must not
		// be empty.
		assertTrue(shared.getName().startsWith("photoshare") && shared.length() > 0);

		// Delete removes the shown file, opens the thumbnails screen again and finishes the
		// full-screen view.
		full.findViewById(R.id.deletePhoto).performClick();
		assertFalse(new File(photos, "2.jpg").exists());
		assertEquals(ImageThumbnailsActivity.class.getName(), shadowOf(full).getNextStartedActivity().getComponent().getClassName());
		assertTrue(full.isFinishing());
	}

	@Test
	public void aPhotoAddedFromTheCameraOrTheGalleryTakesTheNextNumber() throws Exception {
		// With 1.jpg and 7.jpg present the next picture is 8.jpg: one above the highest number,
		// not the file count plus one.
		photo("1.jpg", Color.RED);
		photo("7.jpg", Color.BLUE);
		Intent show = new Intent(RuntimeEnvironment.getApplication(), FullScreen.class).putExtra("filename", new File(photos, "7.jpg").getPath());

		// The camera path reaches the MediaStore authority, so MediaScanner is registered there
		// before the screen is built.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		FullScreen full = Robolectric.buildActivity(FullScreen.class, show).setup().get();
		full.findViewById(R.id.btnAddPhotoFromFullScreen).performClick();
		// Choice 0 of the add-photo dialog is the camera; choice 1, used later, is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(full).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(new File(photos, "8.jpg"), new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// Removing 8.jpg leaves only 1.jpg and 7.jpg, so the gallery pick below again lands on
		// 8.jpg.
		new File(photos, "8.jpg").delete();
		// No result data is passed, as a camera that wrote to EXTRA_OUTPUT returns; the screen
		// then shows its toast and reopens the thumbnails.
		shadowOf(full).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals("New Image Captured", ShadowToast.getTextOfLatestToast());
		assertEquals(ImageThumbnailsActivity.class.getName(), shadowOf(full).getNextStartedActivity().getComponent().getClassName());

		File picked = tmp.newFile("beach.jpg");
		// beach.jpg is a copy of 1.jpg outside the photos folder, so equal lengths at the end show
		// its bytes went into 8.jpg.
		Files.copy(new File(photos, "1.jpg").toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A new FullScreen is built from the same intent because the previous one has already
		// moved on to the thumbnails screen.
		full = Robolectric.buildActivity(FullScreen.class, show).setup().get();
		full.findViewById(R.id.btnAddPhotoFromFullScreen).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(full).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(full).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(picked.length(), new File(photos, "8.jpg").length());
		assertTrue(full.isFinishing());
	}

	@Test
	public void aPhotoPickedWhileTheThumbnailsScreenWasRecreatedTakesTheNextNumber() throws Exception {
		photo("1.jpg", Color.RED);
		photo("2.jpg", Color.BLUE);
		// 1.jpg's bytes are kept so that an overwrite of the existing file would be caught.
		byte[] first = Files.readAllBytes(new File(photos, "1.jpg").toPath());
		File picked = tmp.newFile("beach.jpg");
		Files.copy(new File(photos, "2.jpg").toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertTrue(run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://PhotoShare/"));
		Intent show = shadowOf(run.pager).getNextStartedActivity();
		ActivityController<ImageThumbnailsActivity> thumbnails = Robolectric.buildActivity(ImageThumbnailsActivity.class, show).setup();
		// The add button is found by its label text, and clicking it starts the gallery pick for a
		// result.
		Screens.withText(thumbnails.get().getWindow().getDecorView(), thumbnails.get().getString(R.string.photoshare_add_photo)).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(thumbnails.get()).getNextStartedActivityForResult();

		Bundle state = new Bundle();
		// Saving state and then destroying the screen, as happens while another app is in front,
		// leaves only the bundle to rebuild from; the new one is created and started but not
		// resumed when the result arrives.
		thumbnails.pause().stop().saveInstanceState(state).destroy();
		Activity recreated = Robolectric.buildActivity(ImageThumbnailsActivity.class, show).create(state).start().get();
		shadowOf(recreated).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertArrayEquals(first, Files.readAllBytes(new File(photos, "1.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(photos, "3.jpg").toPath()));
	}

	@Test
	public void theBrowserLoadsItsUrlWithTheAppsHeadersAndKeepsLinksInside() throws Exception {
		String url = "http://127.0.0.1:8089/images/floor.png";
		BrowseActivity browser = Robolectric.buildActivity(BrowseActivity.class,
				new Intent(run.pager, BrowseActivity.class).putExtra(BrowseActivity.URL_PARAM, url)).setup().get();
		WebView page = browser.findViewById(R.id.contentWebView);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// The app's user agent is sent both as the extra x-bally-useragent header on the first
		// load and as the WebView's own user-agent string.
		assertEquals(App.getUserAgent(), shadowOf(page).getLastAdditionalHttpHeaders().get("x-bally-useragent"));
		assertEquals(App.getUserAgent(), page.getSettings().getUserAgentString());
		// A dialog shows while the page loads and is dismissed by the client's onPageFinished.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		assertFalse("loading ends", ShadowDialog.getLatestDialog().isShowing());
		// False from shouldOverrideUrlLoading lets the WebView load the link itself instead of
		// passing it elsewhere.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8089/images/header.png"));
	}

	// Writes a 64 by 48 JPEG of one colour at quality 90; mkdirs first, since the folder may not
	// exist yet in a fresh test.
	private void photo(String name, int color) throws Exception {
		photos.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(photos, name))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The system's media scanner as far as a camera intent's file output needs it: the file is its own entry. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// These operations return null or 0 and change nothing; only call and onCreate take
			// part in the tests.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The first shown view of this type under root. */
	static <T extends View> T shown(View root, Class<T> type) {
		// isShown is true only when the view and every ancestor are visible and attached, so a
		// matching view on a hidden page is passed over.
		if (type.isInstance(root) && root.isShown())
			return type.cast(root);
		// Depth-first in child order; a leaf ends the loop at once, and null is returned when no
		// shown match exists anywhere below.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = shown(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
