/*
 * Wires the add and delete actions to this activity's click handling and returns a chosen entry id
 * to the caller under the key CID, finishing the activity.
 */
package com.talreria.core.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talreria.core.R;
import com.talreria.core.ToolsActivity;
import com.talreria.core.model.ApplicationConfiguration;

public class TabletToolsActivity extends ToolsActivity {
	public static final String CID = "CID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.add_action).setOnClickListener(this);
		findViewById(R.id.delete_action).setOnClickListener(this);
	}

	@Override
	public void initUI(ApplicationConfiguration ac) {
		super.initUI(ac);
		// The add action is removed from the layout entirely when the adapter reports that adding
		// is impossible.
		findViewById(R.id.add_action).setVisibility(adapter.isAddingPossible() ? View.VISIBLE : View.GONE);
	}

	public void showEntry(String cid) {
		Intent data = new Intent();
		data.putExtra(CID, cid);

		setResult(RESULT_OK, data);
		finish();
	}
}
