/*
 * Has the same passkey list behaviour as PasskeysListAdapter, but is built on the fragment-based
 * tools adapter and a ToolsFragmentActivity. Rows show only the styled key with the checkbox
 * visible. Adding and clicking both go through editKey to EditPasskeyActivity, with null standing
 * for a new passkey. Removal updates the PasskeysManager and then the local list, and update()
 * reloads the visible passkeys and redraws.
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
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.util.List;

public class PasskeysListFragmentAdapter extends BaseToolsFragmentAdapter {
	
	private List<Passkey> passkeys;
	private ApplicationConfiguration ac;
	public PasskeysManager getPasskeysManager() {
		return PasskeysManager.getInstance();
	}	
	
	public PasskeysListFragmentAdapter(ToolsFragmentActivity toolsActivity) {
		super(toolsActivity);
		// The visible passkeys are read once here; changes made elsewhere appear only after
		// update().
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
		// Positions act as ids, so an id is not stable once items are removed or reloaded.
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
		// The summary view in the row layout is hidden because a passkey row shows its key alone.
		summary.setVisibility(View.GONE);

		Passkey passkey = getItem(position);

		TextView title = (TextView) view.findViewById(R.id.title);

		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface typeface = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		if (typeface != null) {
             title.setTypeface(typeface);  
        }  
		// A configured size of 0 keeps the layout's own text size.
		if (ac.getTableCellPrimaryFontPoints() != 0){
			title.setTextSize((float)ac.getTableCellPrimaryFontPoints());
		}
				
		CheckBox icon = (CheckBox) view.findViewById(R.id.check);
		
		title.setText(passkey.getKey());

		// The checkbox is set visible each time, so a reused row never keeps it hidden.
		icon.setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public void addNew() {
		// Null makes the editor start with no existing passkey.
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
		// The extra name "passkey" carries the chosen passkey, or null; Passkey must be Parcelable
		// or Serializable for this putExtra call.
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
		// The passkey is deleted in the manager before it is dropped from the local list, which
		// keeps getCount() in step without reloading.
		getPasskeysManager().removePasskey(passkey);
		passkeys.remove(passkey);
	}

	@Override
	public String getSelectedEntryName() {
		// Reads the first checked position, so a row must be checked first.
		return getItem(getCheckedItems().get(0)).getKey();
	}
}
