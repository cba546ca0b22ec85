/*
 * Presents a LocationManager-like API that merges the platform location service with an
 * LbsManager, exposed under the extra provider name "lbs". Methods that take a provider check for
 * that name and route it to the LbsManager; other names go to the platform manager, and provider
 * lists always gain "lbs". A single instance is kept in static fields. The first getInstance call
 * builds it with its arguments, and later calls return it unchanged. destroy shuts down the
 * LbsManager and clears the instance, so the next getInstance builds a fresh one.
 */
package com.quarivio.client.lbs.android;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class LocationManagerProxy {
	public static final String NETWORK_PROVIDER = LocationManager.NETWORK_PROVIDER;
	public static final String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
	/**
	 * The routing methods below compare provider names to this with equals, which is
	 * case-sensitive.
	 */
	public static final String LBS_PROVIDER = "lbs";
	/**
	 * The KEY_ constants re-export the platform's intent extra keys unchanged.
	 */
	public static final String KEY_LOCATION_CHANGED = LocationManager.KEY_LOCATION_CHANGED;
	public static final String KEY_STATUS_CHANGED = LocationManager.KEY_STATUS_CHANGED;
	public static final String KEY_PROXIMITY_ENTERING = LocationManager.KEY_PROXIMITY_ENTERING;
	public static final String KEY_PROVIDER_ENABLED = LocationManager.KEY_PROVIDER_ENABLED;

	/**
	 * These are static, so every reference to any instance shares the managers set by the most
	 * recent constructor call, including a reference kept after destroy.
	 */
	private static LocationManager locationManager;
	private static LbsManager lbsManager;
	private static LocationManagerProxy locationManagerProxy;

	/**
	 * lbsKey and failureListener may be null; the listener is attached only when both it and the
	 * obtained LbsManager are non-null.
	 */
	private LocationManagerProxy(Context context, String lbsKey, LbsStatusListener failureListener) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		lbsManager = LbsManager.getInstance(context, lbsKey);
		if (failureListener != null) {
			if(lbsManager != null) {
				lbsManager.setLbsStatusListener(failureListener);
			}
		}
	}

	public static LocationManagerProxy getInstance(Context context) {
		// Once an instance exists, the context argument is ignored and the existing instance is
		// returned.
		if (locationManagerProxy == null) {
			locationManagerProxy = new LocationManagerProxy(context, null, null);
		}
		return locationManagerProxy;
	}

	public static LocationManagerProxy getInstance(Context context,
			String lbsKey) {
		if (locationManagerProxy == null) {
			locationManagerProxy = new LocationManagerProxy(context, lbsKey, null);
		}
		return locationManagerProxy;
	}
	
	/**
	 * The same lazy rule applies: a key or listener passed here is dropped if an instance already
	 * exists, and setLbsStatusListener must be used to change the listener then.
	 */
	public static LocationManagerProxy getInstance(Context context,
	        String lbsKey, LbsStatusListener failureListener) {
	    if(locationManagerProxy == null) {
	        locationManagerProxy = new LocationManagerProxy(context, lbsKey, failureListener);
	    }
	    return locationManagerProxy;
	}

	public void setLbsStatusListener(LbsStatusListener listener) {
		// Ignores the listener when no LbsManager was obtained.
		if (lbsManager != null) {
			lbsManager.setLbsStatusListener(listener);
		}
	}
	
	
	public void destroy() {
		lbsManager.destroy();
		// Clearing the static instance makes the next getInstance construct again, fetching a new
		// LbsManager with that call's key.
		locationManagerProxy = null;
	}

	public String requestLbsCipherTicket() {
		return lbsManager.requestLbsCipherText();
	}

	public void startLbs() {
		lbsManager.startGps();
	}

	public void stopLbs() {
		lbsManager.stopGps();
	}

	public boolean addGpsStautsListener(GpsStatus.Listener listener) {
		return locationManager.addGpsStatusListener(listener);
	}

	public void addProximityAlert(double latitude, double longitude,
			float radius, long expiration, PendingIntent intent) {
		locationManager.addProximityAlert(latitude, longitude, radius,
				expiration, intent);
	}

	public void addTestProvider(String name, boolean requiresNetwork,
			boolean requiresSatellite, boolean requiresCell,
			boolean hasMonetaryCost, boolean supportsAltitude,
			boolean supportsSpeed, boolean supportsBearing, int powerRequirement,
			int accuracy) {
		locationManager.addTestProvider(name, requiresNetwork, requiresSatellite,
				requiresCell, hasMonetaryCost, supportsAltitude, supportsSpeed,
				supportsBearing, powerRequirement, accuracy);
	}

	public void clearTestProviderEnabled(String provider) {
		locationManager.clearTestProviderEnabled(provider);
	}

	public void clearTestProviderLocation(String provider) {
		locationManager.clearTestProviderLocation(provider);
	}

	public void clearTestProviderStatus(String provider) {
		locationManager.clearTestProviderStatus(provider);
	}

	public List<String> getAllProviders() {
		List<String> list = locationManager.getAllProviders();
		// Appends LBS_PROVIDER to the list the platform returns, so the extra provider appears
		// beside the platform ones.
		list.add(LBS_PROVIDER);
		return list;
	}

	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		return locationManager.getBestProvider(criteria, enabledOnly);
	}

	public GpsStatus getGpsStatus(GpsStatus gpsStatus) {
		return locationManager.getGpsStatus(gpsStatus);
	}
	
	public Location getLastKnownLocation(String provider) {
		// provider must be non-null because equals is called on it. The same holds for
		// getProvider, isProviderEnabled and both listener-based requestLocationUpdates overloads.
		if (provider.equals(LBS_PROVIDER)) {
			return lbsManager.getLastKnownLocation();
		} else {
			return locationManager.getLastKnownLocation(provider);
		}
	}

	public LocationProvider getProvider(String name) {
		if (name.equals(LBS_PROVIDER)) {
			// No LocationProvider object exists for lbs, so callers get null and must handle it.
			return null;
		} else {
			return locationManager.getProvider(name);
		}
	}

	public List<String> getProviders(boolean enabledOnly) {
		List<String> list = locationManager.getProviders(enabledOnly);
		// lbs is added whatever enabledOnly says.
		list.add(LBS_PROVIDER);
		return list;
	}

	public List<String> getProviders(Criteria criteria, boolean enabledOnly) {
		List<String> list = locationManager.getProviders(criteria, enabledOnly);
		// lbs is added without being checked against the criteria.
		list.add(LBS_PROVIDER);
		return list;
	}

	public boolean isProviderEnabled(String provider) {
		if (provider.equals(LBS_PROVIDER)) {
			// lbs is reported as enabled unconditionally.
			return true;
		}
		return locationManager.isProviderEnabled(provider);
	}

	public void removeGpsStatusListener(GpsStatus.Listener listener) {
		locationManager.removeGpsStatusListener(listener);
	}

	public void removeProximityAlert(PendingIntent intent) {
		locationManager.removeProximityAlert(intent);
	}

	public void removeTestProvider(String provider) {
		locationManager.removeTestProvider(provider);
	}

	public void removeUpdates(PendingIntent intent) {
		locationManager.removeUpdates(intent);
	}

	public void removeUpdates(LocationListener listener) {
		// The LbsManager is tried first. Only when it returns false is the platform manager asked
		// to remove the listener, so a listener registered with both is removed from the
		// LbsManager alone.
		if(!lbsManager.removeLbsUpdates(listener)) {
			locationManager.removeUpdates(listener);
		}
	}
	
	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, LocationListener listener) {
		if (provider.equals(LBS_PROVIDER)) {
			lbsManager.requestLbsLocationUpdates(minTime, minDistance, listener);
		} else {
			locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
	}

	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, LocationListener listener, Looper looper) {
		if (provider.equals(LBS_PROVIDER)) {
			// The looper goes to whichever manager handles the provider.
			lbsManager.requestLbsLocationUpdates(minTime, minDistance, listener, looper);
		} else {
			locationManager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
		}
		
	}

	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, PendingIntent intent) {
		// This overload has no lbs branch: every provider name, LBS_PROVIDER included, goes to the
		// platform manager.
		locationManager.requestLocationUpdates(provider, minTime, minDistance, intent);
	}

	public boolean sendExtraCommand(String provider, String command,
			Bundle extras) {
		return locationManager.sendExtraCommand(provider, command, extras);
	}

	public void setTestProviderEnabled(String provider, boolean enabled) {
		locationManager.setTestProviderEnabled(provider, enabled);
	}

	public void setTestProviderLocation(String provider, Location loc) {
		locationManager.setTestProviderLocation(provider, loc);
	}

	public void setTestProviderStatus(String provider, int status,
			Bundle extras, long updateTime) {
		locationManager.setTestProviderStatus(provider, status, extras, updateTime);
	}

}
