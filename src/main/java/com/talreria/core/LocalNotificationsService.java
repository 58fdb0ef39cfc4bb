/*
 * Runs as an unbound Android service that turns device location into local notifications for
 * geofenced content entries. On creation it fetches the application configuration, whose
 * local-notifications category id starts a daily timer that reloads that category's content list
 * into a shared field. It also connects a Google API client, and its onConnected callback starts
 * low-power fused location updates. Each fix walks the headers of the first category, either
 * notifying at once on entering or leaving a header's primary radius, or starting a one-second
 * polling timer per header. onDestroy cancels the timers and stops updates.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.NetworkMonitor;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fixes arrive through the fused client callback below. Of the Google API client callbacks, only
 * onConnected does any work, starting the update requests.
 */
public class LocalNotificationsService extends Service implements LocationListener, 	
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	private static String TAG="LocalNotificationsService";	
	private static String OS_TYPE_ANDROID="Android";
	
	private Notification mNotification;
	
	private Location mLastLocation;
	
	private NotificationManager mNotificationManager;
	private LocationRequest mLocationRequest;
	private GoogleApiClient mLocationClient;
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Written by the daily timer thread and read by sendNotifications on each fix; while it is
	 * still null, location fixes send nothing.
	 */
	private CategoryContentList mCategoryContentList;
	/**
	 * Daily reload timers created by scheduleNotificationGroup; access is guarded by this
	 * instance's lock, through the synchronized startNotificationListeners and the synchronized
	 * block in onDestroy.
	 */
	private HashSet<Timer> mListeners=new HashSet<Timer>();
	/**
	 * One polling timer per header cid, so a header already being polled gets no second timer;
	 * each timer removes its own entry once its interval has passed.
	 */
	private final Map<String, Timer> mHeaderTimers=Collections.synchronizedMap(new HashMap<String, Timer>());
	private boolean mDestroyed=false;
	
	private FusedLocationProviderClient mFusedLocationClient;
	boolean mUpdatesRequested=false;
	
	/**
	 * Forwards only the last fix of each delivered batch, so several fixes delivered together
	 * produce one pass over the headers.
	 */
	LocationCallback mLocationCallback = new LocationCallback() {
	    @Override
	    public void onLocationResult(LocationResult locationResult) { onLocationChanged(locationResult.getLastLocation()); }
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		Utils.disableThreadPolicy();
		
		mLocationRequest = LocationRequest.create();
		
		mBaseAppHelper=BaseAppHelper.getInstance(this);
		
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		
		// The configuration may be returned now and also delivered later through the callback;
		// both paths call startNotificationListeners, which cancels earlier timers first, so
		// repeated delivery leaves only the latest daily timer.
		ApplicationConfiguration applicationConfiguration=mBaseAppHelper.getApplicationConfiguration(true, new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
			
			@Override
			public void onResult(ApplicationConfiguration applicationConfiguration) {
				startNotificationListeners(applicationConfiguration);
			}
		});
		
		if (applicationConfiguration!=null)
			startNotificationListeners(applicationConfiguration);
		
		// Set the update interval to 5 seconds
        mLocationRequest.setInterval(5000);
        // Use low power
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(1000);
        
		mUpdatesRequested=false;
		
		mLocationClient = new GoogleApiClient.Builder(this)
					        .addApi(LocationServices.API)
					        .addConnectionCallbacks(this)
					        .addOnConnectionFailedListener(this)
					        .build();
		
		// Connection is asynchronous; location updates begin only when onConnected runs, and a
		// failed connection is ignored, so no updates start in that case.
		mLocationClient.connect();
		
	}
	
	@Override
	public void onConnected(Bundle dataBundle) {
        // Location updates are requested only after the Google API client reports a connection.
        startPeriodicUpdates();
    }
	
	@Override
	public void onLocationChanged(Location location) {
		mLastLocation=location;
		// An exception from any header, such as an unparsable radius string, is printed and ends
		// the pass, so later headers are skipped for this fix.
		try {
			sendNotifications(location);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	@Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
	 
	/**
	 * Returns true only when Google Play services reports SUCCESS; any other code is logged, and
	 * both starting and stopping updates then do nothing.
	 */
	private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode =
                GoogleApiAvailability.getInstance().
                        isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // Log the status
        	Log.d("LocationSample", getString(R.string.play_services_available));
            return true;
        // Google Play services was not available for some reason
        } else {
        	Log.wtf("TESTING", "This: "+GoogleApiAvailability.getInstance().getErrorString(resultCode));
        	if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
        		Log.wtf("TESTING", "This: "+GoogleApiAvailability.getInstance().getErrorString(resultCode));
        	}
            return false;
        }
    }
	
	private void startPeriodicUpdates() {
		 if (servicesConnected()) {
			 // Updates are requested when either fine or coarse permission is granted; with
			 // neither, only a warning is logged and no fixes arrive. The callback is delivered on
			 // the looper of the thread calling this method.
			 if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        		Log.w(TAG, "Location Tracking Unavailable");
        	} else {
				mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        	}
        }
    }
	
	private void stopPeriodicUpdates() {
		if (servicesConnected()) {
			// Removal is keyed by mLocationCallback, so this fresh client instance still removes
			// the updates registered in startPeriodicUpdates.
			LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);
		}
	}
    
    @Override
    public void onDestroy() {
    	
    	// Stop location updates
    	stopPeriodicUpdates();
    	
    	// Same lock as startNotificationListeners: a configuration callback either runs first, and
    	// its timers are cancelled by the loop below, or runs after and sees mDestroyed set.
    	synchronized (this) {
    		mDestroyed = true;
    		for (Timer listener : mListeners) {
    			listener.cancel();
    		}
    		mListeners.clear();
    	}
    	// Iterating a synchronized map's values needs the map's own lock, which also stops polling
    	// tasks from removing entries mid-loop.
    	synchronized (mHeaderTimers) {
    		for (Timer headerTimer : mHeaderTimers.values()) {
    			headerTimer.cancel();
    		}
    		mHeaderTimers.clear();
    	}
    	mLocationClient.disconnect();
    
    	super.onDestroy();
    }
	
	/**
	 * Cancels every existing daily timer before any check, so an empty category id or a destroyed
	 * service leaves none running.
	 */
	public synchronized void startNotificationListeners(ApplicationConfiguration appConfig) {
		// Remove old listeners
		for (Timer listener : mListeners) {
			listener.cancel();
		}
		mListeners.clear();
		
		// A configuration that arrives after onDestroy starts nothing.
		if (mDestroyed) {
			return;
		}
		// An empty id means no category is polled; equals is called on the returned id, so that id
		// must not be null.
		if (!appConfig.getLocalNotificationsCID().equals("")){
			scheduleNotificationGroup(appConfig.getLocalNotificationsCID());
		}
	}
	
	private void scheduleNotificationGroup(final String categoryId) {
		// Runs on the Timer's own thread. It gets a session id and, only when one exists, asks the
		// resource manager to load the category; the load callback stores the result for
		// sendNotifications.
		TimerTask listener = new TimerTask() {
			@Override
			public void run() {
				try {
					String sessionId = mBaseAppHelper.getSessionId(true);
					if (sessionId!=null){
						BaseAppHelper.getResourceManager().loadCategoryContentList(null, sessionId, categoryId, true, null, new XmlResourceLoadedCallback<CategoryContentList>() {
							@Override
							public void xmlResourceLoaded(CategoryContentList generatedObject) {
								mCategoryContentList=generatedObject;
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "scheduleNotificationGroup", e);
				}
			}
		};
		Timer listenerTimer = new Timer();
		// First run after 1000 ms, then every 24*60*60*1000 = 86,400,000 ms, one day.
		listenerTimer.schedule(listener, 1000, 24*60*60*1000);
		mListeners.add(listenerTimer);
	}
	
	private BaseAppHelper mBaseAppHelper;
	
	private void sendNotifications(Location location) throws Exception {
		// Copy of the fix whose coordinates are overwritten for each header, giving a Location to
		// measure distances against.
		Location contentLocation=new Location(location);
		
		if (mCategoryContentList!=null){
			float secondaryDistance = 0;
			// Only headers of the first category are examined; an empty category list makes get(0)
			// throw, which onLocationChanged catches.
			for (int i=0; i<mCategoryContentList.getCategoryContent().get(0).getHeaders().size(); i++) {
				final float copySecondaryDistance;
				final float copyOfDistance;
				final int copyOfIntervalToSecondaryRadius;
				final float secondaryZoomRadiusInMeters;
				final float zoomRadius;
				
				final ContentHeader ch = mCategoryContentList.getCategoryContent().get(0).getHeaders().get(i);
				final int index = i;
				
				Log.i(TAG, "LOCAL "+ch.getContentDataType());
				secondaryDistance = 0;
				// Measured only when both secondary coordinates differ from the primary ones;
				// otherwise it stays 0, which the polling task treats as no secondary point and
				// uses the primary distance instead.
				if (ch.getSecondaryLatitude() != ch.getLatitude() && ch.getSecondaryLongitude() != ch.getLongitude()) {
					contentLocation.setLatitude(ch.getSecondaryLatitude());
					contentLocation.setLongitude(ch.getSecondaryLongitude());
					secondaryDistance = location.distanceTo(contentLocation);
				}
				copySecondaryDistance=secondaryDistance;
				
				contentLocation.setLatitude(ch.getLatitude());
				contentLocation.setLongitude(ch.getLongitude());
				copyOfDistance=location.distanceTo(contentLocation);
				
				Log.i(TAG, "SECONDARY LAT="+ch.getSecondaryLatitude());
				Log.i(TAG, "SECONDARY LONG="+ch.getSecondaryLongitude());
				
				Log.i(TAG, "SECONDARY secondaryDistance="+copySecondaryDistance);
				
				// Radii arrive as strings; a non-numeric value throws here and aborts the rest of
				// this pass.
				zoomRadius=Float.parseFloat(ch.getZoomRadius());
				secondaryZoomRadiusInMeters=Float.parseFloat(ch.getSecondaryZoomRadius());
				
				// Minutes converted to milliseconds, forced to 0 when both radii are equal.
				// Example: radii 500 and 200 with interval 2 give 2*1000*60 = 120000 ms; radii 300
				// and 300 give 0 and take the immediate enter/exit branch.
				copyOfIntervalToSecondaryRadius=(secondaryZoomRadiusInMeters==zoomRadius ? 0 : ch.getIntervalToSecondaryRadius())*1000*60;
				
				Log.i(TAG, "SECONDARY copyOfIntervalToSecondaryRadius="+copyOfIntervalToSecondaryRadius);
				
				if (copyOfIntervalToSecondaryRadius!=0) {
					Log.i(TAG, "LOCAL ONE");
					// A timer is created only when the fix is inside the primary radius, the push
					// date has passed, the cid's flag is clear and no timer exists for this cid;
					// otherwise it is null and nothing is scheduled.
					final Timer listenerTimer = copyOfDistance<=zoomRadius && ch.getPushDate().getTime()<=System.currentTimeMillis() && !AppSharedPreferences.Location.getContentIdFlag(ch.getCid()) && !mHeaderTimers.containsKey(ch.getCid()) ? new Timer() : null;
					final long start=System.currentTimeMillis();
					// Each run compares values captured from the fix that created it, not newer
					// fixes. Example: primary 500 m, secondary 200 m, interval 120000 ms, distance
					// 300 m. Runs before 120000 ms have elapsed do nothing; the first later run
					// finds 300 > 200 and, with the flag still clear, notifies and cancels.
					TimerTask listener = new TimerTask() {
						@Override
						public void run() {
							try {
								long added=System.currentTimeMillis()-start;
								if (copySecondaryDistance!=0){
									if (copySecondaryDistance>secondaryZoomRadiusInMeters && added>copyOfIntervalToSecondaryRadius && ch.getPushDate().getTime()<=System.currentTimeMillis() && !AppSharedPreferences.Location.getContentIdFlag(ch.getCid())) {
										// The empty event type stores false as the cid's flag,
										// since only Enter stores true.
										sendNotification(ch, index, "", location);
										listenerTimer.purge();
										listenerTimer.cancel();
									}
								} else {
									if (copyOfDistance>secondaryZoomRadiusInMeters && added>copyOfIntervalToSecondaryRadius && ch.getPushDate().getTime()<=System.currentTimeMillis() && !AppSharedPreferences.Location.getContentIdFlag(ch.getCid())) {
										sendNotification(ch, index, "", location);
										listenerTimer.purge();
										listenerTimer.cancel();
									}
								}
								// After the interval the captured values no longer change, so one
								// check is enough.
								if (added>copyOfIntervalToSecondaryRadius) {
									// Also ends timers that never notified; removing the cid lets
									// a later fix inside the primary radius start a new timer.
									listenerTimer.cancel();
									mHeaderTimers.remove(ch.getCid());
								}
							} catch (Exception e) {
								Log.e(TAG, "scheduleNotificationGroup", e);
							}
						}
					};
					// Polling starts only while inside the primary radius and while this header has
					// no timer running. Otherwise no Timer is created.
					if (listenerTimer!=null) {
						// The map entry lets onDestroy cancel this timer and blocks further timers
						// for the cid until the task removes it.
						mHeaderTimers.put(ch.getCid(), listenerTimer);
						listenerTimer.schedule(listener, 1000, 1000);
					}
					
				} else {
					// Here the cid's flag tracks being inside the primary radius. An Enter
					// notification is sent when the fix is inside and the flag is clear, and it
					// sets the flag. An Exit notification is sent when the fix is outside and the
					// flag is set, and it clears the flag. A future push date blocks both.
					// Example: radius 100 m, fixes at 80, 90 and 150 m give Enter, nothing, Exit.
					if (copyOfDistance<=zoomRadius && ch.getPushDate().getTime()<=System.currentTimeMillis() && !AppSharedPreferences.Location.getContentIdFlag(ch.getCid())) {
						Log.i(TAG, "LOCAL TWO");
						sendNotification(ch, index, "Enter", location);
					} else if (copyOfDistance>zoomRadius && ch.getPushDate().getTime()<=System.currentTimeMillis() && AppSharedPreferences.Location.getContentIdFlag(ch.getCid())) {
						Log.i(TAG, "LOCAL THREE");
						sendNotification(ch, index, "Exit", location);
					}				
				}
			}
		}
		
	}
	
	/**
	 * Tokens replaced in a callback URL; String.replace is case-sensitive, so [RegionID] and
	 * [regionId] are separate tokens that receive the same value.
	 */
	private static String PARAM_OS_TYPE = "[OSType]";
	private static String PARAM_DEVICE_TYPE = "[deviceType]";
	private static String PARAM_LATITUDE = "[latitude]";
	private static String PARAM_LONGITUDE = "[longitude]";
	private static String PARAM_RADIUS = "[radius]";
	private static String PARAM_EVENT_TYPE = "[EventType]";
	private static String PARAM_REGION_DESC = "[regionDesc]";
	private static String PARAM_REGION_ID = "[RegionID]";
	private static String PARAM_REGION_ID2 = "[regionId]";
	private static String PARAM_PING_DATE = "[Date]";
	private static String PARAM_TIMESTAMP = "[TimeStamp]";
	private static String PARAM_DEVICE_LOCATION = "[DeviceLocation]";
	private static String PARAM_INSTANCE_ID = "[InstanceID]";
	private static String PARAM_EVENTS = "[events]";
	private static String PARAM_REGION_DESCRIPTION = "[RegionDescription]";
	
	private static String ENTER_EVENT="Enter";
	private static String EXIT_EVENT="Exit";
	
	@SuppressLint("SimpleDateFormat")
	private void sendNotification(ContentHeader ch, int i, String eventType, Location location) {
			
		try {
			// Pattern with a numeric zone offset, formatted in the device's default time zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			df.setTimeZone(TimeZone.getDefault());
			
			// Written first, true only for Enter, so the flag changes even if the ping or
			// notification below fails.
			AppSharedPreferences.Location.setContentIdFlag(ch.getCid(), eventType.equals(ENTER_EVENT));
			
			String timestamp=""+df.format(new Date());
			// Only this content type pings a URL; other types go straight to the system
			// notification.
			if (ch.getContentDataType().equals("HTMLCallbackURL")) {
				try {
					String url=ch.getExternalReference();
					// Each replace substitutes every occurrence of its token; tokens absent from
					// the URL leave it unchanged.
					url=url.replace(PARAM_OS_TYPE, OS_TYPE_ANDROID);
					url=url.replace(PARAM_DEVICE_TYPE, OS_TYPE_ANDROID);
					url=url.replace(PARAM_EVENT_TYPE, eventType);
					url=url.replace(PARAM_REGION_DESC, ch.getLatitude()+","+ch.getLongitude());
					url=url.replace(PARAM_REGION_ID, ch.getLatitude()+","+ch.getLongitude()+","+ch.getZoomRadius());
					url=url.replace(PARAM_REGION_ID2, ch.getLatitude()+","+ch.getLongitude()+","+ch.getZoomRadius());
					// The date is quoted and URL-encoded
					url=url.replace(PARAM_PING_DATE, URLEncoder.encode("'"+timestamp+"'", BaseAppActivityFragmentHelper.UTF_8_ENCODING));
					url=url.replace(PARAM_DEVICE_LOCATION, location.getLatitude()+","+location.getLongitude());
					url=url.replace(PARAM_INSTANCE_ID, mBaseAppHelper.getInstanceId());
					url=url.replace(PARAM_EVENTS, eventType);
					url=url.replace(PARAM_REGION_DESCRIPTION, ch.getLatitude()+","+ch.getLongitude());
					
					
					url=url.replace(PARAM_LATITUDE, ch.getLatitude()+"");
					url=url.replace(PARAM_LONGITUDE, ch.getLongitude()+"");
					url=url.replace(PARAM_RADIUS, ch.getZoomRadius());
					url=url.replace(PARAM_TIMESTAMP, URLEncoder.encode("'"+timestamp+"'", BaseAppActivityFragmentHelper.UTF_8_ENCODING));
					
					NetworkMonitor.getInstance().ping(url);
					
					// A callback-only header without content stops after the ping and posts
					// nothing. An exception before this point is only printed, and the
					// notification below is still posted.
					if (!ch.isHasContent()) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i(TAG, "monitorPlayerRegion After");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Intent notificationIntent;
		
		try {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				notificationIntent = new Intent(this, EntryViewActivity.class);
			else			
				notificationIntent = new Intent(this, EntryViewFragmentActivity.class);
		} catch (Exception e) {
			notificationIntent = new Intent(this, EntryViewActivity.class);
		}
		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Replaces the class chosen above, so the version check only decides the CLASS_NAME extra
		// that RedirectActivity reads; a failed check falls back to the EntryViewActivity value.
		notificationIntent.setClass( getBaseContext(), RedirectActivity.class);
		
		try {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
			else			
				notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_FRAGMENT_ACTIVITY);
		} catch (Exception e) {
			notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
		}
		
		// Derived from the entry id. It is also the PendingIntent request code, so a repeated value
		// replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its extras.
		int notifyId=ch.getCid().hashCode();
		
		// The target activity receives the cid as entryId.
		notificationIntent.putExtra("entryId", ch.getCid());
		
		notificationIntent.setAction(Intent.ACTION_MAIN);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				notifyId, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The built Notification is adjusted afterwards through its public icon and flags fields.
		mNotification = new Notification.Builder(this).
				setSmallIcon(R.drawable.icon).
				setTicker(ch.getSummary()).
				setWhen(System.currentTimeMillis()).
				setContentTitle(ch.getTitle()).
				setContentText(ch.getSummary()).
				setContentIntent(contentIntent).getNotification();
		
		mNotification.icon = R.drawable.icon;
		// FLAG_AUTO_CANCEL removes it when tapped, while FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep
		// it from being cleared by the user.
		mNotification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		
		ch.setViewed(true);
		
		// Make sure no duplicate notification is generated for the same entry
		if (!AppSharedPreferences.Location.getContentIdFlag(ch.getCid()+"_Notify")) {
			// Set before saving and posting, so a failure in either still blocks later attempts
			// for this cid.
			AppSharedPreferences.Location.setContentIdFlag(ch.getCid()+"_Notify", true);
			
			com.talreria.core.model.Notification notification=new com.talreria.core.model.Notification();
			notification.setId(ch.getCid());
			// Title and timestamp both hold the current Date's default string form, not the
			// header's title.
			notification.setTitle(""+new Date());
			notification.setTimestamp(""+new Date());
			notification.setSummary(ch.getSummary());
			notification.setRead(false);
			com.talreria.core.resources.NotificationManager.getInstance().saveNotification(notification);
			
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (mNotificationManager!=null)
				mNotificationManager.notify(notifyId, mNotification);
		}
		
	}
}
