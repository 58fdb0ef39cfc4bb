/*
 * Shows a map screen whose map is a Google Maps page built in code and loaded into a WebView,
 * centred on the coordinates of the "Map-Default" map item fetched by the resource manager.
 * onCreate sets the layout, applies the application configuration through onResult when one is
 * already available, hides the sliding drawer and then requests the map item. The map item
 * callback checks that the activity is still alive and moves to the UI thread before touching the
 * WebView. onResult builds the header, tabs, function buttons and category bar, and init then
 * picks the tab and category to highlight. Clicks are forwarded to the helper, and the back key
 * goes to the helper only when the intent carries "start".
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity that runs the categories buttons For Kindle Version
 */
public class MapActivityForKindle extends BaseAppActivity implements BaseAppHelper.ApplicationConfigurationCallbackHandler, View.OnClickListener {

    /**
     * Intent extra naming the tab key; when absent, init picks the first tab holding a "Map"
     * category and writes its key back into the intent.
     */
    public static final String TAB_PARAM = "tab";
    public static final String ITEM_ID_PARAM = "itemId";
    public static final String LIST_ID_PARAM = "listId";
    /**
     * Key of the map item requested from the resource manager in onCreate.
     */
    public static final String DEFAULT_MAP = "Map-Default";

    /**
     * Applies the base UI and the bottom bar background, then passes the configuration to
     * AppRater; any failure is logged, not thrown.
     */
    @Override
    public void initUI(ApplicationConfiguration conf) {
        try {
            initBaseUI(conf);

           
            View actionsContainer = this.findViewById(R.id.actionsContainer);
            actionsContainer.setBackgroundDrawable(this.getBottomNavigationBarDrawable(conf));

            AppRater.viewContent(this, conf);

        } catch (Exception ex) {
            Log.e("BaseAppActivity", "init activity", ex);
        }
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view_for_kindle);

        ApplicationConfiguration conf = this.getApplicationConfiguration();

        // When the helper returns null, onResult is not called from here and the configured UI is
        // not built in this method.
        conf = getBaseAppActivityHelper().getApplicationConfiguration(this);
        if (conf != null) {
            onResult(conf);
        }

        getBaseAppActivityHelper().onStart();

        // remove the drawer button and layout for Kindle Activity
        SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.drawer);
        drawer.setVisibility(View.GONE);
        try {
          // The map item loads asynchronously, so the callback may arrive after the activity has
          // started finishing; it checks isFinishing and posts the WebView work with
          // runOnUiThread.
          BaseAppHelper.getResourceManager().getMapItem(getBaseAppActivityHelper().getSessionId(false),
              DEFAULT_MAP, new XmlResourceLoadedCallback<MapItem>() {
                @Override
                public void xmlResourceLoaded(MapItem mapDetails) {
                  if (mapDetails != null && mapDetails != null) {
                    if (!isFinishing()) {
                      runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                          

                              // The latitude and longitude from the map item's content header are
                              // concatenated into the LatLng call, and the script draws a hybrid
                              // map at zoom 18 into a full-size div once body onload fires.
                              final String GOOGLE_MAPS_CALL =
                                "<!DOCTYPE html> <html>"
                                    + "<head>"
                                    + "<meta name='viewport' content='initial-scale=1.0, user-scalable=no' />  "
                                    + "<style type='text/css'>"
                                    + "    html { height: 100% }   body { height: 100%; margin: 0; padding: 0 }   #map_canvas { height: 100% } </style> "
                                    + "<script type='text/javascript'   src='http://maps.googleapis.com/maps/api/js?sensor=true'> </script> "
                                    + "<script type='text/javascript'>"
                                    + "   function initialize() {" + "    var mapOptions = {      center: new google.maps.LatLng("
                                    + mapDetails.getContentHeader().getLatitude() + "," + mapDetails.getContentHeader().getLongitude() + "),"
                                    + "      zoom: 18,      mapTypeId: google.maps.MapTypeId.HYBRID"
                                    + "    };"
                                    + "    var map = new google.maps.Map(document.getElementById('map_canvas'),        mapOptions);"
                                    + "  }" + "</script>" + "</head>" + "<body onload='initialize()'> "
                                    + "<div id='map_canvas' style='width:100%; height:100%'></div>" + "</body>" + "</html>";

                              // call google map
                              Map<String, String> headers = new HashMap<String, String>();
                              headers.put("Accept-Language", Locale.getDefault().getLanguage());
                              headers.put("x-bally-useragent", App.getUserAgent());

                              WebView webview = (WebView) findViewById(R.id.contentWebView);
                              // Appends the app's user agent to the WebView's default one,
                              // separated by ";", so requests made by the page carry both.
                              String newUA = webview.getSettings().getUserAgentString() + ";" + App.getUserAgent();
                              webview.getSettings().setUserAgentString(newUA);
                              webview.getSettings().setJavaScriptEnabled(true);
                              webview.setWebChromeClient(new WebChromeClient() {
                              });
                              webview.getSettings().setAllowFileAccess(true);
                              webview.getSettings().setLoadsImagesAutomatically(true);
                              webview.getSettings().setDomStorageEnabled(true);
                              webview.clearCache(true);
                              // With a null base URL the page has no origin of its own; the Maps
                              // script is fetched from the absolute src in the HTML.
                              webview.loadDataWithBaseURL(null, GOOGLE_MAPS_CALL, "text/html", "utf-8", null);

                            
                        }
                      });
                    }
                  }
                }
              }
 
            );
          } catch (Exception e) {
            e.printStackTrace();
          }

    

    }

    /**
     * Builds the UI from the configuration in a fixed order and ends with init; an exception stops
     * the remaining steps and is only logged.
     */
    @Override
    public void onResult(ApplicationConfiguration conf) {
        try {
            // init base UI
            getBaseAppActivityHelper().initBaseUI(conf);

            // init tabs
            getBaseAppActivityHelper().initTabsUI(conf);

            // init general buttons
            getBaseAppActivityHelper().updateFunctionButtons(conf);

            // set categories buttons background color
            LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
            categoriesContainer.setBackgroundColor(Utils.getColorValue(conf.getBackgroundColor()));

            // init data
            init(conf);
        } catch (Exception ex) {
            Log.e("BaseAppActivity", "init activity", ex);
        }
    }

    /**
     * Init activity data
     * @param conf
     */
    private void init(ApplicationConfiguration conf) {
        try {
            String tabKey = getIntent().getStringExtra(TAB_PARAM);
            TabConfiguration tabConf = null;

            // Searches tabs in order and takes the first tab that has a category of type "Map";
            // the inner break only leaves the category loop, so the tabConf check stops the outer
            // loop too.
            if (tabKey == null) {
                for (TabConfiguration tab : conf.getTabs()) {
                    for (CategoryConfiguration category : tab.getCategories()) {
                        if ("Map".equals(category.getType())) {
                            tabKey = tab.getKey();
                            getIntent().putExtra(TAB_PARAM, tabKey);
                            tabConf = tab;
                            break;
                        }
                    }

                    if (tabConf != null) {
                        break;
                    }
                }
            } else {
                // With an explicit key, the tab whose key matches exactly is used; if none
                // matches, tabConf stays null and the next step throws, which the catch below
                // logs.
                for (TabConfiguration tab : conf.getTabs()) {
                    if (tab.getKey().equals(tabKey)) {
                        tabConf = tab;
                        break;
                    }
                }
            }

            // Starts from the first category and switches to the first one of type "Map"; for
            // categories of types "List" and "Map" the second is chosen, and an empty category
            // list throws here.
            String categoryKey = tabConf.getCategories().get(0).getKey();
            for (CategoryConfiguration category : tabConf.getCategories()) {
                if (category.getType().equals("Map")) {
                    categoryKey = category.getKey();
                    break;
                }
            }

            getBaseAppActivityHelper().initCategoryButtons(conf, tabConf, categoryKey);

            getBaseAppActivityHelper().setCurrentTab(conf, tabConf);

            String itemId = getIntent().getStringExtra(ITEM_ID_PARAM);
            String listId = getIntent().getStringExtra(LIST_ID_PARAM);

        } catch (Exception ex) {
            Log.e("BaseAppActivity", "init data", ex);
        }
    }

    @Override
    public void onClick(View v) {
        getBaseAppActivityHelper().onClick(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed; with the "start" extra true the helper handles it,
        // otherwise the default activity handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (getIntent().getBooleanExtra("start", false)) {
                getBaseAppActivityHelper().onBackPressed();
            } else {
                super.onKeyDown(keyCode, event);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
