/*
 * Splash screen that walks a chain of runtime permission requests and then, after 500 ms, opens
 * either the help screen or MainActivity. onCreate sets the build-specific image and skips each
 * permission already held. Each missing one is requested, and onRequestPermissionsResult carries
 * the chain on from that step. The order is storage or media images, fine location, Bluetooth scan
 * and connect on API 31+ for non-bike builds, then notifications on API 33+. _init reads the popup
 * flag that HelpActivity keeps in the "help" preferences to choose the target. A denied or
 * cancelled request at any step ends the chain and leaves the intro screen showing.
 */
package com.selronor.lexi_bike;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class IntroActivity extends Activity {
	private Handler handler;
	/**
	 * Request codes tie each permission step to its case in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_1 = 1001;
	private static final int MY_PERMISSIONS_REQUEST_2 = 1002;
	private static final int MY_PERMISSIONS_REQUEST_3 = 1003;

	private static final int MY_PERMISSIONS_REQUEST_4 = 1004;
	private static final int MY_PERMISSIONS_REQUEST_5 = 1005;
	private static final int MY_PERMISSIONS_REQUEST_6 = 1006;

	private static final int MY_PERMISSIONS_REQUEST_7 = 1007;

	private static String MY_PERMISSIONS_STRING_1;
	private static final String MY_PERMISSIONS_STRING_2 = Manifest.permission.ACCESS_FINE_LOCATION;
    // for API 31 or later
	private static final String MY_PERMISSIONS_STRING_3 = Manifest.permission.BLUETOOTH_SCAN;
	private static final String MY_PERMISSIONS_STRING_3_1 = Manifest.permission.BLUETOOTH_CONNECT;
	private static final String MY_PERMISSIONS_STRING_4 = Manifest.permission.POST_NOTIFICATIONS;

	static {
		// Read-media-images replaces external-storage writes on API 33 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			MY_PERMISSIONS_STRING_1 = Manifest.permission.READ_MEDIA_IMAGES;
		} else {
			MY_PERMISSIONS_STRING_1 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
	}

	Runnable irun = new Runnable() {
		public void run() {
			Intent intent = new Intent();
			intent.setClass(IntroActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	Runnable hrun = new Runnable() {
		public void run() {
			Intent intent = new Intent();
			intent.setClass(IntroActivity.this, HelpActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};
	
	/**
	 * Only the connect timeout is set. Any exception, or a code other than 200, gives false.
	 */
	public boolean isConnectedToServer(String url, int timeout) {
		try{
			URL myUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection)myUrl.openConnection();
			connection.setConnectTimeout(timeout);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
				return true; 
		} catch (Exception e) {

		}

		return false;
	}
	
	/**
	 * Checks for an active, connected network first, and returns false without any request if
	 * there is none. Then a 3 s connect attempt must answer 200. Only IOException is caught, which
	 * includes a malformed URL.
	 */
	public boolean isServerReachable(final Context context, String url) {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nc = cm.getActiveNetworkInfo();  // 현재 네트워크 상태 값을 얻어옴
		if (nc != null && nc.isConnected()) {
			try{
				URL myUrl = new URL(url);
				HttpURLConnection connection = (HttpURLConnection)myUrl.openConnection();
				connection.setConnectTimeout(3000);
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
					return true;
			} catch (IOException e) {

			}
		}
		
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Each granted step checks the next permission and either requests it, ending this call
		// until its own result arrives, or moves straight on. Only grantResults[0] is tested, so
		// for the Bluetooth pair only the scan result counts.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Recursing with the same grantResults works because index 0 was just checked
					// as granted, so the REQUEST_2 case takes its granted branch.
					if (ContextCompat.checkSelfPermission(this, MY_PERMISSIONS_STRING_2)
							!= PackageManager.PERMISSION_GRANTED) {

						// No explanation needed; request the permission
						ActivityCompat.requestPermissions(this,
								new String[]{MY_PERMISSIONS_STRING_2},
								MY_PERMISSIONS_REQUEST_2);
					} else {
						// Location is already held: go on as if it had just been granted.
						onRequestPermissionsResult(MY_PERMISSIONS_REQUEST_2, permissions, grantResults);
					}
			}
			break;
		}
			case MY_PERMISSIONS_REQUEST_2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Bluetooth is requested only on API 31+ and outside bike builds. Otherwise
					// this case calls _init at once, without the notification check that REQUEST_3
					// and onCreate make.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !MainActivity.BUILD_TO.equals("bike")) {
						if (ContextCompat.checkSelfPermission(this, MY_PERMISSIONS_STRING_3)
								!= PackageManager.PERMISSION_GRANTED) {
							// No explanation needed; request the permission
							ActivityCompat.requestPermissions(this,
									new String[]{MY_PERMISSIONS_STRING_3, MY_PERMISSIONS_STRING_3_1},
									MY_PERMISSIONS_REQUEST_3);
							// Stops here and waits for the Bluetooth result callback.
							break;
						}
						// Bluetooth is already held: go on as if it had just been granted.
						onRequestPermissionsResult(MY_PERMISSIONS_REQUEST_3, permissions, grantResults);
					} else _init();

				}
			break;
		}
			case MY_PERMISSIONS_REQUEST_3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Notifications are requested only on API 33+. Below that, the chain ends in
					// _init.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						if (ContextCompat.checkSelfPermission(this, MY_PERMISSIONS_STRING_4)
								!= PackageManager.PERMISSION_GRANTED) {
							// No explanation needed; request the permission
							ActivityCompat.requestPermissions(this,
									new String[]{MY_PERMISSIONS_STRING_4},
									MY_PERMISSIONS_REQUEST_4);
						} else {
							_init();
						}
					} else {
						_init();
					}
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_4: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					_init();
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_5:
				break;
			case MY_PERMISSIONS_REQUEST_6:
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);

		MainActivity.InitValues(this);

		
		ImageView intro = findViewById(R.id.intro);
		if(intro != null) {
			if(MainActivity.BUILD_TO.equals("bike")) {
				intro.setImageResource(R.drawable.bike);
			} else if(MainActivity.BUILD_TO.equals("desk")) {
				intro.setImageResource(R.drawable.desk);
			}
		}
		
		// Follows the same order as the callback chain, but skips each permission already held
		// without a request. Example: with storage and location held, API 34, a non-bike build and
		// Bluetooth missing, Bluetooth is requested and the rest waits for the REQUEST_3 callback.
		if (ContextCompat.checkSelfPermission(this, MY_PERMISSIONS_STRING_1)
				!= PackageManager.PERMISSION_GRANTED) {

			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this,
					new String[]{MY_PERMISSIONS_STRING_1},
					MY_PERMISSIONS_REQUEST_1);
		} else {
			if (ContextCompat.checkSelfPermission(this, MY_PERMISSIONS_STRING_2)
					!= PackageManager.PERMISSION_GRANTED) {

				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{MY_PERMISSIONS_STRING_2},
						MY_PERMISSIONS_REQUEST_2);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !MainActivity.BUILD_TO.equals("bike")) {
					if (ContextCompat.checkSelfPermission(this, MY_PERMISSIONS_STRING_3)
							!= PackageManager.PERMISSION_GRANTED) {
						// No explanation needed; request the permission
						ActivityCompat.requestPermissions(this,
								new String[]{MY_PERMISSIONS_STRING_3, MY_PERMISSIONS_STRING_3_1},
								MY_PERMISSIONS_REQUEST_3);
						// Returning here leaves _init to the callback chain.
						return;
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (ContextCompat.checkSelfPermission(this, MY_PERMISSIONS_STRING_4)
							!= PackageManager.PERMISSION_GRANTED) {

						// No explanation needed; request the permission
						ActivityCompat.requestPermissions(this,
								new String[]{MY_PERMISSIONS_STRING_4},
								MY_PERMISSIONS_REQUEST_4);
						return;
					}
				}

				_init();
			}
		}

	}

	/**
	 * Runs once the chain finishes. With popup true (the default when nothing is stored), the help
	 * screen opens after 500 ms; otherwise MainActivity opens.
	 */
	void _init() {
		SharedPreferences mSettings = getSharedPreferences("help", Context.MODE_PRIVATE);
        mSettings.getInt("version", 0);
        boolean popup = mSettings.getBoolean("popup", true);
		// The handler exists only from here on, which is why onBackPressed checks it for null.
		handler = new Handler();
		if(popup) {
			handler.postDelayed(hrun, 500);
		} else {
			handler.postDelayed(irun, 500);
		}
	}
	
	public void onBackPressed() {
		// super finishes first. Removing irun and hrun then keeps a pending post from opening
		// MainActivity or the help screen after Back.
		super.onBackPressed();
		if(handler != null)
			handler.removeCallbacksAndMessages(null);
	}

}
