/*
 * Builds a sample options menu of two submenus with placeholder item labels. The first submenu's
 * entry is shown in the action bar as an icon with text; the second only gets an icon. onCreate
 * sets no content view.
 */
package com.talreria.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

public class SubMenus extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// At creation, convert the first SubMenu into an actionbar action
		SubMenu m1 = menu.addSubMenu("Action Item");
		m1.add("Sample");
		m1.add("Menu");
		m1.add("Items");
		// getItem returns the item that represents the submenu in the parent menu, which is where
		// the icon and action flags go.
		MenuItem mi1 = m1.getItem();
		mi1.setIcon(R.drawable.ic_social_share);
		mi1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		SubMenu m2 = menu.addSubMenu("Overflow Item");
		m2.add("These");
		m2.add("Are");
		m2.add("Sample");
		m2.add("Items");
		// No setShowAsAction call is made for this item, so it keeps the default of never showing
		// as an action and stays in the overflow menu.
		MenuItem mi2 = m2.getItem();
		mi2.setIcon(R.drawable.ic_rate_star);

		return super.onCreateOptionsMenu(menu);
	}
}
