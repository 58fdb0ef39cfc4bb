package com.talreria.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the content tests do and read on a screen: rows tapped, texts shown, the intents the app starts. */
final class Screens {

	/** Taps the shown list's row titled title, as a finger on the row does (through the list's click handling). */
	static void tap(AppRun run, String title) {
		ExpandableListView list = run.list();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			List<ContentHeader> headers = ((CategoryContent) adapter.getGroup(g)).getHeaders();
			for (int c = 0; c < headers.size(); c++)
				if (headers.get(c).getTitle().equals(title)) {
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.performItemClick(null, flat, 0);
					return;
				}
		}
		throw new AssertionError("no row " + title + " in " + run.rows());
	}

	/** The texts of the shown text views under root, in tree order. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root.getVisibility() != View.VISIBLE)
			return texts;
		if (root instanceof TextView && ((TextView) root).getText().length() > 0)
			texts.add(((TextView) root).getText().toString());
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		return texts;
	}

	/** The shown view under root whose text is text. */
	static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The next activity the app started (waiting for it), described: see describe. */
	static String next() throws InterruptedException {
		AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return describe(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Builds the next activity the app started, as the system would, and shows it. */
	static Activity startNext() throws Exception {
		AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	/** Forgets the activities started so far. */
	static void clearStarted() {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** "Class-or-action data {extra=value, ...}", a chooser as "chooser(<its intent>)". */
	static String describe(Intent intent) {
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
			return "chooser(" + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)) + ")";
		StringBuilder sb = new StringBuilder(intent.getComponent() != null
				? intent.getComponent().getClassName().replace("com.talreria.core.", "") : intent.getAction());
		if (intent.getComponent() != null && intent.getAction() != null)
			sb.append(' ').append(intent.getAction());
		if (intent.getData() != null)
			sb.append(' ').append(intent.getData());
		if (intent.getType() != null)
			sb.append(' ').append(intent.getType());
		Bundle extras = intent.getExtras();
		if (extras != null && !extras.isEmpty()) {
			List<String> pairs = new ArrayList<String>();
			for (String key : new TreeSet<String>(extras.keySet())) {
				Object v = extras.get(key);
				Object shown = v instanceof Object[] ? Arrays.toString((Object[]) v)
						: v == null || v instanceof CharSequence || v instanceof Number || v instanceof Boolean ? v : v.getClass().getSimpleName();
				pairs.add(key.replace("android.intent.extra.", "") + "=" + shown);
			}
			sb.append(' ').append(pairs);
		}
		return sb.toString();
	}
}
