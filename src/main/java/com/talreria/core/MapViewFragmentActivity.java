/*
 * Holds MVLMapFragment, which stacks a MapView over a two-line list of content headers, giving the
 * map two thirds of the height and the list one third. onCreateView builds both views;
 * onActivityCreated then asks the resource manager for a category content list or a single map
 * item, depending on the arguments, and each loader callback passes its headers to showItems.
 * showItems moves to the UI thread, replaces the items list that the adapter reads, and pins the
 * same headers on the map. The fragment forwards its lifecycle calls to the MapView, which needs
 * them in order to draw and to release the map.
 */
package com.talreria.core;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.MapItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the map page that the tab pagers show for a "Map" category.
 */
public class MapViewFragmentActivity {

	/**
	 * The map with its items listed under it: the items of the list "map_list_category" if given,
	 * else the map item "category" ("Map-Default" when absent), pinned on the map as the tablet's map pane pins
	 * them. A tap on an item opens its entry.
	 */
	public static class MVLMapFragment extends Fragment {

		private static final String TAG = "MVLMapFragment";
		private static final String DEFAULT_MAP = "Map-Default";
		/**
		 * The adapter is built over this list, so showItems changes the list in place and then
		 * notifies the adapter.
		 */
		private final ArrayList<ContentHeader> items = new ArrayList<ContentHeader>();
		private ArrayAdapter<ContentHeader> adapter;
		private MapView mapView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout root = new LinearLayout(getActivity());
			root.setOrientation(LinearLayout.VERTICAL);
			View map = inflater.inflate(R.layout.map_view, root, false);
			mapView = (MapView) map.findViewById(R.id.mapView);
			// The MapView gets onCreate with the saved state before any of the lifecycle calls
			// forwarded below.
			mapView.onCreate(savedInstanceState);
			// Zero heights with weights 2 and 1 split the height two to one between the map and
			// the list.
			root.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));

			adapter = new ArrayAdapter<ContentHeader>(getActivity(), android.R.layout.simple_list_item_2,
					android.R.id.text1, items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// super.getView inflates or reuses the row and fills text1 from toString; the
					// next two lines overwrite it with the title and add the summary.
					View row = super.getView(position, convertView, parent);
					((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
					((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getSummary());
					return row;
				}
			};
			ListView list = new ListView(getActivity());
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// A tap opens the item's entry by content id through the host activity, which has
				// to be an MVLBaseAppActivity.
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					((MVLBaseAppActivity) getActivity()).showEntry(false, items.get(position).getCid());
				}
			});
			root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			return root;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Without arguments both keys read null, which leads to the default map item.
			Bundle args = getArguments() != null ? getArguments() : new Bundle();
			final MVLBaseAppActivity activity = (MVLBaseAppActivity) getActivity();
			String listKey = args.getString(FragmentTabsPager.MAP_LIST_PARAM);
			String category = args.getString(FragmentTabsPager.CATEGORY_PARAM);
			try {
				// A list key takes precedence over the category.
				if (listKey != null) {
					BaseAppHelper.getResourceManager().getCategoryContentList(activity.getApplicationConfiguration(),
							activity.getSessionId(false), listKey, false, null,
							new XmlResourceLoadedCallback<CategoryContentList>() {
								@Override
								public void xmlResourceLoaded(CategoryContentList list) {
									ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();
									// A null result still reaches showItems as an empty list,
									// clearing the items and pins.
									if (list != null) {
										// Headers of every content group are joined in list order.
										for (CategoryContent content : list.getCategoryContent()) {
											headers.addAll(content.getHeaders());
										}
									}
									showItems(activity, headers);
								}
							});
				} else {
					BaseAppHelper.getResourceManager().getMapItem(activity.getSessionId(false),
							category != null ? category : DEFAULT_MAP, new XmlResourceLoadedCallback<MapItem>() {
								@Override
								public void xmlResourceLoaded(MapItem mapItem) {
									ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();
									if (mapItem != null) {
										headers.add(mapItem.getContentHeader());
									}
									showItems(activity, headers);
								}
							});
				}
			} catch (Exception e) {
				// Failures while starting the load are only logged, and the list stays as it was.
				Log.e(TAG, "Unable to load the map items", e);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			mapView.onStart();
		}

		@Override
		public void onResume() {
			super.onResume();
			mapView.onResume();
		}

		@Override
		public void onPause() {
			// Pause, stop and destroy reach the map before the fragment's own handling, the
			// reverse of the order used for start and resume.
			mapView.onPause();
			super.onPause();
		}

		@Override
		public void onStop() {
			mapView.onStop();
			super.onStop();
		}

		@Override
		public void onDestroyView() {
			// The map is destroyed with the view hierarchy that onCreateView built around it.
			mapView.onDestroy();
			super.onDestroyView();
		}

		/**
		 * The loaders call back off the UI thread.
		 */
		private void showItems(Activity activity, final List<ContentHeader> headers) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A callback that arrives after the fragment is detached changes nothing.
					if (isAdded()) {
						items.clear();
						items.addAll(headers);
						adapter.notifyDataSetChanged();
						// The same headers become the map's pins.
						TabletMapViewFragment.showPins(mapView, headers);
					}
				}
			});
		}
	}
}
