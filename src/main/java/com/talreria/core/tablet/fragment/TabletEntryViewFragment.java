/*
 * Shows one content entry in a WebView pane of a tablet tabbed activity, with a toolbar for
 * rating, sharing by e-mail and bookmarking. A caller invokes updateEntryView, which records the
 * entry in a three-slot history and fetches a map item or a content item through the resource
 * manager. On the UI thread it then either loads a generated map page or runs initData to render
 * the entry's HTML, image or document. The WebViewClient built in initWebView routes URLs: app
 * actions go to the activity helper, redirect prefixes are stripped and reloaded, media and
 * YouTube links open outside, and PDFs are downloaded through DownloadManager. A LocationListener
 * keeps the latest fix and pushes it into the page by JavaScript once a page has finished loading;
 * initWebView must run after onCreateView, and onClick reads the loaded entry.
 */
package com.talreria.core.tablet.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.MVLBaseAppActivity;
import com.talreria.core.R;
import com.talreria.core.TabletFragmentTabsPager;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.ContentToolBar;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.MapItem;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;
import com.talreria.core.tools.NetworkMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener for the toolbar and share popup buttons, LocationListener for the
 * fixes fed to the page, and OnTouchListener for closing the activity's drawer in portrait.
 */
public class TabletEntryViewFragment extends Fragment implements
		View.OnClickListener,LocationListener, View.OnTouchListener {

	/**
	 * Rating dialog, built anew on each rate-button click; its star and button listeners refer to
	 * it through this field.
	 */
	Dialog rateDialog;
	/**
	 * Created once in initWebView; initData shows or hides its e-mail entry for each entry.
	 */
	private PopupWindow sharePopup;
	/**
	 * Intent extra keys; updateEntryView reads the session id and the URL from the hosting
	 * activity's intent.
	 */
	public static final String ENTRY_ID_PARAM = "entryId";
	public static final String SESSION_ID_PARAM = "sessionId";
	public static final String ENTRY_URL = "url";
	
	/**
	 * Endings matched against the last path segment of a clicked link; a match, such as a segment
	 * ending in clip.mp4, opens the link with ACTION_VIEW outside the WebView.
	 */
	public static final String[] IGNORED_URLS = {".mp3", ".mp4", ".avi", ".wmv", ".mov"};
	/**
	 * Last-path-segment endings that are downloaded and opened through openDocument instead of
	 * being loaded in the WebView.
	 */
	public static final String[] DOCUMENT_URLS = {".pdf"};
	/**
	 * Host suffixes checked in onPageStarted; because the match is endsWith, a subdomain such as
	 * m.youtube.com also goes to an external viewer.
	 */
	public static final String[] IGNORED_HOSTS = {"youtube.com"};
	/**
	 * HTML last rendered by initData after its rewrites; reloaded when the game alert fires and
	 * used as the e-mail body.
	 */
	private String tempDetails = "";
	private static final String TAG ="EntViewFragActivity";
    /**
     * Guards the alert in onPageStarted: a matching URL raises it only while this is false, and
     * every page start that passes the check resets it to false.
     */
    private boolean isGameAlertDisplayed = false;
    /**
     * Copied from updateEntryView's argument; only when true does updateLocation push fixes into
     * the page.
     */
    private boolean isActiveHtmlLocation = false;
    /**
     * False from onPageStarted until onPageFinished, so onLocationChanged only pushes fixes into a
     * page that has finished loading.
     */
    private boolean isPageLoadFinished = false;
    /**
     * Latest fix, seeded from the provider's last known location in onCreate and replaced in
     * onLocationChanged; null until a fix exists.
     */
    private Location lastKnownLocation = null;
    
    /**
     * mWeight and the four margins are applied in onCreate as LinearLayout weight and margins;
     * they stay zero when the no-argument constructor is used.
     */
    private int mColour;
    private float mWeight;
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    private LinearLayout.LayoutParams lp;

    /**
     * Star count chosen in the rating dialog, 1 to 5, sent with the rating request.
     */
    int rateValue = 0;
    
    /**
     * Counts the extra initData pass made while no entry is loaded; it caps the retry at one and
     * is reset once an entry renders.
     */
    int trialCount=0;
    
    /**
     * Initial WebView scale in percent, computed by getScale on the first finished page and reused
     * after that; being static, one value serves every instance for the life of the process.
     */
    private static int webViewScaleRatio=0;
    /**
     * Host activity, set in onActivityCreated; its orientation field decides whether a touch
     * closes the drawer.
     */
    TabletFragmentTabsPager mActivity;
    float initScale=0;
    private ApplicationConfiguration applicationConfiguration;
    
    /**
     * Set by callers before a back navigation so the next updateEntryView does not push that entry
     * onto the history again; updateEntryView clears it.
     */
    public static boolean isBackButtonPress=false;
    
    /**
     * WebView back steps goBack may still take for the current entry; reset to 3 whenever a new
     * entry is recorded.
     */
    private int goBackCount=3;
    /**
     * Child count of the actions container as inflated, taken before any configured buttons are
     * added, so initData can remove only the views it added.
     */
    private int toolbarViewCount;
    
    /**
     * Stores the pane's colour, weight and margins for onCreate and starts a fresh history; the
     * history is static, so creating any instance discards the shared one.
     */
    public TabletEntryViewFragment(int mColour,float mWeight,int marginLeft,int marginRight,int marginTop,int marginBottom)
    {	    	
    	this.mColour=mColour;
    	this.mWeight=mWeight;
    	this.marginLeft=marginLeft;
    	this.marginRight=marginRight;
    	this.marginTop=marginTop;
    	this.marginBottom=marginBottom;
    	goBackObject = new GoBackStack();
    }

	/**
	 * Entry being shown; set by the content callback in updateEntryView and read by initData,
	 * onClick and the URL handler.
	 */
	private ContentItem contentItem;
	
	/**
	 * History shared by all instances and replaced by each constructor call.
	 */
	public static GoBackStack goBackObject;
	
	
	/**
	 * Bounded history of at most three entries: adding a fourth drops the oldest, so after adding
	 * A, B, C and D it holds B, C, D and lastContent returns D.
	 */
	public class GoBackStack{
		
		ArrayList<BackContent> backContentList=new ArrayList<BackContent>();
		
		public void addContent(BackContent backContent)
		{

			if(this.backContentList.size()>=3)
			{
				this.backContentList.remove(0);
				this.backContentList.add(backContent);
			}
			else
			{
				this.backContentList.add(backContent);
			}
		}
		
		public boolean hasContent()
		{
			if(this.backContentList.size()==0)
			{
				return false;
			}
			return true;
		}
		
		/**
		 * Pops the newest entry; an empty list is left as it is.
		 */
		public void removeContent()
		{
			if(backContentList.size()>0)
			{
				backContentList.remove(backContentList.size()-1);				
			}
		}
		
		/**
		 * Returns the newest entry without removing it, or null when the list is empty.
		 */
		public BackContent lastContent()
		{
			if(hasContent())
			{
				return this.backContentList.get(this.backContentList.size()-1);
			}
			return null;
		}
		
	}
	
	/**
	 * Arguments of one updateEntryView call, kept so that entry can be shown again.
	 */
	public class BackContent{
		
		public BackContent(String entryId, FragmentActivity activity,
				boolean isDefaultPage, boolean isMap,boolean isHtmlactiveLocation) {
			super();
			this.entryId = entryId;
			this.activity = activity;
			this.isDefaultPage = isDefaultPage;
			this.isMap = isMap;
			this.isHtmlActiveLocation=isHtmlactiveLocation;
		}
		
		public BackContent() {
			
		}
		
		public String getEntryId() {
			return entryId;
		}
		public void setEntryId(String entryId) {
			this.entryId = entryId;
		}
		public FragmentActivity getActivity() {
			return activity;
		}
		public void setActivity(FragmentActivity activity) {
			this.activity = activity;
		}
		public boolean isDefaultPage() {
			return isDefaultPage;
		}
		public void setDefaultPage(boolean isDefaultPage) {
			this.isDefaultPage = isDefaultPage;
		}
		public boolean isMap() {
			return isMap;
		}
		public void setMap(boolean isMap) {
			this.isMap = isMap;
		}
		
		public boolean isHtmlActiveLocation() {
			return isHtmlActiveLocation;
		}

		public void setHtmlActiveLocation(boolean isHtmlActiveLocation) {
			this.isHtmlActiveLocation = isHtmlActiveLocation;
		}

		String entryId;
		FragmentActivity activity;
		boolean isDefaultPage;
		boolean isMap;
		boolean isHtmlActiveLocation;
		

	}
	/**
	 * Used when the fragment is created without arguments, including recreation by the platform;
	 * the layout fields then keep their zero defaults, so the pane gets weight 0 and no margins.
	 */
	public TabletEntryViewFragment() {
		goBackObject = new GoBackStack();
	}
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Width 0 with a weight lets the parent LinearLayout share space by weight; with mWeight 1
		// beside a sibling of weight 2, this pane gets a third of the spare width.
		lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
				mWeight);
		
		lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		
		// Picks the best enabled provider for fine accuracy at low power with cost allowed; when
		// none is enabled, no updates are requested.
		LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		crit.setAltitudeRequired(false);
		crit.setBearingRequired(false);
		crit.setCostAllowed(true);
		crit.setPowerRequirement(Criteria.POWER_LOW);
		String best = locationManager.getBestProvider(crit, true);

		if (best != null) {
            // Updates are requested only with fine or coarse location granted; the early return
            // comes after the layout params are set, which onCreateView needs.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No location permission granted: skip location updates
                return;
            }
            // Seeds the fix so a page can get a position before the first update arrives.
            lastKnownLocation = locationManager.getLastKnownLocation(best);
			// Updates come at most every 60 seconds and after at least 1 metre of movement,
			// delivered to onLocationChanged.
			locationManager.requestLocationUpdates(best, 60000, 1, this);

		}

	}

	

	@Override
	public void onDestroy() {
		// Stops the updates registered in onCreate before the fragment goes away.
		LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so the layout root's own params are not applied; the weighted
		// params from onCreate are set instead.
		this.mView = inflater.inflate(R.layout.entry_view_fragment, null);
		
		mView.setLayoutParams(lp);
		return mView;
	}

	private View mView;
	

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be TabletFragmentTabsPager, or the cast throws; initWebView runs here
		// because it needs both the inflated view and the activity.
		this.mActivity=(TabletFragmentTabsPager)getActivity();
		initWebView();

		
	}
	
	/**
	 * Converts the entry pane's measured width into an initial scale percentage, with a different
	 * divisor per orientation. A landscape width of 1406 px gives 1406 / 702.88 * 100 = 200.03,
	 * truncated to 200; a portrait width of 769 gives 100. A width of 0, before measurement,
	 * yields 0, which leaves the cached ratio unset so the next finished page tries again.
	 */
	private int getScale(){
	    
		// Finds the pane through the fragment manager by id rather than through mView; a missing
		// fragment or view throws, and onPageFinished catches it.
		int width  =  mActivity.getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment).getView().getMeasuredWidth();
		
        int i=0;         
        if (mActivity.orientation == Configuration.ORIENTATION_LANDSCAPE){
			i= Double.valueOf((width/ 702.88) * 100).intValue();
		}else{
			 i = Double.valueOf((width/ 769.0) * 100).intValue(); 
		}
        return i;
    }
    
    
	/**
	 * Configures the WebView and its clients once per view, wires the toolbar and share popup
	 * buttons to onClick, and records the toolbar's child count. initUI styles the toolbar only
	 * when the activity already holds a configuration.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		
		applicationConfiguration = ((MVLBaseAppActivity)getActivity()).getApplicationConfiguration();
		if (applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}
			
		final WebView contentView = (WebView) mView.findViewById(R.id.contentWebView);
		
		// The app's own agent is appended after a semicolon to the platform agent; onPageStarted
		// restores this combined string after swapping it for some hosts.
		String ua = contentView.getSettings().getUserAgentString();
		final String correctAgentString = ua + ";" + App.getUserAgent();
	    contentView.getSettings().setUserAgentString(correctAgentString);
	    // Pages start at 100 percent; onPageFinished later sets the scale from getScale.
	    contentView.setInitialScale(100);
		contentView.getSettings().setLoadWithOverviewMode(true);
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				
					// At full progress the loading label shown by updateEntryView is hidden and
					// the WebView made visible; a failure to find the label is logged and ignored.
					if (progress >= 100) {
						try{
								  ((TextView) getActivity().findViewById(R.id.loading)).setVisibility(View.GONE);
							 }catch(Exception e){Log.d(TAG,e.getMessage());}

						view.setVisibility(View.VISIBLE);
					}
			}
		});
		contentView.getSettings().setAllowFileAccess(true);
		contentView.getSettings().setLoadsImagesAutomatically(true);
		contentView.setOnTouchListener(new View.OnTouchListener() {

		        @Override
		        public boolean onTouch(View arg0, MotionEvent arg1) {
		           // 1 is Configuration.ORIENTATION_PORTRAIT; returning false lets the WebView
		           // still handle the touch.
		           if(mActivity.orientation==1)
		        	   mActivity.closeDrawer();
		           
		           return false;
		        }
			});
		
		contentView.setWebViewClient(new WebViewClient() {
			
			@Override
		    public void onLoadResource(WebView view, String url) {
		        
		        	if (url.toLowerCase().contains("//redirect/"))
		        	{
		        		// Each prefix is cut by keeping everything after its last occurrence:
		        		// "//redirect/" is 11 characters and "//inbrowserurlredirect/" is 23, so a
		        		// URL containing "//redirect/" followed by a target keeps just the target.
		        		url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11); 
		        	}
		        	if (url.toLowerCase().contains("//inbrowserurlredirect/"))
		        	{
		        		url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
		        	}
		        super.onLoadResource(view, url);
		    }
	
			@Override
			public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull String urlString) {

				// While offline, every request is answered from the local file cache; a missing
				// cache file yields an empty text/plain response, so the WebView does not go to
				// the network for it.
				if (NetworkMonitor.getInstance().isOffline()) {
        		/*
        		 * If offline get html fragments from file cache
        		 */
					try {
						File file = Utils.cacheFileToLocalStorage(getActivity(), urlString);
						FileInputStream myInputStream = new FileInputStream(file);
						return new WebResourceResponse("*/*", "base64", myInputStream);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ByteArrayInputStream myInputStream = new ByteArrayInputStream("".getBytes());
						return new WebResourceResponse("text/plain", "UTF-8", myInputStream);
					}
				}

				// Online, the default returns null and the WebView fetches the resource itself.
				return super.shouldInterceptRequest(view, urlString);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				
				if (url.toLowerCase().contains("//redirect/"))
	      		{
	      			url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11); 
	      		}
				
				if (url.toLowerCase().contains("//inbrowserurlredirect/"))
	      		{
	      			url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
	      		}
				
				// Marks the page ready so onLocationChanged may push fixes; the cached scale is
				// computed on the first finished page and kept while it is nonzero.
				isPageLoadFinished = true;
				try {
					webViewScaleRatio = webViewScaleRatio == 0 ? getScale()
							: webViewScaleRatio;
					view.setInitialScale(webViewScaleRatio);

				} catch (Exception e) {
				Log.d(TAG,e.getMessage());
				}
				
				// Pushes the current fix at once, so a location-aware page does not wait for the
				// next update.
				updateLocation();
				super.onPageFinished(view, url);
				try {
					((MVLBaseAppActivity)getActivity()).finishLoading();
				} catch (Exception e) {
					Log.d(TAG,e.getMessage());
				}
			}

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg,
					Message continueMsg) {
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Cleared first so no fix is pushed into a page that is still loading; the
				// activity's loading indicator starts here and stops in onPageFinished.
				isPageLoadFinished = false;
				try {
					((MVLBaseAppActivity)getActivity()).startLoading();
				} catch (Exception e) {
					Log.d(TAG,e.getMessage());
				}
				
				if (url.toLowerCase().contains("//redirect/"))
	      		{
	      			url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11); 
	      		}
				
				if (url.toLowerCase().contains("//inbrowserurlredirect/"))
	      		{
	      			url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
	      		}
				
				// A URL with one of these scheme markers is not loaded as such: the last rendered
				// HTML is reloaded in its place and a one-button alert shown. A matching URL that
				// arrives while the flag is set skips the alert, clears the flag and carries on.
				if((url.toLowerCase().contains("dfmp71:") || url.toLowerCase().contains("dfmp64:") || url.toLowerCase().startsWith("dfmp")) && !isGameAlertDisplayed){

					view.loadDataWithBaseURL(null, tempDetails, "text/html", "UTF-8", null);
					isGameAlertDisplayed = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.game_not_available)
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					return;					
				}
				
				isGameAlertDisplayed = false;
				// URLs with no authority, such as data or javascript URLs, give a null host and
				// skip the host check.
				Uri uri = Uri.parse(url);
				String host = uri.getHost();

				if(host != null)
					for (String ignoredHost : IGNORED_HOSTS)
					if (host.endsWith(ignoredHost)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						return;
					}
				// For the mobile Twitter site the agent becomes a short fixed string; any other
				// page gets the combined agent back, so the swap lasts only for those pages.
				if(url.startsWith("http://mobile.twitter.com") || url.startsWith("https://mobile.twitter.com")){
					contentView.getSettings().setUserAgentString("mvl");
				}else {
					contentView.getSettings().setUserAgentString(correctAgentString);
				}
				super.onPageStarted(view, url, favicon);
			}

			// Decides which navigations stay in the WebView. The activity helper gets the first
			// chance with the current entry's id, and if it handles the URL, loading is cancelled.
			// Otherwise redirect prefixes are stripped and the target loaded with language and
			// app-agent headers, YouTube app links and media files go to ACTION_VIEW, PDFs go to
			// openDocument, and anything else returns false so the WebView loads it itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{				
				
  				boolean baseAppActionDone = ((MVLBaseAppActivity)getActivity()).getBaseAppActivityHelper()
						.doAction(
								null,
								contentItem != null ? contentItem.getContentHeader().getCid() : null,
								url);
				if(!baseAppActionDone)
				{
					if (url.toLowerCase().contains("//redirect/"))
		      		{
		      			url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11); 
		      			Map<String,String> extraHeaders = new HashMap<String,String>();
		      			// Accept-Language carries only the language code, such as "en" for an
		      			// en_US default locale.
		      			extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
		      			extraHeaders.put("x-bally-useragent", App.getUserAgent());
		      			view.loadUrl(url, extraHeaders);
		      			return true;
		      		}
		      		
		      		if (url.toLowerCase().contains("//inbrowserurlredirect/"))
		      		{
		      			url= url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
		      			Map<String,String> extraHeaders = new HashMap<String,String>();
		      			extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
		      			extraHeaders.put("x-bally-useragent", App.getUserAgent());
		      			view.loadUrl(url, extraHeaders);
		      			return true;
		      		}

					Uri uri = Uri.parse(url);
					if(url.contains("vnd.youtube")){
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						return true;
					} else {
						// Endings are matched case-sensitively on the last path segment, so a
						// segment a.mp3 opens outside while A.MP3 stays in the WebView; a URL with
						// no path segment also stays.
						String lastUrlPart = uri.getLastPathSegment();
						if(lastUrlPart != null) {
							for (String urlEnding : IGNORED_URLS) {
								if (lastUrlPart.endsWith(urlEnding)) {
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
									return true;
								}
							}
							for (String urlEnding : DOCUMENT_URLS) {
								if (lastUrlPart.endsWith(urlEnding)) {
									openDocument(url,false);
									return true;
								}
							}
						}

						return false;
					}
				}
				else
				{
					return true;
				}
			}
		});


		// Each button routes to onClick, which dispatches on the view id.
		mView.findViewById(R.id.rateButton).setOnClickListener(this);
		mView.findViewById(R.id.shareButton).setOnClickListener(this);
		mView.findViewById(R.id.setBookmarkButton).setOnClickListener(this);
		mView.findViewById(R.id.removeBookmarkButton).setOnClickListener(this);
		mView.findViewById(R.id.rateBarInline).setOnClickListener(this);
		View popupView = getActivity().getLayoutInflater().inflate(R.layout.share_popup, null, false);
		// Focusable popup that closes on a touch outside it; its e-mail entry also routes to
		// onClick.
		sharePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		sharePopup.setOutsideTouchable(true);
		popupView.findViewById(R.id.toEmail).setOnClickListener(this);
		toolbarViewCount = ((ViewGroup) mView.findViewById(R.id.actionsContainer)).getChildCount();
		
		
	}

	/**
	 * Paints the toolbar background from the configuration and passes the configuration to
	 * AppRater.viewContent; any failure, such as a missing view, is logged and the rest skipped.
	 */
	public void initUI(ApplicationConfiguration applicationConfig)
	{
		try{
			mView.findViewById(R.id.actionsContainer)
			.setBackgroundDrawable(((MVLBaseAppActivity) getActivity())
					.getBottomNavigationBarDrawable(applicationConfig));
			AppRater.viewContent(getActivity(), applicationConfig);
		}catch(Exception e){Log.e("EntViewFragActivity", "init activity",e);}
	}
    /**
     * Calls the page's locationUpdateFunction only for entries opened with HTML location active,
     * and only once a fix exists. Latitude 51.5, longitude -0.12, altitude 30 and accuracy 12 give
     * locationUpdateFunction(51.5,-0.12,30.0,12.0,12.0,10000): accuracy is passed twice, and 10000
     * is a fixed duration.
     */
    private void updateLocation(){
    	if(isActiveHtmlLocation && lastKnownLocation != null)
    	{
    		double lat  = lastKnownLocation.getLatitude();
            double lon = lastKnownLocation.getLongitude();
            float accuracy = lastKnownLocation.getAccuracy();
            double altitude = lastKnownLocation.getAltitude();
            int durationMs = 10000;
            ((WebView) mView.findViewById(R.id.contentWebView)).loadUrl("javascript:locationUpdateFunction(" +
            		lat + "," + lon+  "," + altitude + "," + accuracy + ","  +
            		accuracy+ ","   + durationMs +")");
    	}
        
    }

	/**
	 * Renders contentItem into the pane. With no item it hides the toolbar and shows a styled
	 * empty label. Documents go to openDocument and images are loaded by URL; anything else is
	 * treated as HTML, rewritten, given the stylesheet for the current orientation, loaded as data
	 * and kept in tempDetails. The toolbar is then rebuilt from the header flags and the optional
	 * toolbar configuration, and the callbacks in updateEntryView run all of this on the UI
	 * thread.
	 */
	private void initData() {
		WebView contentView = (WebView)mView.findViewById(R.id.contentWebView);
		if (contentItem == null) {
			mView.findViewById(R.id.actionsContainer).setVisibility(View.GONE);
			TextView v =  (TextView)mView.findViewById(R.id.empty);
			v.setVisibility(View.VISIBLE);

			// When the activity returns no configuration, it is asked again through
			// getApplicationConfiguration(true).
			ApplicationConfiguration applicationConfiguration = ((MVLBaseAppActivity)getActivity()).getApplicationConfiguration();
			if(applicationConfiguration==null){
				applicationConfiguration = ((MVLBaseAppActivity)getActivity()).getApplicationConfiguration(true);
			}
			v.setBackgroundColor(Utils.getColorValue(applicationConfiguration.getTableCellColor()));
			v.setTextColor(Utils.getColorValue(applicationConfiguration.getTableTextPrimaryColor()));

            Typeface typeface = Utils.getTypeface(getActivity(), applicationConfiguration.getTableCellPrimaryFontName());
            if (typeface != null) {
                v.setTypeface(typeface);
            }

            // A font size of 0 keeps the label's own text size.
            if(applicationConfiguration.getTableCellPrimaryFontPoints() != 0)
                v.setTextSize((float)applicationConfiguration.getTableCellPrimaryFontPoints());


			// One extra pass is made when nothing is loaded: trialCount goes from 0 to 1, the
			// repeat sees 1 and stops, so the recursion is at most two calls deep.
			if(trialCount==0)
			{
				trialCount++;
				initData();
			}
		} else {

			trialCount=0;
			String detailsText = contentItem.getContentDetail();
			// Also stored in the static field on TabletFragmentTabsPager, replacing any earlier
			// entry there.
			TabletFragmentTabsPager.contentItem=contentItem;
			((TextView)mView.findViewById(R.id.empty)).setVisibility(View.GONE);
			// The header's data type picks the path; for documents and images the detail text is
			// used as a URL, not as HTML.
			if ("Document".equals(contentItem.getContentHeader().getContentDataType()))
			{
				openDocument(detailsText, true);
			}
			else if ("Image".equals(contentItem.getContentHeader().getContentDataType()))
			{
				Map<String,String> extraHeaders = new HashMap<String,String>();
				extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
				extraHeaders.put("x-bally-useragent", App.getUserAgent());
				contentView.loadUrl(detailsText, extraHeaders);
			}
			else
			{
			
				int metaIndex = detailsText.indexOf("<meta name=\"viewport\"");			
				String metaNew = "<meta name=\"viewport\" content=\"width=" + (Utils.getScreenWidth() - 200) + ", initial-scale=0.5\">";
				// Only a tag found past index 0 is removed, from its start through the first '>'
				// after it; <head><meta name="viewport" content="x"><title> becomes <head><title>.
				if (metaIndex > 0) {
					// Strip the page's own viewport meta tag
					int metaIndexEnd = detailsText.indexOf(">", metaIndex);
					StringBuilder b = new StringBuilder();
					b.append(detailsText.substring(0, metaIndex));
					b.append(detailsText.substring(metaIndexEnd + 1));
					detailsText = b.toString();
				}

				try {
					// Looked up by reflection, so a platform without the method skips it; every
					// failure is swallowed.
					Method method = WebView.class.getMethod("setScrollbarFadingEnabled", boolean.class);
					method.invoke(contentView, true);
				}catch(Exception e){
					
				}
				if (contentView != null) {
					
					detailsText=detailsText.replaceAll("\\'www.", "\\'http://www.");
					detailsText=detailsText.replaceAll("&lt;", "<");
					detailsText=detailsText.replaceAll("&gt;", ">");
					detailsText=detailsText.replaceAll("&quot;", "\"");

					contentView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
					contentView.setMapTrackballToArrowKeys(false);
					
					String mobileCss;
					// Portrait is the default when resources cannot be read, since getResources
					// throws IllegalStateException on a fragment that is not attached.
					int orientation = Configuration.ORIENTATION_PORTRAIT;
					try {
                        orientation = getResources().getConfiguration().orientation;
                    } catch (IllegalStateException ex) {}
                    // Switch the stylesheet to the tablet variant for the current orientation
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    	// Pages already pointing at a tablet sheet swap between the two variants,
                    	// while plain pages have -style.css renamed; news-style.css becomes
                    	// news-style-tab-l.css in landscape.
                    	if (detailsText.contains("-tab-l")||detailsText.contains("-tab-p"))	{
                    		mobileCss = detailsText.replaceAll("-style-tab-l.css", "-style-tab-p.css");
                    	}else {
                    		mobileCss = detailsText.replaceAll("-style.css", "-style-tab-p.css");
                    	}
                    } else {
                    	if (detailsText.contains("-tab-l")||detailsText.contains("-tab-p"))	{
                    		mobileCss = detailsText.replaceAll("-style-tab-p.css", "-style-tab-l.css");
                    	}else {
                    		mobileCss = detailsText.replaceAll("-style.css", "-style-tab-l.css");
                    	}
                    }
					
					detailsText = mobileCss;

	                // API levels 16 to 18 load the HTML with a fixed http base URL; every other
	                // level uses a null base.
	                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
	                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
	                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
	                	contentView.loadDataWithBaseURL("http://mobileapp.example/", detailsText, "text/html", "UTF-8", null);
				} else {
					contentView.loadDataWithBaseURL(null, detailsText, "text/html",
							"UTF-8", null);
				}

					// Zoom and its built-in controls follow the header's zoom flag.
					if (contentItem.getContentHeader().isForZoom()) {
						contentView.getSettings().setSupportZoom(true);
						contentView.getSettings().setBuiltInZoomControls(true);
					} else {
						contentView.getSettings().setSupportZoom(false);

					}

				}
				tempDetails = detailsText;
			
				try {
					// requireNonNull throws if the fragment is detached; that and any other
					// failure in toolbar setup falls to the catch below, leaving the toolbar as
					// far as it got.
					ContentToolBar contentToolBar = ((MVLBaseAppActivity) Objects.requireNonNull(getActivity())).getApplicationConfiguration().getContentToolBar();
					boolean sharePresent = contentItem.getContentHeader().isForTellFriend()
							|| contentItem.getContentHeader().isForFacebook()
							|| contentItem.getContentHeader().isForTwitter();
					boolean toolbarPresent;

					// The toolbar shows only when the header allows bookmarking, rating or
					// sharing; otherwise it is hidden and the WebView fills the pane.
					if (contentItem.getContentHeader().isForBookmark() || contentItem.getContentHeader().isForRating() || sharePresent)
						toolbarPresent = true;
					else
					{
						mView.findViewById(R.id.actionsContainer).setVisibility(View.GONE);
						contentView.setLayoutParams(new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT));
						toolbarPresent = false;
					}

					// Without a toolbar configuration, the built-in buttons are used, each shown
					// by its header flag and padded by 10 dp scaled through Utils.
					if (contentToolBar == null && toolbarPresent)
					{
						LinearLayout toolBar = ((LinearLayout) mView.findViewById(R.id.actionsContainer));
						toolBar.setVisibility(View.VISIBLE);
						toolBar.setPadding(Utils.dpToScaledPixels(getActivity(), 10),0,0,0);
						toolBar.setBackgroundDrawable(((MVLBaseAppActivity)getActivity()).getBottomNavigationBarDrawable(((MVLBaseAppActivity)getActivity()).getApplicationConfiguration()));
						if (contentItem.getContentHeader().isForBookmark()) {
							boolean hasBookmark = BookmarkManager.getInstance()
									.isBookmarked(contentItem.getContentHeader().getCid());
							mView.findViewById(R.id.setBookmarkButton).setVisibility(hasBookmark ? View.GONE : View.VISIBLE);
							mView.findViewById(R.id.removeBookmarkButton).setVisibility(hasBookmark ? View.VISIBLE : View.GONE);
						} else {
							mView.findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
							mView.findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
						}
						mView.findViewById(R.id.setBookmarkButton).setPadding(Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10));
						mView.findViewById(R.id.removeBookmarkButton).setPadding(Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10));
						mView.findViewById(R.id.rateButton).setPadding(Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10));
						mView.findViewById(R.id.rateButton).setVisibility(contentItem.getContentHeader().isForRating() ? View.VISIBLE : View.GONE);
						sharePresent = contentItem.getContentHeader().isForTellFriend()
								|| contentItem.getContentHeader().isForFacebook()
								|| contentItem.getContentHeader().isForTwitter();
						mView.findViewById(R.id.shareButton).setVisibility(sharePresent ? View.VISIBLE : View.GONE);
						mView.findViewById(R.id.shareButton).setPadding(Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10), Utils.dpToScaledPixels(getActivity(), 10));
						sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
						if (!contentItem.getContentHeader().isForBookmark() && !contentItem.getContentHeader().isForRating() && !sharePresent)
						{
							mView.findViewById(R.id.actionsContainer).setVisibility(View.GONE);
							contentView.setLayoutParams(new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT));
						}
					}

					// With a configuration, configured buttons are appended after the layout's own
					// children, each added one followed by a 20 by 1 spacer.
					if (contentToolBar != null && toolbarPresent)
					{
						LinearLayout toolBar = ((LinearLayout) mView.findViewById(R.id.actionsContainer));
						// The pane shows entry after entry: the buttons added for the last one go first.
						toolBar.removeViews(toolbarViewCount, toolBar.getChildCount() - toolbarViewCount);
						toolBar.setVisibility(View.VISIBLE);
						toolBar.setBackgroundDrawable(((MVLBaseAppActivity)getActivity()).getContentToolbarDrawable(((MVLBaseAppActivity)getActivity()).getApplicationConfiguration(), contentToolBar.getOpacity()));
						
						// An inline rate control hides the rate button and shows the RatingBar,
						// whose click sends the rating directly.
						if (contentToolBar.isRateControl())
						{
							(mView.findViewById(R.id.rateButton)).setVisibility(View.GONE);
							(mView.findViewById(R.id.rateBarInline)).setVisibility(View.VISIBLE);
							LinearLayout toolImageSeperator;
							toolImageSeperator = new LinearLayout(getActivity());
							toolImageSeperator.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
							toolBar.addView(toolImageSeperator);
						}
						
						if (contentToolBar.getButtonList() != null)
						{
							for (int i = 0; i < contentToolBar.getButtonList().size(); i++)
							{
								ContentToolBar.ToolbarButton button = contentToolBar.getButtonList().get(i);
								
								String toolbarIconLink = button.getImg();
								
								final ImageView toolbarImage = new ImageView(getActivity());
								// Configured buttons share onClick; the ids set below make a rate
								// or e-mail button behave like the built-in one.
								toolbarImage.setOnClickListener(this);
								
								if (button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE))
								{
									(mView.findViewById(R.id.rateButton)).setVisibility(View.GONE);
									(mView.findViewById(R.id.rateBarInline)).setVisibility(View.GONE);
									toolbarImage.setId(R.id.rateButton);
								}
								else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL))
								{
									toolbarImage.setId(R.id.toEmail);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_BOOKMARK) && contentItem.getContentHeader().isForBookmark()) {
									toolbarIconLink = null;
									boolean hasBookmark = BookmarkManager.getInstance()
										.isBookmarked(contentItem.getContentHeader().getCid());
									if (!hasBookmark) {
										((ImageView) mView.findViewById(R.id.setBookmarkButton)).setVisibility(View.VISIBLE);
										((ImageView) mView.findViewById(R.id.removeBookmarkButton)).setVisibility(View.GONE);
									} else {
										((ImageView) mView.findViewById(R.id.setBookmarkButton)).setVisibility(View.GONE);
										((ImageView) mView.findViewById(R.id.removeBookmarkButton)).setVisibility(View.VISIBLE);
									}
								}
								if (toolbarIconLink != null) {
									// The icon is fetched at 48 by 48; action posts fastAction to
									// the UI thread, which sizes the view to 1.5 times the
									// drawable by integer math, so 48 by 48 becomes 72 by 72.
									Utils.setDrawable(toolbarIconLink, 48, 48, new Utils.Action() {
										@Override
										public void action(final Drawable d) {
											Utils.disableThreadPolicy();
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													fastAction(d);
												}
											});
										}

										@Override
										public void fastAction(Drawable d) {
											toolbarImage.setImageDrawable(d);
											toolbarImage.setLayoutParams(new LinearLayout.LayoutParams(
													3 * d.getIntrinsicWidth() / 2,
													3 * d.getIntrinsicHeight() / 2));
										}
									});
									
									// The view is added only when the header enables that button's
									// feature.
									if ((button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE) && contentItem.getContentHeader().isForRating()) ||
											(button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) && contentItem.getContentHeader().isForTellFriend()) ||
											(button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) && contentItem.getContentHeader().isForFacebook()) ||
												(button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) && contentItem.getContentHeader().isForTwitter()))
									{

										toolBar.addView(toolbarImage);
										LinearLayout toolImageSeperator;
										toolImageSeperator = new LinearLayout(getActivity());
										toolImageSeperator.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
										toolBar.addView(toolImageSeperator);
									}
								}
							}
						}
					}
					
					// E-mail buttons in the menus decide whether the share popup offers e-mail for
					// this entry.
					if (contentToolBar.getMenuList() != null && contentToolBar.getMenuList().size() > 0)
					{
						
						mView.findViewById(R.id.shareButton).setVisibility(sharePresent ? View.VISIBLE : View.GONE);
						
						for (int i = 0; i < contentToolBar.getMenuList().size(); i++)
						{
							ContentToolBar.ToolbarMenu menu = contentToolBar.getMenuList().get(i);
							
							for (int j = 0; j < menu.getButtonList().size(); j++)
							{
								
								ContentToolBar.ToolbarButton b = menu.getButtonList().get(j);
								
								if (b.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL))
								{
									sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);									
								}								
							}							
						}
					}					
				}
				catch (Exception ex) {}

			}
		}
		
	}
	
	/**
	 * Shows the document at url from the downloaded copy, unless DownloadManager reports a newer
	 * version; in that case the copy is removed and fetched again. A download shows a
	 * non-cancelable horizontal progress dialog updated by the listener. On finish the dialog is
	 * dismissed and the file viewed on the UI thread, and the listener unregisters itself.
	 */
	private void openDocument(final String url,boolean isNeededFinishActivity) {
		final DownloadManager dm = DownloadManager.getInstance(getActivity());
		DownloadedFile df = dm.getDownloadedFile(url);
		if (df != null)
		{
			if (dm.isUpdatedVersionExists(df))
			{
				dm.removeFile(df);
				df = null;
			}
		}
		if (df != null)
		{
			Utils.viewDownloadedFile(getActivity(), df);
		}
		else
		{
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();		
            
			dm.addDownloadListener(new DownloadManager.DownloadListener() {
				
				@Override
				public void onDownloadStarted(String url) {
					
				}
				
				@Override
				public void onDownloadProgress(final DownloadedFile df,
						long contentLength, long downloadedLength) {
					// Byte counts are cast to int for the dialog; 512000 of 1024000 bytes shows
					// the bar half full.
					progressDialog.setProgress((int)downloadedLength);
					progressDialog.setMax((int)contentLength);
					
				}
				
				@Override
				public void onDownloadFinished(final DownloadedFile df) {
					Utils.disableThreadPolicy();
					
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							Utils.viewDownloadedFile(getActivity(), df);
						}
					});
					
					dm.removeDownloadListener(this);
				}
			});
			dm.downloadAndSave(url);
		}
	}

	/**
	 * Replaces each <object> block that has a movie param with a link made of the custom-scheme
	 * prefix plus the movie URL. The link wraps a table whose background is the preview image, or
	 * a bundled poster, sized from the first width and height attributes after the object's start.
	 * A<object width="320" height="240"><param name="movie" value="v.mp4">…</object>B becomes A,
	 * then a link to the prefix plus v.mp4, then B. Processing stops at the first object without a
	 * movie param, leaving it and later objects as they are.
	 */
	public static String handleVideoTags(Context context, String content) {
		String customUrlPrefix = "dfmp://" + "EmbeddedVideo" + "/";
		String objectTagName = "<object";
		String objectTagClose = "</object>";
		while (content.contains(objectTagName)) {
			int ofs = content.indexOf(objectTagName);
			int ofs2 = content.indexOf(objectTagClose, ofs );
			ofs2 += objectTagClose.length();
			String movieUrl = getParamValue(content, "movie", ofs);
			if (movieUrl == null)
				break;
			String preview = getParamValue(content, "preview", ofs);
			if (preview == null)
				preview = "file:///android_asset/default_video_poster.png";
			StringBuilder result = new StringBuilder(content.substring(0, ofs));
			if (preview == null) {
				result.append("<a href=\"");
				result.append(customUrlPrefix);
				result.append(movieUrl);
				result.append("\"><img src=\"file:///android_asset/default_video_poster.png\" /></a>");
			} else {
				result.append("<a href=\"");
				result.append(customUrlPrefix);
				result.append(movieUrl);
				result.append("\"><table background=\"");
				result.append(preview);
				String width = getAttribute(content, "width", ofs);
				String height = getAttribute(content, "height", ofs);
				result.append("\" width=");
				result.append(width);
				result.append(" height=");
				result.append(height);
				result.append("><tr><td align=\"center\" valign=\"center\"><img src=\"file:///android_asset/default_video_poster.png\" /></td></tr></table></a>");
			}
			content = result.append(content.substring(ofs2)).toString();
		}
		return content;
	}
	
	/**
	 * Returns the value of the first <param name="…" value="…"> for this name at or after ctxOfs,
	 * cut at the next quote-and-bracket, or null when none follows.
	 */
	private static String getParamValue(String content, String name, int ctxOfs) {
		final String pre = "<param name=\"" + name + "\" value=\"";
		int iValue = content.indexOf(pre, ctxOfs);
		if (iValue < 0)
			return null;
		iValue += pre.length();
		return content.substring(iValue, content.indexOf("\">", iValue));
	}

	/**
	 * Returns the quoted value of the first name="…" at or after ctxOfs, or null; for width in
	 * <object width="320"> it gives 320.
	 */
	private static String getAttribute(String content, String name, int ctxOfs) {
		final String pre = name + "=\"";
		int iValue = content.indexOf(pre, ctxOfs);
		if (iValue < 0)
			return null;
		iValue += pre.length();
		return content.substring(iValue, content.indexOf("\"", iValue));
	}	
	

	/**
	 * Dispatches on the clicked view's id, so configured toolbar images given the rate or e-mail
	 * id act like the built-in buttons; contentItem must be set, since its header is read first.
	 */
	@Override
	public void onClick(View v) {
		
		final ContentHeader contentHeader = contentItem.getContentHeader();
		
		if (v.getId() == R.id.rateButton)
		{
			// The dialog cannot be cancelled, so only its rate and cancel buttons close it. A star
			// click fills stars two up to the chosen one, empties the rest and stores the count in
			// rateValue.
			rateDialog = new Dialog(getActivity(), R.style.cust_rate_dialog);

			rateDialog.setContentView(R.layout.rating_layout);
			rateDialog.setTitle(R.string.rateThis);
			rateDialog.setCancelable(false);

			final ImageView startRateOne = (ImageView) rateDialog
					.findViewById(R.id.firstStar);
			final ImageView startRateTwo = (ImageView) rateDialog
					.findViewById(R.id.secondStar);
			final ImageView startRateThree = (ImageView) rateDialog
					.findViewById(R.id.thirdStar);
			final ImageView startRateFour = (ImageView) rateDialog
					.findViewById(R.id.fourthStar);
			final ImageView startRateFive = (ImageView) rateDialog
					.findViewById(R.id.fifthStar);

			startRateOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					startRateTwo.setImageResource(R.drawable.empty_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);

					rateValue = 1;
				}
			});
			startRateTwo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);

					rateValue = 2;
				}
			});
			startRateThree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);

					rateValue = 3;
				}
			});
			startRateFour.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.empty_star);

					rateValue = 4;
				}
			});
			startRateFive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.highlight_star);

					rateValue = 5;
				}
			});

			Button rateBtn = (Button) rateDialog.findViewById(R.id.RateBtn);
			rateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The rating is sent on a background thread; a null or empty entry id skips
					// the request, but the dialog is still dismissed.
					final String stringExtra = contentHeader.getCid();
					new Thread() {
						@Override
						public void run() {
							try {
								if (stringExtra != null
										&& !stringExtra.equals("")) {
									BaseAppHelper.getResourceManager().rate(
											((MVLBaseAppActivity) getActivity())
													.getSessionId(false),
											stringExtra,
											rateValue);
								}

								rateDialog.dismiss();
							} catch (Exception e) {
								Log.e("bug", "unable to rate", e);
							}
						}
					}.start();

				}

			});

			Button cancleBtn = (Button) rateDialog.findViewById(R.id.CancelBtn);
			cancleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rateDialog.dismiss();
				}
			});
			rateDialog.show();

			Handler handler = new Handler();
			Runnable r = new Runnable() {

				int i = -4;

				@Override
				public void run() {

					while (rateValue == 0) {
						i++;
						if (i == 1) {
							startRateOne
									.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.empty_star);
							startRateThree
									.setImageResource(R.drawable.empty_star);
							startRateFour
									.setImageResource(R.drawable.empty_star);
							startRateFive
									.setImageResource(R.drawable.empty_star);

						} else if (i == 2) {
							startRateOne
									.setImageResource(R.drawable.highlight_star);
							startRateTwo
									.setImageResource(R.drawable.highlight_star);
							startRateThree
									.setImageResource(R.drawable.empty_star);
							startRateFour
									.setImageResource(R.drawable.empty_star);
							startRateFive
									.setImageResource(R.drawable.empty_star);

						} else if (i == 3) {
							startRateOne
									.setImageResource(R.drawable.highlight_star);
							startRateTwo
									.setImageResource(R.drawable.highlight_star);
							startRateThree
									.setImageResource(R.drawable.highlight_star);
							startRateFour
									.setImageResource(R.drawable.empty_star);
							startRateFive
									.setImageResource(R.drawable.empty_star);

						} else if (i == 4) {
							startRateOne
									.setImageResource(R.drawable.highlight_star);
							startRateTwo
									.setImageResource(R.drawable.highlight_star);
							startRateThree
									.setImageResource(R.drawable.highlight_star);
							startRateFour
									.setImageResource(R.drawable.highlight_star);
							startRateFive
									.setImageResource(R.drawable.empty_star);

						} else if (i == 5) {
							startRateOne
									.setImageResource(R.drawable.highlight_star);
							startRateTwo
									.setImageResource(R.drawable.highlight_star);
							startRateThree
									.setImageResource(R.drawable.highlight_star);
							startRateFour
									.setImageResource(R.drawable.highlight_star);
							startRateFive
									.setImageResource(R.drawable.highlight_star);

						} else if (i == 11) {
							i = 0;
						}

					}

				}

			};

			if (rateDialog.isShowing()) {
				final Timer t = new Timer();
				t.schedule(new TimerTask() {

					@Override
					public void run() {

					}

				}, 0, 300);
				rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						t.cancel();
					}
				});
			}

		} else if (v.getId() == R.id.rateBarInline) {
			// v is the RatingBar itself, since findViewById on a view returns that view when the
			// id matches; the rating is truncated, so 3.5 stars sends 3.
			RatingBar rate = (RatingBar) v.findViewById(R.id.rateBarInline);
			final int rating = (int) rate.getRating();

				final String stringExtra = contentHeader.getCid();
				new Thread() {
					@Override
					public void run() {
						try {
							if (stringExtra != null && !stringExtra.equals("")) {
								BaseAppHelper.getResourceManager().rate(
										((MVLBaseAppActivity) getActivity()).getSessionId(false),
										stringExtra, rating);
							}
						} catch (Exception e) {
							Log.e("bug", "unable to rate", e);
						}
					}
				}.start();
		}
		else if (v.getId() == R.id.shareButton)
		{
			// The popup is measured unconstrained to get its natural size; the offsets align its
			// right edge with the button's and place it above, so a 100 by 40 button with a 160 by
			// 120 popup gives offsets -60 and -160.
			View contentView = sharePopup.getContentView();
			contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);			
			sharePopup.showAsDropDown(v, v.getWidth() - contentView.getMeasuredWidth(), -v.getHeight() - contentView.getMeasuredHeight());
		}
		else if (v.getId() == R.id.toEmail)
		{
			sharePopup.dismiss();
			
			// The subject is the client name and the entry title; the body is the configured
			// preamble, a fixed postfix string and the entry HTML converted to styled text.
			final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_SUBJECT,
            		((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().
            		getClientName() + ": " + contentHeader.getTitle());
			String body = tempDetails;

			// HTML carrying the location script loses everything up to and including its first
			// semicolon before conversion.
			if (body.contains("locationUpdateFunction"))
				body = body.substring(body.indexOf(";") + 1);

            intent.putExtra(Intent.EXTRA_TEXT, 
            		((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().
            		getContentFwdPreamble() + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n" + Html.fromHtml(body));
            startActivity(Intent.createChooser(intent, getString(R.string.send_mail_title)));
        }
		else if (v.getId() == R.id.setBookmarkButton)
		{
			// An entry already saved only shows a toast; otherwise its id, title and summary are
			// saved and the set and remove buttons swap.
			if (BookmarkManager.getInstance().isBookmarked(contentHeader.getCid()))
	        {
	        	Toast.makeText(getActivity(),
	        			R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
	        }
	        else
	        {
	        	Bookmark newBookmark = new Bookmark();
	        	newBookmark.setId(contentHeader.getCid());
	        	newBookmark.setTitle(contentHeader.getTitle());
	        	newBookmark.setSummary(contentHeader.getSummary());
				BookmarkManager.getInstance().saveBookmark(newBookmark);
				mView.findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
				mView.findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);
				Toast.makeText(getActivity(), R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
	        }
		} else if (v.getId() == R.id.removeBookmarkButton) {
			BookmarkManager.getInstance().removeBookmark(contentHeader.getCid());
			mView.findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
			Toast.makeText(getActivity(), R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Gives the WebView up to three back steps per entry: each of the first three calls steps back
	 * when it can and returns false, and from the fourth call on it returns true. updateEntryView
	 * resets the count to 3 when it records a new entry.
	 */
	public boolean goBack(FragmentActivity activity)
	{

		boolean handled = true;
		if(this.goBackCount >= 1)
		{
			this.goBackCount--;
			handled = false;
			WebView wv = (WebView)activity.findViewById(R.id.contentWebView);		
			if(wv.canGoBack())
			{
				wv.goBack();
			}
		}
		return handled;
	}


	/**
	 * Loads an entry into this pane. Unless the static back-press flag is set, the call is
	 * recorded in the history and the back count reset; the flag is then cleared either way. With
	 * an id it fetches a map or content item for the session and renders it on the UI thread;
	 * without one it loads the intent's URL when that is http or https. The loading label shown
	 * here is hidden when a page reaches full progress.
	 */
	public void updateEntryView(String entryId, FragmentActivity activity,
			boolean isDefaultPage, boolean isMap,boolean isHtmlActiveLocation) {
		
		if(!TabletEntryViewFragment.isBackButtonPress)
		{
			BackContent bc= new BackContent(entryId, activity, isDefaultPage,
					isMap,isHtmlActiveLocation);
			goBackObject.addContent(bc);
			this.goBackCount=3;
		}
		TabletEntryViewFragment.isBackButtonPress=false;
		WebView contentView = (WebView) activity.findViewById(R.id.contentWebView);
		// Passing true also removes the cache's disk files, so each entry loads fresh.
		contentView.clearCache(true);
		this.isActiveHtmlLocation=isHtmlActiveLocation;	
		contentView.getSettings().setUseWideViewPort(false);
		TextView tv = (TextView) activity.findViewById(R.id.loading);
		
		tv.setVisibility(View.VISIBLE);
		
		if (entryId != null) {
			try {
				// The intent's session id is used first; null or empty falls back to the
				// activity's own.
				String sessionId = activity.getIntent().getStringExtra(
						TabletEntryViewFragment.SESSION_ID_PARAM);
				if (sessionId == null || sessionId.equals("")) {
					sessionId = ((MVLBaseAppActivity)activity).getSessionId(false);
				}

				
			if (isMap) {
				BaseAppHelper.getResourceManager().getMapItem(sessionId,
						entryId,
						new XmlResourceLoadedCallback<MapItem>() {
							@Override
							public void xmlResourceLoaded(
							        MapItem resource) {
								// A null map item shows nothing. Otherwise a full page is built
								// that centres a road map on the header's coordinates at zoom 18
								// in a 2000 by 1000 pixel canvas, and it is loaded on the UI
								// thread.
								if (resource != null) {
									final String mapScriptExample = "<!DOCTYPE html> "
											+
											"<html><head><meta name='viewport' content='initial-scale=1.0, user-scalable=no' /> "
											+
											" <style type='text/css'> "
											+
											"   html { height: 100% }"
											+
											"   body { height: 100%; margin: 0; padding: 0 }"
											+
											"   #map_canvas { width:2000px;height:1000px;} "
											
											+
											"</style> "											
											+
											"<script type='text/javascript'   src='http://maps.googleapis.com/maps/api/js?sensor=true'> "
											+
											"</script> "
											+
											"<script type='text/javascript'>"
											+
											"   function initialize() {"
											+
											"    var mapOptions = {"
											+
											"      center: new google.maps.LatLng("
											+
											resource
													.getContentHeader()
													.getLatitude()
											+
											","
											+
											resource
													.getContentHeader()
													.getLongitude()
											+
											"),"
											+
											"      zoom: 18,"
											+
											"      mapTypeId: google.maps.MapTypeId.ROADMAP"
											+
											"    };"
											+
											"    var map = new google.maps.Map(document.getElementById('map_canvas'),"
											+
											"        mapOptions);" +
											"  }"
											+
											"</script>"
											+
											"</head><body onload='initialize()'>"
											+
											" <div id='map_canvas' style='width:2000px;height:1000px;'></div></body></html>";

									Map<String, String> extraHeaders = new HashMap<String, String>();
									extraHeaders.put("Accept-Language", Locale
											.getDefault().getLanguage());					
					extraHeaders.put("x-bally-useragent", App.getUserAgent());
					
									final WebView contentView = (WebView) activity.findViewById(R.id.contentWebView);

									Utils.disableThreadPolicy();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							contentView.getSettings().setJavaScriptEnabled(
									true);
							contentView.setVisibility(View.VISIBLE);
							contentView.loadData(mapScriptExample,
								"text/html", "UTF-8");
						}
					});
						}
					}
				});

			} else {
				BaseAppHelper.getResourceManager().getContentItem(
						sessionId,
						entryId,
						new XmlResourceLoadedCallback<ContentItem>() {
							
							@Override
							public void xmlResourceLoaded(
									ContentItem resource) {
								// The first result is always taken, even null, in which case
								// initData shows the empty label. Later results replace the entry
								// only when non-null and differing in detail text or header, so an
								// identical result does not render again.
								if (contentItem == null) {
									contentItem = resource;
									Utils.disableThreadPolicy();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
										initData();
							}
						});

								} else if (resource != null
										&& resource.getContentDetail() != null
										&& (!contentItem.getContentDetail()
												.equals(resource
														.getContentDetail()) || !contentItem
												.getContentHeader().equals(
														resource
																.getContentHeader()))) {
									contentItem = resource;
									Utils.disableThreadPolicy();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
										initData();
							}
						});
								}

							}
						});

			}
			} catch (Exception e) {
				// Any failure while starting the fetch is logged and passed to
				// Utils.sendExceptionToDeveloper; the loading label stays visible.
				Log.e("EntViewFragActivity", "onCreate", e);
				Utils.sendExceptionToDeveloper(getActivity(), e);
			}
			
			
		} else {
			// Without an id, the pane shows a plain web page named by the intent; URLs with any
			// other scheme are ignored.
			String detailUrl = activity.getIntent().getStringExtra(
					TabletEntryViewFragment.ENTRY_URL);
			if (detailUrl != null && isWebUrl(detailUrl)) {
				
				  Map<String, String> extraHeaders = new HashMap<String,String>();
				  extraHeaders.put("Accept-Language",
				  Locale.getDefault().getLanguage());
				  extraHeaders.put("x-bally-useragent", App.getUserAgent());
				  
				WebView webView = (WebView)mView.findViewById(R.id.contentWebView);
				  webView.loadUrl(detailUrl,extraHeaders);
			}
		}
		
	}

	/**
	 * True only for the http or https scheme in any letter case: an HTTPS URL passes, while an ftp
	 * URL or a bare file name with no scheme does not.
	 */
	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return scheme != null
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	/**
	 * Keeps the newest fix; it reaches the page now only if loading has finished, otherwise
	 * onPageFinished pushes it later.
	 */
	@Override
	public void onLocationChanged(Location location) {
         this.lastKnownLocation = location;
         if(isPageLoadFinished)
         {
        	 updateLocation();
         }         
         
	}

	/**
	 * Provider changes are ignored; updates stay registered until onDestroy.
	 */
	@Override
	public void onProviderDisabled(String provider) {		
		
	}

	@Override
	public void onProviderEnabled(String provider) {		
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
				
	}

	/**
	 * Closes the drawer on touches in portrait; returning false leaves the event for the touched
	 * view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (mActivity.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mActivity.closeDrawer();
		}
		
		return false;
	
	}
}
