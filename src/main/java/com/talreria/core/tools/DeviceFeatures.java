/*
 * Builds an integer bit mask of device capabilities from PackageManager feature checks, two
 * resource-driven flags and four fixed bits. The constructor first works out the tablet and new-UI
 * flags, because initMask reads both, and then fills the mask once. getMask returns it unchanged
 * afterwards. Every probe catches failures and reports the feature as absent.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.talreria.core.R;

public class DeviceFeatures {

	private boolean isTablet;
	private boolean isNewUI;

	/**
	 * Each constant below is a distinct power of two, and each is added at most once, so adding is
	 * the same as setting bits.
	 */
	private int featureMask;

	// MOBILE PHONE
	private static final int MVDeviceCapabilityPhoneSupport = 1;
	// IS IT A TABLET
    private static final int MVDeviceCapabilityTablet = 2;
	// HAS GYRO SENSOR
    private static final int MVDeviceCapabilityGyroSensor = 4;
	// HAS GSensor
    private static final int MVDeviceCapabilityGSensor = 8;
	// HAS DIGITAL COMPASS
	private static final int MVDeviceCapabilityDigitalCompass = 16;
	// HAS PROXIMITY SENSOR
	private static final int MVDeviceCapabilityProximitySensor = 32;
	// HAS AMBIENT LIGHT SENSOR
	private static final int MVDeviceCapabilityAmbientLightSensor = 64;
	// HAS FRONT CAMERA
	private static final int MVDeviceCapabilityFrontCamera = 128;
	// HAS BACK CAMERA
	private static final int MVDeviceCapabilityBackCamera = 256;
	// FLASH SUPPORT 
	private static final int MVDeviceCapabilityFlashSupport = 512;
	// HAS AUGMENTED REALITY INSTALLED
	private static final int MVDeviceCapabilityARInstalled = 1024;
	// HAS QRCODE INSTALLED
	private static final int MVDeviceCapabilityQRInstalled = 2048;
	// HAS PDF SUPPORT INSTALLED
	private static final int MVDeviceCapabilityPDFSupport = 4096;
	// HAS EMBED VIDEO SUPPORT
	private static final int MVDeviceCapabilityVideoEmbedSupport = 8192;
    // IS IT USING THE NEW UI 2.0
	private static final int MVDeviceCapabilityUI2 = 16384;


	public DeviceFeatures(PackageManager pm, Context context) {
		this.isTablet = initIsTablet(context.getResources());
		this.isNewUI = initIsNewUI(context);
		this.initMask(pm);
	}
	
	public int getMask() {
		return this.featureMask;
	}	
	
	public boolean isTablet() {
		return this.isTablet;
	}
	
	public boolean isNewUI() {
		return this.isNewUI;
	}
	
	/**
	 * Any throwable from the feature query, not only a missing feature, reads as false.
	 */
	private static boolean hasSystemFeature(PackageManager pm, String feature) {
		try {
			return pm.hasSystemFeature(feature);
		} catch(Throwable t) {
			return false;
		}
	}
	
	private void initMask(PackageManager pm) {
		featureMask = 0;
		 
		if( hasSystemFeature(pm, PackageManager.FEATURE_TELEPHONY) ) {
			featureMask += MVDeviceCapabilityPhoneSupport;
		}
		if( hasSystemFeature(pm, PackageManager.FEATURE_SENSOR_GYROSCOPE) ) {
			featureMask += MVDeviceCapabilityGyroSensor;
		}
		if( hasSystemFeature(pm, PackageManager.FEATURE_SENSOR_ACCELEROMETER) ) {
			featureMask += MVDeviceCapabilityGSensor;
		}
		if( hasSystemFeature(pm, PackageManager.FEATURE_SENSOR_COMPASS) ) {
			featureMask += MVDeviceCapabilityDigitalCompass;
		}
		if( hasSystemFeature(pm, PackageManager.FEATURE_CAMERA_FRONT) ) {
			featureMask += MVDeviceCapabilityFrontCamera;
		}
		if( hasSystemFeature(pm, PackageManager.FEATURE_CAMERA) )  {
			featureMask += MVDeviceCapabilityBackCamera;
		}
		if( hasSystemFeature(pm, PackageManager.FEATURE_SENSOR_PROXIMITY)  ) {
			featureMask += MVDeviceCapabilityProximitySensor;
		}
		if( hasSystemFeature(pm, PackageManager.FEATURE_SENSOR_LIGHT) ) {
			featureMask += MVDeviceCapabilityAmbientLightSensor;
		}
		if( hasSystemFeature(pm, PackageManager.FEATURE_CAMERA_FLASH) ) {
			featureMask += MVDeviceCapabilityFlashSupport;
		}
		
		if( this.isTablet ) 
			featureMask += MVDeviceCapabilityTablet;
		if( this.isNewUI )
			featureMask += MVDeviceCapabilityUI2;

		// These four bits are set on every device without a check, adding 15360. A phone with only
		// telephony, an accelerometer and a back camera gets 1 + 8 + 256 + 15360 = 15625.
		featureMask += MVDeviceCapabilityARInstalled + MVDeviceCapabilityQRInstalled + MVDeviceCapabilityPDFSupport + MVDeviceCapabilityVideoEmbedSupport;
	}

	/**
	 * A tablet needs the hasTabletSupport resource to parse as true and a screen size class of
	 * large or xlarge. A normal or small screen returns false even when the resource allows
	 * tablets.
	 */
	private static boolean initIsTablet( Resources resources ) {
		try {
			// parseBoolean is true only for the text true in any letter case; a missing resource
			// throws, and the catch turns that into false.
			if( !Boolean.parseBoolean( resources.getString(R.string.hasTabletSupport)) ) {
				return false;
			}
	
			Configuration configuration = resources.getConfiguration();
		    boolean isScreenXLarge = ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		    boolean isScreenLarge = ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

		    return (isScreenXLarge || isScreenLarge);
		} catch(Throwable t) {
			return false;
		}
	}
	
	/**
	 * Requires the createWithNewUI resource to read true and the device to run API level 13
	 * (HONEYCOMB_MR2) or later. Either condition failing, or any exception, gives false.
	 */
	private static boolean initIsNewUI( Context context ) {
		try {
			boolean isNewUI = Boolean.parseBoolean(context.getString(R.string.createWithNewUI));
			boolean isHoneycombMR2Plus = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 );
			return (isHoneycombMR2Plus && isNewUI);
		} catch(Exception e) {
			return false;
		}
	}
}
