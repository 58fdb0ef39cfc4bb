/*
 * Shows map pins in a tablet pane. onActivityCreated passes the fragment arguments to
 * initializeMap, which reads the item and list keys and starts showPins. showPins loads either a
 * category content list or a single map item through the resource manager, moves to the UI thread
 * and hands the headers to the static showPins, which places them once the MapView's map is ready.
 * The view is inflated once and reused. The start, resume, pause, stop and destroy callbacks are
 * forwarded to the MapView, so onCreateView must have set it first.
 */
package com.talreria.core.tablet.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.MVLBaseAppActivity;
import com.talreria.core.R;
import com.talreria.core.TabletFragmentTabsPager;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.MapItem;
import com.talreria.core.resources.PinManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Map pane for tablets that loads the application configuration, sizes itself to a fixed width
 * and pins the map item or the items of a map list.
 */
public class TabletMapViewFragment extends Fragment implements BaseAppHelper.ApplicationConfigurationCallbackHandler, LocationListener {
	/**
	 * Map item id loaded when no item id was given.
	 */
	public static final String DEFAULT_MAP = "Map-Default";
	public static final String MAP_MODE = "Map";
	public static final String SATELLITE_MODE = "Satellite";
	public static final String HYBRID_MODE = "Hybrid";

	public static final String TAB_PARAM = "tab";
	public static final String LIST_ID_PARAM = "listId";
	public static final String ITEM_ID_PARAM = "itemId";
	private static String TAG = "TabletMapViewFragment";

	String itemId;
	String listId;

	private View mMapViewContainer = null;
	private MapView mMapView;
	private ApplicationConfiguration ac;

	/**
	 * Last fragment made by newInstance; getInstance returns it, or null before the first call.
	 */
	public static TabletMapViewFragment _instance;

	/**
	 * Pixel width given to the map container in onCreateView, through LinearLayout params.
	 */
	public int fragmentWidth = 730;
	boolean[] layers = new boolean[3];

	PinManager getPinManager() {
		return PinManager.getInstance();
	}

	public static TabletMapViewFragment newInstance(int num) {
		TabletMapViewFragment f = new TabletMapViewFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", num);
		f.setArguments(args);

		_instance = f;

		return f;
	}

	public static TabletMapViewFragment getInstance() {
		return _instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The keys the adding caller handed over; without them itemId and listId stay null.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		initializeMap(args);
	}

	/**
	 * itemId comes from "category" and listId from "map_list_category". If no configuration is
	 * loaded yet, one is requested, but its callback only stores it, so showPins runs at once
	 * either way.
	 */
	public void initializeMap(Bundle bundle) {
		ac = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration();
		itemId = bundle.getString("category");
		listId = bundle.getString("map_list_category");
		if (ac == null) {
			BaseAppHelper.ApplicationConfigurationCallbackHandler mapListener = new BaseAppHelper.ApplicationConfigurationCallbackHandler() {

				@Override
				public void onResult(ApplicationConfiguration ac) {
					try {
						TabletMapViewFragment.this.ac = ac;
					} catch (Exception e) {
						Utils.sendExceptionToDeveloper(TabletMapViewFragment.this.getActivity(), e);
					}

				}
			};
			((MVLBaseAppActivity) getActivity()).getApplicationConfiguration(mapListener);
		}
		showPins();
	}

	/**
	 * Pins the map item itemId ("Map-Default" when none), or each item of the list listId, and
	 * centres the map on the first pin at the entry pane's map zoom.
	 */
	private void showPins() {
		final MVLBaseAppActivity activity = (MVLBaseAppActivity) getActivity();
		try {
			// A list id takes precedence: every header of every content block is pinned, and a
			// null list pins nothing.
			if (listId != null) {
				BaseAppHelper.getResourceManager().getCategoryContentList(activity.getApplicationConfiguration(),
						activity.getSessionId(false), listId, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
							@Override
							public void xmlResourceLoaded(CategoryContentList list) {
								ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();
								if (list != null) {
									for (CategoryContent content : list.getCategoryContent()) {
										headers.addAll(content.getHeaders());
									}
								}
								showPins(activity, headers);
							}
						});
			} else {
				// Falls back to DEFAULT_MAP when itemId is null; a null item yields an empty list,
				// which only clears the map.
				BaseAppHelper.getResourceManager().getMapItem(activity.getSessionId(false), itemId != null ? itemId : DEFAULT_MAP,
						new XmlResourceLoadedCallback<MapItem>() {
							@Override
							public void xmlResourceLoaded(MapItem mapItem) {
								showPins(activity, mapItem != null ? Collections.singletonList(mapItem.getContentHeader())
										: Collections.<ContentHeader>emptyList());
							}
						});
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to load the map items", e);
		}
	}

	/**
	 * The loaders call back off the UI thread.
	 */
	private void showPins(Activity activity, final List<ContentHeader> headers) {
		// mMapView is read when the runnable runs, not when it is posted.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showPins(mMapView, headers);
			}
		});
	}

	/**
	 * Pins each header that has a position, titled with its title, and centres the map on the first pin at the
	 * entry pane's map zoom. The phone's map page pins its items with it too.
	 */
	public static void showPins(MapView mapView, final List<ContentHeader> headers) {
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				// Clearing first drops the pins from any earlier call.
				map.clear();
				LatLng first = null;
				for (ContentHeader header : headers) {
					// A header at exactly 0,0 counts as having no position and is skipped; if
					// every header is like that, the camera stays where it is.
					if (header.getLatitude() != 0 || header.getLongitude() != 0) {
						LatLng position = new LatLng(header.getLatitude(), header.getLongitude());
						map.addMarker(new MarkerOptions().position(position).title(header.getTitle()));
						// Keeps the first placed position: headers at 0,0, then 48.1,11.5, then
						// 40.7,-74.0 centre on 48.1,11.5.
						first = first != null ? first : position;
					}
				}
				if (first != null) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 18));
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// This fragment is a LocationListener, so it is removed from the location service before
		// the map is destroyed.
		LocationManager mls = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		mls.removeUpdates((LocationListener) this);
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onPause() {
		// MapView needs every lifecycle call from its host; it pauses before the fragment does,
		// the reverse of onResume's order.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		mMapView.onStart();
	}

	@Override
	public void onStop() {
		mMapView.onStop();
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try {
			// The container is built once and kept across view recreation; on later calls it is
			// detached from its old parent so it can be returned again.
			if (mMapViewContainer == null) {
				mMapViewContainer = inflater.inflate(R.layout.map_view, container, false);
				mMapView = (MapView) mMapViewContainer.findViewById(R.id.mapView);
				mMapView.onCreate(savedInstanceState);

				// In portrait, a tap on the map closes the host's drawer.
				if (((TabletFragmentTabsPager) getActivity()).orientation == Configuration.ORIENTATION_PORTRAIT) {

					mMapView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((TabletFragmentTabsPager) getActivity()).closeDrawer();
						}
					});
				}

			} else {
				((ViewGroup) mMapViewContainer.getParent()).removeView(mMapViewContainer);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

		// Applied on every call, so a changed fragmentWidth takes effect the next time the view is
		// created.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(fragmentWidth, LinearLayout.LayoutParams.MATCH_PARENT);

		mMapViewContainer.setLayoutParams(lp);

		if (((TabletFragmentTabsPager) getActivity()).orientation == Configuration.ORIENTATION_PORTRAIT) {

			((TabletFragmentTabsPager) getActivity()).closeDrawer();
		}

		return mMapViewContainer;
	}

	/**
	 * Sets the configured default-map text, when it is non-empty, as the title of the menu's
	 * second item.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getActivity().getMenuInflater().inflate(R.menu.map, menu);
		if (ac != null && ac.getDefaultMapButtonText() != null && !ac.getDefaultMapButtonText().equals("")) {
			menu.getItem(1).setTitle(ac.getDefaultMapButtonText());
		}
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onResult(ApplicationConfiguration ac) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
