/*
 * Tracks the device position through LocationManager and turns fixes and satellite status into
 * broadcasts to SBroadReceiver about speed and GPS signal state. The constructor stores the GPS
 * interval and calls initLocation. initLocation subscribes this object to location updates and,
 * when auto-brightness is on, to satellite status. Fixes arrive in onLocationChanged, which
 * derives speed. Status events go to _processGPS, which judges freshness against the static last
 * GPS fix. Most state is static and so shared by all instances, and stopUsingGPS undoes the
 * subscriptions.
 */
package com.selronor.lexi_bike;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.Iterator;

public class SGps implements LocationListener {

	private final Context mContext;
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	boolean isGetLocation = false;

	double lat = 0;
	double lon = 0;

	/**
	 * Last computed speed in metres per second, shared by all instances; readers turn it into km/h
	 * by multiplying by 3.6.
	 */
	private static double _currentSpeed = 0.0;

	/**
	 * GPS update interval in milliseconds; each constructor call overwrites it, and _processGPS
	 * measures fix age against it.
	 */
	private static long _minTimeBwUpdates = 60000;

	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
	private static final long MIN_TIME_BW_UPDATES = 60000;

	protected LocationManager locationManager;

	/**
	 * Signal state shared across instances: _onGPS is the last reported on/off state, and
	 * _countGPSFix counts fresh status events toward turning it on and stale ones toward turning
	 * it off.
	 */
	static boolean _isGPSFix = false;
	static boolean _onGPS = false;
	static int _countGPSFix = 0;

	protected GPSListener gpsListener = null;

	GnssStatus.Callback mGnssStatusCallback = null;

	static Handler mHandler = null;

	public SGps(Context context, long minTimeBwUpdates) {
		this.mContext = context;

		SGps._minTimeBwUpdates = minTimeBwUpdates;

		initLocation();
	}


	/**
	 * Acts only when the connected and autoBrightness preferences are true and
	 * autoBrightnessWithGPS is not false. num is the number of satellites used in the fix, or -1
	 * when unknown, and each call does its work on a new thread.
	 */
	static void _processGPS(final int event, final Context context, final int num) {
		if (context == null)
			return;
		SharedPreferences settings = context.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
		Boolean bConnected = settings.getBoolean("connected", false);
		Boolean bAutoBrightness = settings.getBoolean("autoBrightness", false);
		if (!bAutoBrightness || !bConnected)
			return;
		Boolean bAutoBrightnessWithGPS = settings.getBoolean("autoBrightnessWithGPS", true);
		if (!bAutoBrightnessWithGPS)
			return;

		new Thread(new Runnable() {
			public void run() {
				switch (event) {
					case GpsStatus.GPS_EVENT_FIRST_FIX:
						SGps._isGPSFix = true;
						if (context != null) {
							Intent intent = new Intent(context, SBroadReceiver.class);
							intent.putExtra("type", "onActionGPSSignalFirstFix");
							// Converts metres per second to km/h and truncates, so 5.0 m/s gives
							// 18.
							int speed = (int)(_currentSpeed * 60 * 60 / 1000);
							intent.putExtra("speed", speed);

							intent.setAction("com.selronor.lexi_bike.action.CUSTOM");
							context.sendOrderedBroadcast(intent, null);
						}
						break;
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

						long nowTime = System.currentTimeMillis();
						if (locationGPS != null) {
							// A fix is fresh when the last GPS location is younger than 1.2
							// intervals; with 60000 ms that is under 72000 ms. It then counts only
							// with at least three satellites or an unknown count of -1.
							_isGPSFix = (nowTime - locationGPS.getTime() < _minTimeBwUpdates * 1.2);
							if (_isGPSFix == true && (num > 2 || num == -1)) {
								_countGPSFix++;
								if (context != null) {
									// The on broadcast needs four counted events while the state
									// is off, and the counter then restarts from zero.
									if (_countGPSFix > 3 && _onGPS == false) {
										_onGPS = true;
										_countGPSFix = 0;
										Intent intent = new Intent(context, SBroadReceiver.class);
										intent.putExtra("type", "onActionGPSSignalOn");
										int speed = (int)(_currentSpeed * 60 * 60 / 1000);
										intent.putExtra("speed", speed);

										intent.setAction("com.selronor.lexi_bike.action.CUSTOM");
										context.sendOrderedBroadcast(intent, null);
									}
								}
							} else if (num == 0 || nowTime - locationGPS.getTime() > _minTimeBwUpdates * 3) {
								// Reached on zero satellites or a fix older than three intervals,
								// which is 180000 ms by default. While the state is off the
								// counter is not reset, so it can sink below zero and later need
								// more fresh events to reach four.
								_countGPSFix--;
								if (context != null) {
									if (_countGPSFix <= 0 && _onGPS) {
										_countGPSFix = 0;
										// Loss is confirmed only one interval later on the main
										// looper. The lost broadcast goes out only if no GPS fix
										// came in by then and the state is still on, so a fix in
										// between cancels it.
										Handler handler = new Handler(Looper.getMainLooper());
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												long nowTime = System.currentTimeMillis();
												// _minTimeBwUpdates 이상 gps 응답이 오지 않으면 연결이 끊어진 것으로 가정
												if (locationGPS != null && nowTime - locationGPS.getTime() > _minTimeBwUpdates && _onGPS) {
													_onGPS = false;
													Intent intent = new Intent(context, SBroadReceiver.class);
													intent.putExtra("type", "onActionGPSSignalLost");
													int speed = (int)(_currentSpeed * 60 * 60 / 1000);
													intent.putExtra("speed", speed);

													intent.setAction("com.selronor.lexi_bike.action.CUSTOM");
													context.sendOrderedBroadcast(intent, null);
												}
											}
										}, _minTimeBwUpdates);
									}
								}
							}
						}
						break;
					default:
						break;
				}
			}
		}).start();
	}

	public static long GetSpeed() {
		return (int)(_currentSpeed * 60 * 60 / 1000);
	}

	public static boolean FlagGPS(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Status path below API 24. It counts the satellites used in the current fix and hands the
	 * count to _processGPS. Without fine-location permission it passes -1, so a fresh fix still
	 * counts.
	 */
	private class GPSListener implements GpsStatus.Listener {
		public void onGpsStatusChanged(int event) {
			if (mContext == null)
				return;
			int num = 0;

			LocationManager locationManager;
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				SGps._processGPS(event, mContext, -1);
				return;
			}
			GpsStatus gs = locationManager.getGpsStatus(null);
			if (gs == null)
				return;
			Iterable<GpsSatellite> gssGsl = gs.getSatellites();
			if (gssGsl != null) {
				Iterator<GpsSatellite> itGssGsl = gssGsl.iterator();
				while (itGssGsl != null && itGssGsl.hasNext()) {
					GpsSatellite gssGS = itGssGsl.next();
					if (gssGS.usedInFix()) {
						num++;
					}
				}
			}
			SGps._processGPS(event, mContext, num);
		}
	}

	public static long LastGpsTime() {
		if (locationGPS == null) {
			return 0;
		}
		else {
			return locationGPS.getTime();
		}
	}

	static Location locationGPS = null;
	static Location locationNetwork = null;

	/**
	 * Baseline for the speed computation; network fixes also replace it, so speed can be measured
	 * against a network position.
	 */
	static Location prevLocation = null;

	/**
	 * Needs either location permission and a locationManager already set by initLocation. GPS is
	 * used whenever that provider is enabled, even if its last known location is null; the network
	 * provider is tried only when GPS is off. Any exception yields null, and lat and lon are
	 * cached on success.
	 */
	public Location getLocation() {
		boolean isAllowedToUseGPS = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean isAllowedToUseNetwork = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;


		if (isAllowedToUseGPS == false && isAllowedToUseNetwork == false)
			return null;
		try {
			if (locationManager != null) {
				locationManager = (LocationManager) mContext
						.getSystemService(Context.LOCATION_SERVICE);

				isGPSEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

				if (isGPSEnabled) {
					Location location =
							locationManager.getLastKnownLocation(
									LocationManager.GPS_PROVIDER);
					// Overwrites the shared last GPS fix, possibly with null, which changes the
					// freshness checks in _processGPS.
					locationGPS = location;
					if (location != null) {
						lat = location.getLatitude();
						lon = location.getLongitude();
						return location;
					}
				} else {
					isNetworkEnabled = locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					if (isNetworkEnabled) {
						Location location =
								locationManager.getLastKnownLocation(
										LocationManager.NETWORK_PROVIDER);
						locationNetwork = location;
						if (location != null) {
							lat = location.getLatitude();
							lon = location.getLongitude();
							return location;
						}
					}
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Registers network updates at a fixed 60000 ms and 10 m, and GPS updates at the configured
	 * interval and 10 m. isGetLocation becomes true when either provider is enabled, before any
	 * permission check. An exception is printed and skips the remaining steps.
	 */
	public void initLocation() {
		try {
			locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);

			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!isGPSEnabled && !isNetworkEnabled) {

			} else {
				this.isGetLocation = true;

				if (isNetworkEnabled) {
					boolean isAllowedToUseNetwork = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
							ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

					if (isAllowedToUseNetwork) {
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER,
								MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					}
				}

				if (isGPSEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							_minTimeBwUpdates,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

					SharedPreferences settings = mContext.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
					boolean bAutoBrightness = settings.getBoolean("autoBrightness", false);
					// Satellite status is registered only when auto-brightness is on at
					// construction time: GnssStatus.Callback on API 24 and up, the older GpsStatus
					// listener below it.
					if (bAutoBrightness) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							mGnssStatusCallback = new GnssStatus.Callback() {
								@Override
								public void onStarted() {

								}

								@Override
								public void onStopped() {

								}

								@Override
								public void onFirstFix(int ttffMillis) {
									SGps._processGPS(GpsStatus.GPS_EVENT_FIRST_FIX, mContext, -1);
								}

								@Override
								public void onSatelliteStatusChanged(GnssStatus status) {
									int satCount = status.getSatelliteCount();
									int numUsedSatellites = 0;
									for (int i = 0; i < satCount; i++) {
										if (status.usedInFix(i) == true)
											numUsedSatellites++;
									}
									SGps._processGPS(GpsStatus.GPS_EVENT_SATELLITE_STATUS, mContext, numUsedSatellites);
								}
							};
							// Handler() binds to the looper of the thread running the constructor,
							// so status callbacks are delivered on that thread.
							mHandler = new Handler();
							locationManager.registerGnssStatusCallback(mGnssStatusCallback, mHandler);
						}
						else {
							gpsListener = new GPSListener();
							locationManager.addGpsStatusListener(gpsListener);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Great-circle distance by the spherical law of cosines. The arc in degrees times 60 nautical
	 * miles times 1.1515 gives statute miles, returned for any unit other than kilometer or meter.
	 * For example, one degree along a meridian gives 69.09 miles, or 111.19 kilometres.
	 */
	public static double Distance(double lat1, double lon1, double lat2, double lon2, String unit) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));

		dist = Math.acos(dist);
		dist = rad2deg(dist);

		dist = dist * 60 * 1.1515;

		if ("kilometer".equals(unit)) {
			dist = dist * 1.609344;
		} else if ("meter".equals(unit)) {
			dist = dist * 1609.344;
		}

		return (dist);
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}

	/**
	 * Removes location updates and whichever status callback initLocation registered, nulling it
	 * so a second call skips it.
	 */
	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(SGps.this);
			if (mGnssStatusCallback != null || gpsListener != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					if (mGnssStatusCallback != null) {
						locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
						mGnssStatusCallback = null;
					}
				}
				else {
					if (gpsListener != null) {
						locationManager.removeGpsStatusListener(gpsListener);
						gpsListener = null;
					}
				}
			}
		}
	}

	/**
	 * Queries getLocation on every call and falls back to the cached value, which starts at 0.
	 */
	public double getLatitude() {
		Location location = getLocation();
		if (location != null) {
			lat = location.getLatitude();
		}

		return lat;
	}

	public double getLongitude() {
		Location location = getLocation();
		if (location != null) {
			lon = location.getLongitude();
		}

		return lon;
	}

	public boolean isGetLocation() {
		return this.isGetLocation;
	}

	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

		alertDialog.setTitle("GPS 사용유무셋팅");
		alertDialog.setMessage("GPS 셋팅이 되지 않았을수도 있습니다.\n 설정창으로 가시겠습니까?");

		alertDialog.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(intent);
					}
				});

		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void	onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	/**
	 * Network fixes only move the speed baseline. For a GPS fix within three minutes of the
	 * baseline, speed is metres times 1000 over elapsed milliseconds. For example, 100 m in 20000
	 * ms is 5 m/s, broadcast as 18 km/h.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if(location == null) {
			return;
		}
		if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			prevLocation = location;
			locationNetwork = location;
			return;
		}
		if (prevLocation != null && mContext != null) {
			if (location.getTime() - prevLocation.getTime() < 3 * 60 * 1000/* milliseconds */) {
				double distance = location.distanceTo(prevLocation);
				double avgSpeed = distance * 1000 / (location.getTime() - prevLocation.getTime());
				SharedPreferences settings = mContext.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
				long prevActionSpeedChanged = settings.getLong("actionSpeedChangedTime", 0);
				// Broadcasts when the truncated speed is at least 1 m/s or more than 3000 ms have
				// passed since the broadcast time stored in preferences. Otherwise the baseline
				// stays put, so the next fix averages over a longer span.
				if ((int)avgSpeed > 0 || location.getTime() - prevActionSpeedChanged > 3000) {
					if (mContext != null) {
						Intent intent = new Intent(mContext, SBroadReceiver.class);

						intent.putExtra("type", "onActionSpeedChanged");
						int speed = (int)(avgSpeed * 60 * 60 / 1000);
						intent.putExtra("speed", speed);

						intent.setAction("com.selronor.lexi_bike.action.CUSTOM");
						mContext.sendOrderedBroadcast(intent, null);

						SharedPreferences.Editor editor = settings.edit();
						editor.putLong("actionSpeedChangedTime", location.getTime());
						editor.commit();
					}
					_currentSpeed = avgSpeed;
					prevLocation = location;
				}
			}
			else prevLocation = location;
		}
		// Every GPS fix becomes the freshness reference for _processGPS, whether or not a speed
		// was computed.
		locationGPS = location;
		if (prevLocation == null)
			prevLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
