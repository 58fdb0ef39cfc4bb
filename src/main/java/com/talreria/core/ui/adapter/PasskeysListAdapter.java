/*
 * Lists the visible passkeys from the PasskeysManager singleton in a ToolsActivity. Each row shows
 * only the key text, styled from the ApplicationConfiguration, with the row checkbox visible. Both
 * adding and clicking open EditPasskeyActivity through editKey, with null for a new passkey.
 * Deletes go to the manager and then to the local list, and update() reloads the visible passkeys.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.EditPasskeyActivity;
import com.talreria.core.R;
import com.talreria.core.ToolsActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.util.List;

public class PasskeysListAdapter extends BaseToolsAdapter {
	
	private List<Passkey> passkeys;
	private ApplicationConfiguration ac;

	public PasskeysManager getPasskeysManager() {
		return PasskeysManager.getInstance();
	}
	
	public PasskeysListAdapter(ToolsActivity toolsActivity) {
		super(toolsActivity);
		// The passkeys are loaded once here and reloaded only by update().
		passkeys = getPasskeysManager().getVisiblePasskeys();
		ac = toolsActivity.getApplicationConfiguration();
	}

	@Override
	public int getCount() {
		return passkeys.size();
	}

	@Override
	public Passkey getItem(int position) {
		return passkeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift after a removal or a reload.
		return position;
	}

	@Override
	public boolean isAddingPossible() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);

		TextView summary = (TextView) view.findViewById(R.id.summary);
		// The shared row layout has a summary line, which passkey rows hide because they show only
		// the key.
		summary.setVisibility(View.GONE);

		Passkey passkey = getItem(position);

		TextView title = (TextView) view.findViewById(R.id.title);
		
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface typeface = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName()); 
		if (typeface != null) { 
             title.setTypeface(typeface);  
        }  
		// A configured size of 0 leaves the text size from the layout.
		if (ac.getTableCellPrimaryFontPoints() != 0){
			title.setTextSize((float)ac.getTableCellPrimaryFontPoints());
		}
		
		CheckBox icon = (CheckBox) view.findViewById(R.id.check);
		
		title.setText(passkey.getKey());

		// The checkbox is made visible on every row, including reused views.
		icon.setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public void addNew() {
		// Passing null opens the editor with no passkey, which is how a new one is added.
		editKey(null);
	}

	/**
	 * Edit the specified key.
	 * 
	 * @param passkey
	 *            the key.
	 */
	public void editKey(Passkey passkey) {
		Intent intent = new Intent(getToolsActivity(), EditPasskeyActivity.class);
		// The passkey, or null, is passed under the extra name "passkey"; this putExtra overload
		// needs Passkey to be Parcelable or Serializable.
		intent.putExtra("passkey", passkey);
		getToolsActivity().startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		Passkey passkey = getItem(position);
		editKey(passkey);
	}

	@Override
	public void update() {
		passkeys = getPasskeysManager().getVisiblePasskeys();
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(Integer index) {
		Passkey passkey = getItem(index);
		// The manager removes the passkey object first, then it is removed from the local list so
		// the count matches without a reload.
		getPasskeysManager().removePasskey(passkey);
		passkeys.remove(passkey);
	}

	@Override
	public String getSelectedEntryName() {
		// Uses the key of the first checked row and requires at least one checked row.
		return getItem(getCheckedItems().get(0)).getKey();
	}
}
