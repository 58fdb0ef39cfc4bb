/*
 * Lists the visible passkeys from the shared PasskeysManager in the tools pane and sends add and
 * edit actions to EditPasskeyActivity. The list is a snapshot taken at construction and replaced
 * only by update(), so getCount, getItem and getView all read that snapshot. Removing an item
 * deletes it through the manager and from the snapshot. Adding, or clicking an item, starts the
 * edit screen with the passkey as an extra, where null means a new one.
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
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.util.List;

/**
 * Item adapter for tools pane list
 */
public class TabletPasskeysListFragmentAdapter extends TabletBaseToolsFragmentAdapter {

    /**
     * Snapshot of visible passkeys; list view positions index into it directly.
     */
    private List<Passkey> passkeys;
    private ApplicationConfiguration ac;

    public PasskeysManager getPasskeysManager() {
        return PasskeysManager.getInstance();
    }

    public TabletPasskeysListFragmentAdapter(TabletToolsFragmentActivity toolsFragmentActivity) {
        super(toolsFragmentActivity);
        passkeys = getPasskeysManager().getVisiblePasskeys();
        ac = toolsFragmentActivity.getApplicationConfiguration();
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
        // Ids are plain positions, so they shift after a removal: the row at position 3 has id 2
        // once an earlier row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class supplies the row from the tools_item layout; only the title is shown, and
        // the summary is hidden.
        LinearLayout rv = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);

        TextView summary = (TextView) rv.findViewById(R.id.summary);
        summary.setVisibility(View.GONE);

        Passkey passkey = getItem(position);

        TextView title = (TextView) rv.findViewById(R.id.title);
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));

        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        if (tf != null)
            title.setTypeface(tf);
        // A configured size of 0 keeps the layout's own text size.
        if(ac.getTableCellPrimaryFontPoints() != 0) {
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }

        CheckBox mcb = (CheckBox) rv.findViewById(R.id.check);

        title.setText(passkey.getKey());
        mcb.setVisibility(View.VISIBLE);

        return rv;
    }

    @Override
    public boolean isAddingPossible() {
        return true;
    }

    @Override
    public void addNew(){
        editKey(null);
    }

    public void editKey(Passkey passkey){
        Intent i = new Intent(getToolsActivity(), EditPasskeyActivity.class);
        // A null passkey is how addNew asks the editor for a new entry.
        i.putExtra("passkey", passkey);
        getToolsActivity().startActivity(i);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        editKey(getItem(position));
    }

    @Override
    public void update() {
        passkeys = getPasskeysManager().getVisiblePasskeys();
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(Integer position) {
        // Looks up the object first so the manager and the snapshot drop the same passkey; the
        // view is not refreshed here.
        Passkey passkey = getItem(position);
        getPasskeysManager().removePasskey(passkey);
        passkeys.remove(passkey);
    }

    @Override
    public String getSelectedEntryName() {
        // Reads only the first checked position, so at least one item must be checked or get(0)
        // fails.
        Integer sel = getCheckedItems().get(0);
        return getItem(sel).getKey();
    }
}
