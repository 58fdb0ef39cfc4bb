package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;

import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class PasskeysTest {
	private static final String PREVIEW = "  Members' preview night";

	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	/** Types the key into the passkey editor that from opened and taps Save; gives back the editor. */
	static Activity enter(Activity from, String key) throws Exception {
		Activity editor = Tools.open(from);
		((EditText) editor.findViewById(R.id.KeyText)).setText(key);
		editor.findViewById(R.id.back).performClick();
		return editor;
	}

	/** Switches the main screen to the Events section and gives back its first category's (Concerts') rows. */
	static List<String> concerts(AppRun run) throws Exception {
		BottomNavigationMenuView sections = (BottomNavigationMenuView) ((BottomNavigationView) run.pager.findViewById(R.id.bottom_navigation)).getChildAt(0);
		sections.getChildAt(1).performClick();
		run.follow(run.pager);
		return run.rows();
	}

	@Test
	public void passkeysAddedOrEditedInTheBriefcaseOrByActionUrlsReachTheServerAndUnlockTheirItem() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		assertFalse(concerts(run).contains(PREVIEW));
		Activity tools = Tools.briefcase(run, "Member codes");
		assertEquals(Arrays.asList("WELCOME"), Tools.rows(tools));

		Tools.tapMenu(tools, true);
		Activity editor = enter(tools, "LAKESID");
		assertEquals("Enter Member code", ((EditText) editor.findViewById(R.id.KeyText)).getHint().toString());
		assertEquals("Member code LAKESID saved", ShadowToast.getTextOfLatestToast());
		Tools.back(tools);
		Tools.tapRow(tools, 1);
		enter(tools, "LAKESIDE");
		Tools.back(tools);
		assertEquals(Arrays.asList("WELCOME", "LAKESIDE"), Tools.rows(tools));
		assertTrue(concerts(run).contains(PREVIEW));

		Tools.tick(tools, 1);
		Tools.tapMenu(tools, false);
		assertEquals("Remove \"LAKESIDE\"?", Tools.confirm());
		assertEquals(Arrays.asList("WELCOME"), Tools.rows(tools));
		assertFalse(PasskeysManager.getInstance().havePasskey("LAKESIDE"));

		// an entry's page hands a key over (dfmp://Passkey/Add/<key>): the main screen comes back with its item
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Passkey/Add/LAKESIDE");
		assertEquals("Member code added", ShadowToast.getTextOfLatestToast());
		run.follow(run.pager);
		assertTrue(concerts(run).contains(PREVIEW));
		// a key held already is said to be so, by the older UI's helper too (a new key's toast: ActionUrlTest)
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Passkey/Add/LAKESIDE");
		assertEquals("This member code was already added", ShadowToast.getTextOfLatestToast());
		Activity listScreen = Robolectric.buildActivity(ListViewActivity.class,
				new Intent(run.pager, ListViewActivity.class).putExtra(ListViewActivity.CATEGORY_PARAM, "concerts")).setup().get();
		((BaseAppActivity) listScreen).getBaseAppActivityHelper().doAction(null, null, "dfmp://Passkey/Add/LAKESIDE");
		assertEquals("This member code was already added", ShadowToast.getTextOfLatestToast());

		// or asks for one to be typed (dfmp://Passkey); an empty one is refused
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Passkey");
		Activity editor2 = enter(run.pager, "  ");
		assertEquals("please enter a member code", ShadowToast.getTextOfLatestToast());
		((EditText) editor2.findViewById(R.id.KeyText)).setText("HARBOUR");
		editor2.findViewById(R.id.back).performClick();
		assertEquals(Arrays.asList("WELCOME", "LAKESIDE", "HARBOUR"), keys());

		// a hidden key is kept without a word, and the main screen comes back once the configuration has reloaded
		int toasts = ShadowToast.shownToastCount();
		shadowOf(run.pager).clearNextStartedActivities();
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Passkey/Add/hidden-centre%7C%7Clobby");
		AppRun.until(() -> shadowOf(run.pager).peekNextStartedActivity() != null);
		assertEquals(FragmentTabsPager.class.getName(), shadowOf(run.pager).peekNextStartedActivity().getComponent().getClassName());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals("hidden-centre%7C%7Clobby", keys().get(3));
		assertEquals(3, PasskeysManager.getInstance().getVisiblePasskeys().size());
	}

	static List<String> keys() {
		List<String> keys = new ArrayList<String>();
		for (Passkey passkey : PasskeysManager.getInstance().getAllPasskeys())
			keys.add(passkey.getKey());
		return keys;
	}
}
