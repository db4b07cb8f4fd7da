/*
 * Shows one help image chosen from the build type, the system language and a help page number kept
 * in the "help" preferences, then hands off to MainActivity. onCreate reads the stored server URL,
 * page number and popup flag, wires the close, checkbox and link controls, and starts a background
 * probe for the next page. Close, Back and the automatic skip each post irun with a 500 ms delay.
 * The probe writes its result back to the same preferences, so the next launch sees either the new
 * page number or a cleared popup flag.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HelpActivity extends Activity {
	private Handler handler;

	/**
	 * Page number read from preferences key "version". The probe thread later increments it, but
	 * only after the image has been chosen from the stored value.
	 */
	int helpNumber = 0;
	SharedPreferences mSettings;

	/**
	 * irun can be posted from several places (close, Back, auto-skip), so it may run more than
	 * once. The isFinishing check makes every run after the first return without opening a second
	 * MainActivity.
	 */
	Runnable irun = new Runnable() {
		public void run() {
			if (isFinishing()) return;
			Intent intent = new Intent();
			intent.setClass(HelpActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	/**
	 * True only for HTTP 200. Any exception, including a bad URL or a timeout, yields false. The
	 * timeout is in milliseconds and is set for the connect and the read.
	 */
	public boolean isConnectedToServer(String url, int timeout) {
		try{
			URL myUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection)myUrl.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.connect();
			int code = connection.getResponseCode();
			// The response code is read before disconnecting. Any code but 200, such as a 404 for
			// a missing page, falls through to false.
			connection.disconnect();
			if (code == HttpURLConnection.HTTP_OK)
				return true;
		} catch (Exception e) {

		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);

		mSettings = getSharedPreferences("help", Context.MODE_PRIVATE);
		final String url = mSettings.getString("serverURL", "http://help-server.example");
		helpNumber = mSettings.getInt("version", 0);
		// Defaults to true, so a first run with nothing saved shows the help.
		final boolean popup = mSettings.getBoolean("popup", true);
		handler = new Handler();
		// 시스템 언어 설정 정보를 가지고 온다.
		Configuration systemConfig = Resources.getSystem().getConfiguration();
		final Locale sysLocale = systemConfig.locale;

		Button buttonClose = findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				handler.postDelayed(irun, 500);
			}
		});
		
		final CheckBox  checkBox = findViewById(R.id.checkBox1);
		checkBox.setChecked(popup);
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// first save the checked value
				SharedPreferences.Editor editor = mSettings.edit();
				// Saves the new state on each tap. IntroActivity reads this flag to decide whether
				// the help screen opens at all.
				editor.putBoolean("popup", checkBox.isChecked());
				editor.commit();
			}
		});
		
		final ImageView imageViewHelp = findViewById(R.id.imageViewHelp);
		if(imageViewHelp != null) {
			// For desk and bike builds, a nonzero page number skips the help: irun is posted and
			// no image is set. Only page 0 shows an image, the plain one for Korean and the _e one
			// otherwise.
			if(MainActivity.BUILD_TO.equals("desk")) {
				if(sysLocale.getLanguage().equals("ko")) {
					if(helpNumber != 0) {
						handler.postDelayed(irun, 500);
					} else {
						imageViewHelp.setImageResource(R.drawable.main_feature_desk);
					}
				} else {
					if(helpNumber != 0) {
						handler.postDelayed(irun, 500);
					} else {
						imageViewHelp.setImageResource(R.drawable.main_feature_desk_e);
					}
				}
			} else if(MainActivity.BUILD_TO.equals("bike")) {
				if(sysLocale.getLanguage().equals("ko")) {
					if(helpNumber != 0) {
						handler.postDelayed(irun, 500);
					} else {
						imageViewHelp.setImageResource(R.drawable.main_feature_bike);
					}
				} else {
					if(helpNumber != 0) {
						handler.postDelayed(irun, 500);
					} else {
						imageViewHelp.setImageResource(R.drawable.main_feature_bike_e);
					}
				}
			} else {
				// For other builds and non-Korean languages, the page number picks the series and
				// the language picks es, jp or en. For example, page 2 with language ja shows
				// main_feature3_jp. Pages above 2 fall back to the first English image.
				if(!sysLocale.getLanguage().equals(new Locale("ko").getLanguage())) {
					switch(helpNumber) {
						case 0:
							if(sysLocale.getLanguage().equals("es")) {
								imageViewHelp.setImageResource(R.drawable.main_feature_es);
							} else if(sysLocale.getLanguage().equals("ja")) {
								imageViewHelp.setImageResource(R.drawable.main_feature_jp);
							} else {
								imageViewHelp.setImageResource(R.drawable.main_feature_en);
							}
							break;
						case 1:
							if(sysLocale.getLanguage().equals("es")) {
								imageViewHelp.setImageResource(R.drawable.main_feature2_es);
							} else if(sysLocale.getLanguage().equals("ja")) {
								imageViewHelp.setImageResource(R.drawable.main_feature2_jp);
							} else {
								imageViewHelp.setImageResource(R.drawable.main_feature2_en);
							}
							break;
						case 2:
							if(sysLocale.getLanguage().equals("es")) {
								imageViewHelp.setImageResource(R.drawable.main_feature3_es);
							} else if(sysLocale.getLanguage().equals("ja")) {
								imageViewHelp.setImageResource(R.drawable.main_feature3_jp);
							} else {
								imageViewHelp.setImageResource(R.drawable.main_feature3_en);
							}
							break;
						default:
							imageViewHelp.setImageResource(R.drawable.main_feature_en);
							break;
					}
					// Languages other than en, es, ja, fr and Traditional Chinese (zh-TW) also get the
					// help_text_12 toast.
					if(!sysLocale.getLanguage().equals("en") && !sysLocale.getLanguage().equals("es")
							&& !sysLocale.getLanguage().equals("ja")
							&& !sysLocale.getLanguage().equals("fr")
							&& !(sysLocale.getLanguage().equals("zh") && sysLocale.getCountry().equals("TW"))){
						Toast.makeText(getApplicationContext(), getString(R.string.help_text_12), Toast.LENGTH_LONG).show();
					}
				} else {
					// Korean uses the unsuffixed images, and pages above 2 fall back to the first
					// one.
					switch(helpNumber) {
						case 0:
							imageViewHelp.setImageResource(R.drawable.main_feature);
							break;
						case 1:
							imageViewHelp.setImageResource(R.drawable.main_feature2);
							break;
						case 2:
							imageViewHelp.setImageResource(R.drawable.main_feature3);
							break;
						default:
							imageViewHelp.setImageResource(R.drawable.main_feature);
							break;
					}
				}
			}
		}

		Button buttonLink = findViewById(R.id.buttonLink);
		buttonLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent;
				// The page opened is the stored server URL plus a path chosen by build type. Any
				// exception from startActivity, such as no app to view the URI, is swallowed, and
				// the tap then does nothing.
				if(MainActivity.BUILD_TO.equals("desk")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url+"/vendor.example/desk.html"));
				} else if(MainActivity.BUILD_TO.equals("bike")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url+"/vendor.example/bike.html"));
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url+"/vendor.example/faq.html"));
				}
				try {
					startActivity(intent);
				} catch (Exception e) {
				} 				
			}
		});
		
		// The probe runs on its own thread because Android rejects network calls on the main
		// thread.
		new Thread(new Runnable() {
			public void run() {
				// Probes the next page. With version 1 stored, it requests /l/help2.php with a 500
				// ms timeout.
				helpNumber++;
				boolean success = isConnectedToServer(url + "/l/help" + helpNumber + ".php", 500);

				SharedPreferences.Editor editor = mSettings.edit();
				// On a 200 the new number is saved, so the next launch shows that page. On any
				// failure the popup flag is cleared and the number reset to 0, so the next launch
				// skips help.
				if(success)
				{
					editor.putInt("version", helpNumber);
				} else {
					editor.putBoolean("popup", false);
					editor.putInt("version", 0);
				}
				editor.commit();				
			}
		}).start();
	}

	/**
	 * Does not call super, so Back does not close the screen directly. Instead it goes to
	 * MainActivity through irun after 500 ms.
	 */
	public void onBackPressed() {
		handler.postDelayed(irun, 500);
	}

}
