// Stand-in for custom.android.support.v4.app.ExpandableListFragment (not published): a support-library
// Fragment that, like ListFragment, hosts an ExpandableListView with an empty-text view over it. Its
// view is built in code, so it needs no resources.
package custom.android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ExpandableListFragment extends Fragment implements ExpandableListView.OnChildClickListener {
	private ExpandableListView mList;
	private TextView mEmptyView;

	/** A FrameLayout holding the list and its empty text; callers add views beside the list. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		FrameLayout root = new FrameLayout(context);
		mEmptyView = new TextView(context);
		mEmptyView.setGravity(Gravity.CENTER);
		mList = new ExpandableListView(context);
		mList.setId(android.R.id.list);
		mList.setEmptyView(mEmptyView);
		mList.setOnChildClickListener(this);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick((ListView) parent, view, position, id);
			}
		});
		root.addView(mEmptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(mList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}

	@Override
	public void onDestroyView() {
		mList = null;
		mEmptyView = null;
		super.onDestroyView();
	}

	/** The list, or null while the fragment has no view. */
	public ExpandableListView getExpandableListView() {
		return mList;
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		mList.setAdapter(adapter);
	}

	public void setEmptyText(CharSequence text) {
		mEmptyView.setText(text);
	}

	/** Called for a click on a header or footer row, which are neither group nor child. */
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}
}
