package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.tools.AppSharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ActionUrlTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	@Test
	public void everyVerbOfBothHelpersDoesWhatItSaysAndIsReported() throws Exception {
		// the welcome popup was seen on an earlier start (else, 2 s in, it would show among the verbs' dialogs)
		AppSharedPreferences.Macroview.setContentIdViewed("welcome-hello");
		AppRun.launch().answerLocation(true);
		// the helpers' hosts: an entry screen of each UI, the page a link is tapped in
		MVLBaseAppActivity newUi = open(EntryViewFragmentActivity.class);
		BaseAppActivity oldUi = open(EntryViewActivity.class);
		// Prefixes shared by many expected outcomes: the tab pager started with extras, and a VIEW
		// intent for a file under the server's files path.
		String tabs = "FragmentTabsPager [category=";
		String view = "android.intent.action.VIEW http://127.0.0.1:8089/files/";
		// url, what BaseAppActivityFragmentHelper does (new UI), what BaseAppActivityHelper does (old UI); "-": not asked
		String[][] verbs = {
				{ "tel:5550123", "nothing seen", "nothing seen" },
				{ "tel:+15550123456", "android.intent.action.DIAL tel:+15550123456", "android.intent.action.DIAL tel:+15550123456" },
				{ "dfmp://Dial/5550123", "android.intent.action.DIAL tel:5550123", "android.intent.action.DIAL tel:5550123" },
				{ "dfmp://Email/to=desk%40quillmere.example&subject=Tickets&body=Two+please",
						"chooser(android.intent.action.SEND plain/text [EMAIL=[desk@quillmere.example], SUBJECT=Tickets, TEXT=Two please])",
						"chooser(android.intent.action.SEND plain/text [EMAIL=[desk@quillmere.example], SUBJECT=Tickets, TEXT=Two please])" },
				{ "dfmp://Email/to=desk%40quillmere.example&subject&body=Two+please",
						"chooser(android.intent.action.SEND plain/text [EMAIL=[desk@quillmere.example], SUBJECT=null, TEXT=Two please])",
						"chooser(android.intent.action.SEND plain/text [EMAIL=[desk@quillmere.example], SUBJECT=null, TEXT=Two please])" },
				{ "dfmp://SMS/to=5550123&body=Hello", "chooser(android.intent.action.SENDTO sms:5550123 [sms_body=Hello])",
						"chooser(android.intent.action.SENDTO sms:5550123 [sms_body=Hello])" },
				{ "sms:5550123", "chooser(android.intent.action.SENDTO sms:5550123 [sms_body=null])",
						"chooser(android.intent.action.SENDTO sms:5550123 [sms_body=null])" },
				{ "dfmp://Download/http://127.0.0.1:8089/files/visitor-guide.pdf", "dialog " + newUi.getString(R.string.item_queued), "-" },
				{ "dfmp://Download/http://127.0.0.1:8089/files/ferry.txt", "-", "dialog " + newUi.getString(R.string.item_queued) },
				{ "dfmp://Browser/http://127.0.0.1:8089/files/ferry.txt", view + "ferry.txt", view + "ferry.txt" },
				{ "dfmp://EmbeddedVideo/http://127.0.0.1:8089/files/clip.mp4", view + "clip.mp4", view + "clip.mp4" },
				{ "dfmp://Redirect/http://127.0.0.1:8089/files/ferry.txt", "not handled", "not handled" },
				{ "dfmp://InBrowserUrlRedirect/http://127.0.0.1:8089/files/ferry.txt", "not handled", "not handled" },
				{ "dfmp://ContentList/exhibitions", tabs + "exhibitions, item_position=1, tag=exhibitions]", "ListViewActivity [category=exhibitions, tab=null]" },
				{ "dfmp://ContentGroup/cafes", tabs + "cafes, item_position=2, tag=cafes]", "not handled" },
				{ "dfmp://PushTag/TagChange?news=1", "nothing seen", "nothing seen" },
				{ "dfmp://Content/here-parking", "EntryViewFragmentActivity [entryId=here-parking]", "EntryViewActivity [entryId=here-parking]" },
				{ "dfmp://Item/7", "com.evnerel.sgp4f.UnityPlayerUniter", "EntryViewActivity [entryId=7]" },
				{ "dfmp://Map/here-map", tabs + "here-map, group_position=1, isMap=true, item_position=2, tag=venue-map]", "MapActivityForKindle [itemId=here-map]" },
				{ "dfmp://MapList/getting-here", "MapActivityForKindle [listId=getting-here]", "MapActivityForKindle [listId=getting-here]" },
				{ "dfmp://Search/terrace", "FragmentTabsPager android.intent.action.SEARCH [query=terrace]",
						"FragmentTabsPager android.intent.action.SEARCH [query=terrace]" },
				{ "dfmp://Rate", "dialog Rate this", "dialog Rate this" },
				{ "dfmp://Bookmark", "toast Bookmark added", "toast This is already bookmarked" },
				{ "dfmp://PhotoShare/", "ImageThumbnailsActivity", "ImageThumbnailsActivity" },
				{ "dfmp://Note", "EditNotesActivity [note=Note]", "EditNotesActivity [note=Note]" },
				{ "dfmp://Calendar/Add/start=2030-06-14 19:30:00&end=2030-06-14 22:00:00&title=Evening strings&location=Hall A",
						"chooser(android.intent.action.EDIT vnd.android.cursor.item/event [beginTime=*, endTime=*, eventLocation=Hall A, title=Evening strings])", "-" },
				{ "dfmp://Calendar/Add/start=06142030T19:30:00Z&end=06142030T22:00:00Z&location=Hall+A&title=Evening+strings", "-",
						"chooser(android.intent.action.EDIT vnd.android.cursor.item/event [beginTime=1907695800000, endTime=1907704800000, eventLocation=Hall A, title=Evening strings])" },
				{ "dfmp://Passkey/Add/LAKESIDE", "FragmentTabsPager + toast Member code added", "-" },
				{ "dfmp://Passkey/Add/MARINA", "-", "ListViewActivity + toast Member code added" },
				{ "dfmp://Passkey", "EditPasskeyActivity [passkey=Passkey]", "EditPasskeyActivity [passkey=Passkey]" },
				{ "dfmp://Briefcase", "FragmentTabsPager [openBriefcase=true]", "nothing seen" },
				{ "dfmp://GameTotalBlast", "nothing seen", "nothing seen" },
				{ "dfmp://Zappar", "nothing seen", "not handled" },
				{ "dfmp://Unknown/1", "not handled", "not handled" } };
		// Counts every helper call actually made, skipping "-" cells; the wait below expects
		// exactly this many AddAction reports, so even unhandled calls are reported.
		int asked = 0;
		for (String[] verb : verbs) {
			if (!verb[1].equals("-")) {
				// Each call passes null, the content id "here-hours" and the url; that id returns
				// as cid in the report checked below.
				assertMatches(verb[0], verb[1], outcome(() -> newUi.getBaseAppActivityHelper().doAction(null, "here-hours", verb[0])));
				asked++;
			}
			if (!verb[2].equals("-")) {
				assertMatches(verb[0], verb[2], outcome(() -> oldUi.getBaseAppActivityHelper().doAction(null, "here-hours", verb[0])));
				asked++;
			}
		}
		// Copied to an effectively final local so the lambda below can capture it.
		int calls = asked;
		// Polls until both counts are reached rather than checking once; the PushTag row runs
		// under both helpers, hence two ChangeTags requests.
		AppRun.until(() -> cold.server.recorded("Content/AddAction").size() == calls && cold.server.recorded("Push/ChangeTags").size() == 2);
		// The tel row's report carries the content id, an empty gid and the url percent-encoded,
		// with "+" as %2B.
		assertTrue(cold.server.recorded("Content/AddAction").stream().anyMatch(r -> r.contains("&cid=here-hours&gid=&dfmp=tel%3A%2B15550123456&")));
		// The tag request holds a 36-character hex-and-dash id, then the news=1 pair from the
		// PushTag url's query, then pk.
		assertTrue(cold.server.recorded("Push/ChangeTags").get(0).matches("GET /ContentService/Push/ChangeTags\\?i=[-0-9a-f]{36}&news=1&pk=.*"));
		// Each Passkey/Add verb ran under just one helper, so finding both codes shows each helper
		// saved its own.
		assertTrue(PasskeysManager.getInstance().havePasskey("LAKESIDE") && PasskeysManager.getInstance().havePasskey("MARINA"));
	}

	private static void assertMatches(String url, String expected, String actual) {
		// Each literal piece between "*" is quoted and joined with [0-9]+, so "a*b" becomes
		// \Qa\E[0-9]+\Qb\E; limit -1 keeps empty end pieces, so a leading or trailing "*" still
		// demands digits.
		StringBuilder regex = new StringBuilder();
		for (String part : expected.split("\\*", -1))
			regex.append(regex.length() == 0 ? "" : "[0-9]+").append(Pattern.quote(part));
		assertTrue(url + "\nexpected: " + expected + "\nbut was:  " + actual, actual.matches(regex.toString()));
	}

	private static <T extends Activity> T open(Class<T> entryScreen) throws Exception {
		// The entry screen shows content "here-hours", and open returns only once its WebView has
		// been given data through loadDataWithBaseURL.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), entryScreen).putExtra("entryId", "here-hours");
		T entry = Robolectric.buildActivity(entryScreen, intent).setup().get();
		WebView page = entry.findViewById(R.id.contentWebView);
		AppRun.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		return entry;
	}

	/** What doAction did: "not handled", or the screens started, toasts and dialogs shown, or "nothing seen". */
	private static String outcome(BooleanSupplier doAction) throws Exception {
		Screens.clearStarted();
		// Toast count and latest dialog are taken before the call, so only toasts and dialogs this
		// call adds are reported.
		int toasts = ShadowToast.shownToastCount();
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean handled = doAction.getAsBoolean();
		// Idling the main looper runs work the action posted before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> seen = new ArrayList<String>();
		// Drains every started-activity intent in order, describing each through Screens.describe.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			seen.add(Screens.describe(started));
		if (ShadowToast.shownToastCount() > toasts)
			seen.add("toast " + ShadowToast.getTextOfLatestToast());
		Dialog shown = ShadowDialog.getLatestDialog();
		// A dialog counts only if it differs from the one before the call; alert dialogs are
		// described by message, others by title.
		if (shown != dialog && shown != null)
			seen.add("dialog " + (shown instanceof AlertDialog ? shadowOf((AlertDialog) shown).getMessage() : shadowOf(shown).getTitle()));
		// Handled with a screen and a toast gives "FragmentTabsPager + toast Member code added",
		// handled with nothing gives "nothing seen", and unhandled gives "not handled", followed
		// by the list when anything showed.
		return !handled ? "not handled" + (seen.isEmpty() ? "" : " " + seen) : seen.isEmpty() ? "nothing seen" : String.join(" + ", seen);
	}
}
