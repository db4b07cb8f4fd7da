/*
 * Builds the air menu settings screen. onCreate loads every option from the "SLexiPrefsFile"
 * preferences into four radio buttons, fourteen switches, two numeric fields and two spinners, and
 * each widget's listener writes its own key back with commit as soon as it changes. The radio
 * buttons choose the menu type and enable or disable subsets of the switches and spinners;
 * unchecking a switch along the way also runs that switch's listener. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, closes the screen on ACTION_CLEANUP. The
 * upgrade button posts purchaseRunnable, which hands off to MainActivity for a purchase.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Preferences are the source of truth: onCreate rereads them each time, and the only settings
 * state held in fields is onAirMenuType and the appPosition slot.
 */
public class AirMenuActivity extends Activity {

    /**
     * Created in onCreate on the main thread. Its only use is to delay purchaseRunnable by 500 ms,
     * so it exists before the upgrade button can be clicked.
     */
    private Handler handler;

	/**
	 * Opened in onCreate on "SLexiPrefsFile". Many listeners reopen the same file through
	 * getSharedPreferences, so both paths edit the same store.
	 */
	SharedPreferences mSettings;
	Runnable mTask;
    /**
     * Any broadcast with this action makes receiver finish the activity, so other parts of the app
     * can close this screen.
     */
    private static final String ACTION_CLEANUP = "com.selronor.lexi_bike.action.forceExit";

	/**
	 * Registered in onCreate and set to null after unregistering in onDestroy, so the null check
	 * there keeps it from being unregistered twice.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    finish();
	  }
	};

	/**
	 * Set to this in onCreate. The anonymous listeners use it as the Context for preferences and
	 * toasts, so it must be assigned before any listener can run.
	 */
	Activity mAct = null;

	/**
	 * Menu type last chosen by a radio button, from 0 to 3. Each click listener sets it and then
	 * stores it at once under "onAirMenuType".
	 */
	int onAirMenuType = 0;
	/**
	 * Output slot for _makeAppList, which writes the spinner row to preselect into it. It holds -1
	 * only until onCreate fills it.
	 */
	SUtil.RefInt appPosition = new SUtil.RefInt(-1);
	/**
	 * Starts MainActivity with "type" set to "purchase" and an item name, finishes this screen and
	 * cross-fades. overridePendingTransition has to follow startActivity or finish to apply to
	 * that transition.
	 */
	Runnable purchaseRunnable = new Runnable() {
	    @Override
	    public void run() {
			Intent myIntent = new Intent(AirMenuActivity.this, MainActivity.class);
			myIntent.putExtra("type", "purchase");
			myIntent.putExtra("itemName", "airmenu01");
			startActivity(myIntent);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	    }
	};

	/**
	 * Passes six fixed style names and the icons from R.array.menu_style to the adapter. The
	 * stored "airMenuStyle" value is an index into this row order.
	 */
	private ImageAndTextAdapter _makeStyleList(int position) {
		List<String> gList = new ArrayList<>();

		gList.add("default");
		gList.add("black");
		gList.add("red");
		gList.add("green");
		gList.add("blue");
		gList.add("white");

		TypedArray icons = getResources().obtainTypedArray(R.array.menu_style);

		return new ImageAndTextAdapter(getApplicationContext(), R.layout.spinner_row, gList.toArray(new String[gList.size()]), icons);
	}


	/**
	 * Builds the app chooser rows and reports through selectedPos which row matches selectedPkg.
	 * Fixed rows come first: "empty", then "multiple" if incMultiple is set, then "User App" if a
	 * user package is stored. firstPriorityApps counts these rows, so installed apps start right
	 * after them. Example: with incMultiple false and a stored user app, firstPriorityApps is 2,
	 * so the fourth added installed app (appCnt 3) lands at row 5.
	 */
	private ImageAndTextAdapter _makeAppList(String selectedPkg, boolean incSysApp, boolean incMultiple, SUtil.RefInt selectedPos) {
		List<String> gTextList = new ArrayList<>();
		List<String> gPkgNameList = new ArrayList<>();

		// Count of fixed rows ahead of the installed apps. It starts at 1 for "empty" and grows
		// with each optional row.
		int firstPriorityApps = 1;

		// Firsts
		gTextList.add("empty");
		gPkgNameList.add("empty");

		if (incMultiple) {
			gTextList.add("multiple");
			gPkgNameList.add("multiple");
			firstPriorityApps++;
		}

		// Second
		SharedPreferences userSettings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
		// "undefined" means no user app is stored. Any other value adds a "User App" row whose
		// package is the stored one.
		String userAppPkg = userSettings.getString("userAppPkg", "undefined");
		if (!userAppPkg.equals("undefined")) {
			gTextList.add("User App");
			gPkgNameList.add(userAppPkg);
			firstPriorityApps++;
		}

		// Stays 0, the "empty" row, when no added package matches selectedPkg.
		int currentPos = 0;
		// Apps are listed in the order the package manager returns them, with no sorting.
		List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

		// Counts only apps that are added. Skipped system apps continue before the increment, so
		// firstPriorityApps + appCnt always equals the row index of the app being added.
		int appCnt = 0;
		for (ApplicationInfo packageInfo : packages) {
			// System apps are added only when incSysApp is true. Apart from that check, both
			// branches do the same work.
			if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
				if (!incSysApp) {
					continue;
				}

				gPkgNameList.add(packageInfo.packageName);

				// Falls back to the raw package name as the label when no display name is found.
				// This keeps the text and package lists the same length.
				String appName = SUtil.GetAppNameFromPkgName(this, packageInfo.packageName);
				if (appName != null) {
					gTextList.add(appName);
				} else {
					gTextList.add(packageInfo.packageName);
				}
				if (packageInfo.packageName.equals(selectedPkg)) {
					currentPos = firstPriorityApps + appCnt;
				}
			}
			else{
				gPkgNameList.add(packageInfo.packageName);

				String appName = SUtil.GetAppNameFromPkgName(this, packageInfo.packageName);
				if (appName != null) {
					gTextList.add(appName);
				} else {
					gTextList.add(packageInfo.packageName);
				}
				if (packageInfo.packageName.equals(selectedPkg)) {
					currentPos = firstPriorityApps + appCnt;
				}
			}

			appCnt++;
		}

		// Read from "startupPkgMultiple", not from any parameter, and used only when incMultiple
		// is true.
		boolean multiple = userSettings.getBoolean("startupPkgMultiple", false);

		if (selectedPkg.equals("empty")) {
			currentPos = 0;
		}

		// These rules override the result of the scan. With incMultiple and the stored flag both
		// set, row 1 ("multiple") wins. Otherwise, if selectedPkg is the stored user app, its row
		// firstPriorityApps - 1 wins; that is row 1 when there is no "multiple" row.
		if (incMultiple && multiple) {
			currentPos = 1;
		} else
		if (userAppPkg.equals(selectedPkg)) {
			currentPos = firstPriorityApps - 1;
		}

		// Package names go in as the first array and display labels as the second. Both lists grow
		// together on every path, so the sizes passed to toArray match.
		ImageAndTextAdapter imageAdapter = new ImageAndTextAdapter(getApplicationContext(), R.layout.spinner_row, gPkgNameList.toArray(new String[gTextList.size()]), gTextList.toArray(new String[gPkgNameList.size()]));

		// Reported through the RefInt because the return value is already the adapter. onCreate
		// reads it for setSelection.
		selectedPos.Set(currentPos);

		return imageAdapter;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Runs at most once, because receiver is nulled right after it is unregistered.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
       	// Must come before setContentView, since window features cannot be requested once content
       	// has been set.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_airmenu);

        mAct = this;

		 handler = new Handler();

        // The filter holds only ACTION_CLEANUP, so receiver reacts to that one action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLEANUP);
        registerReceiver(receiver, filter);

        mSettings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);

		// Same view as purchaseBtn further down. Its empty listener is replaced there when the
		// item is not purchased, and the remaining-time text set through bt appears on this
		// button.
		Button bt = findViewById(R.id.buttonUpgrade);
		bt.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		Locale locale = Resources.getSystem().getConfiguration().locale;

		// Only the values 0 to 3 check a radio button below. Any other stored value leaves all
		// four unchecked.
		final int airMenuTypeSetting = mSettings.getInt("onAirMenuType", 0);

		RadioGroup rg = findViewById(R.id.radioGroup);

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId){
					}
		});

		// Type 0 turns the air menu off: it stores "onAirMenu" as false, then disables and
		// unchecks every switch and disables both spinners.
		final RadioButton rb1 = findViewById(R.id.radioButton1);
		rb1.setOnClickListener(new RadioButton.OnClickListener() {
            @Override
            public void onClick(View v) {
 				onAirMenuType = 0;

				SharedPreferences.Editor editor = mAct.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putInt("onAirMenuType", onAirMenuType);
				editor.putBoolean("onAirMenu", false);
				// commit writes synchronously, so the new type is on disk before the widgets are
				// updated.
				editor.commit();

				TextView tv;

				tv = findViewById(R.id.textViewType);
				tv.setText(rb1.getText());

			    Switch switchAirMenu1 = findViewById(R.id.switchAirMenu1);
			    Switch switchAirMenu2 = findViewById(R.id.switchAirMenu2);
			    Switch switchAirMenu3 = findViewById(R.id.switchAirMenu3);
			    Switch switchAirMenu4 = findViewById(R.id.switchAirMenu4);
			    Switch switchAirMenu5 = findViewById(R.id.switchAirMenu5);
			    Switch switchAirMenu6 = findViewById(R.id.switchAirMenu6);
			    Switch switchAirMenu7 = findViewById(R.id.switchAirMenu7);
			    Switch switchAirMenu8 = findViewById(R.id.switchAirMenu8);
			    Switch switchAirMenu9 = findViewById(R.id.switchAirMenu9);
			    Switch switchAirMenu10 = findViewById(R.id.switchAirMenu10);
			    Switch switchAirMenu11 = findViewById(R.id.switchAirMenu11);
			    Switch switchAirMenu12 = findViewById(R.id.switchAirMenu12);
			    Switch switchAirMenu13 = findViewById(R.id.switchAirMenu13);
			    Switch switchAirMenu14 = findViewById(R.id.switchAirMenu14);

			    switchAirMenu1.setEnabled(false);
			    switchAirMenu2.setEnabled(false);
			    switchAirMenu3.setEnabled(false);
			    switchAirMenu4.setEnabled(false);
			    switchAirMenu5.setEnabled(false);
			    switchAirMenu6.setEnabled(false);
			    switchAirMenu7.setEnabled(false);
			    switchAirMenu8.setEnabled(false);
			    switchAirMenu9.setEnabled(false);
			    switchAirMenu10.setEnabled(false);
			    switchAirMenu11.setEnabled(false);
			    switchAirMenu12.setEnabled(false);
			    switchAirMenu13.setEnabled(false);
			    switchAirMenu14.setEnabled(false);

			    // Unchecking a switch whose state changes runs its listener, so each call here
			    // also writes false under that switch's key. For switch 10 it also calls
			    // SService.AirMenuTurnOff and sets vertical mode off.
			    switchAirMenu1.setChecked(false);
			    switchAirMenu2.setChecked(false);
			    switchAirMenu3.setChecked(false);
			    switchAirMenu4.setChecked(false);
			    switchAirMenu5.setChecked(false);
			    switchAirMenu6.setChecked(false);
			    switchAirMenu7.setChecked(false);
			    switchAirMenu8.setChecked(false);
			    switchAirMenu9.setChecked(false);
			    switchAirMenu10.setChecked(false);
			    switchAirMenu11.setChecked(false);
			    switchAirMenu12.setChecked(false);
			    switchAirMenu13.setChecked(false);
			    switchAirMenu14.setChecked(false);

				Spinner spinnerList = findViewById(R.id.spinnerList);
				Spinner spinnerList2 = findViewById(R.id.spinnerList2);
				spinnerList.setEnabled(false);
				spinnerList2.setEnabled(false);
            }
        });

		// Type 1 enables only switches 1 to 3 and leaves their checked states alone. It disables
		// and unchecks switches 4 to 14 and disables both spinners.
		final RadioButton rb2 = findViewById(R.id.radioButton2);
		rb2.setOnClickListener(new RadioButton.OnClickListener() {
        	@Override
            public void onClick(View v) {
				onAirMenuType = 1;

				SharedPreferences.Editor editor = mAct.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putInt("onAirMenuType", onAirMenuType);
				editor.putBoolean("onAirMenu", true);
				editor.commit();

				TextView tv;

				tv = findViewById(R.id.textViewType);
				tv.setText(rb2.getText());

			    Switch switchAirMenu1 = findViewById(R.id.switchAirMenu1);
			    Switch switchAirMenu2 = findViewById(R.id.switchAirMenu2);
			    Switch switchAirMenu3 = findViewById(R.id.switchAirMenu3);
			    Switch switchAirMenu4 = findViewById(R.id.switchAirMenu4);
			    Switch switchAirMenu5 = findViewById(R.id.switchAirMenu5);
			    Switch switchAirMenu6 = findViewById(R.id.switchAirMenu6);
			    Switch switchAirMenu7 = findViewById(R.id.switchAirMenu7);
			    Switch switchAirMenu8 = findViewById(R.id.switchAirMenu8);
			    Switch switchAirMenu9 = findViewById(R.id.switchAirMenu9);
			    Switch switchAirMenu10 = findViewById(R.id.switchAirMenu10);
			    Switch switchAirMenu11 = findViewById(R.id.switchAirMenu11);
			    Switch switchAirMenu12 = findViewById(R.id.switchAirMenu12);
			    Switch switchAirMenu13 = findViewById(R.id.switchAirMenu13);
			    Switch switchAirMenu14 = findViewById(R.id.switchAirMenu14);

			    switchAirMenu1.setEnabled(true);
			    switchAirMenu2.setEnabled(true);
			    switchAirMenu3.setEnabled(true);
			    switchAirMenu4.setEnabled(false);
			    switchAirMenu5.setEnabled(false);
			    switchAirMenu6.setEnabled(false);
			    switchAirMenu7.setEnabled(false);
			    switchAirMenu8.setEnabled(false);
			    switchAirMenu9.setEnabled(false);
			    switchAirMenu10.setEnabled(false);
			    switchAirMenu11.setEnabled(false);
			    switchAirMenu12.setEnabled(false);
			    switchAirMenu13.setEnabled(false);
			    switchAirMenu14.setEnabled(false);

			    switchAirMenu4.setChecked(false);
			    switchAirMenu5.setChecked(false);
			    switchAirMenu6.setChecked(false);
			    switchAirMenu7.setChecked(false);
			    switchAirMenu8.setChecked(false);
			    switchAirMenu9.setChecked(false);
			    switchAirMenu10.setChecked(false);
			    switchAirMenu11.setChecked(false);
			    switchAirMenu12.setChecked(false);
			    switchAirMenu13.setChecked(false);
			    switchAirMenu14.setChecked(false);

				Spinner spinnerList = findViewById(R.id.spinnerList);
				Spinner spinnerList2 = findViewById(R.id.spinnerList2);
				spinnerList.setEnabled(false);
				spinnerList2.setEnabled(false);
            }
        });

		// Type 2 enables only switches 6 to 8 and keeps their checked states. Every other switch
		// is disabled and unchecked, and both spinners are disabled.
		final RadioButton rb3 = findViewById(R.id.radioButton3);
		rb3.setOnClickListener(new RadioButton.OnClickListener() {
        	@Override
            public void onClick(View v) {
				onAirMenuType = 2;

				SharedPreferences.Editor editor = mAct.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putInt("onAirMenuType", onAirMenuType);
				editor.putBoolean("onAirMenu", true);
				editor.commit();

				TextView tv;

				tv = findViewById(R.id.textViewType);
				tv.setText(rb3.getText());

			    Switch switchAirMenu1 = findViewById(R.id.switchAirMenu1);
			    Switch switchAirMenu2 = findViewById(R.id.switchAirMenu2);
			    Switch switchAirMenu3 = findViewById(R.id.switchAirMenu3);
			    Switch switchAirMenu4 = findViewById(R.id.switchAirMenu4);
			    Switch switchAirMenu5 = findViewById(R.id.switchAirMenu5);
			    Switch switchAirMenu6 = findViewById(R.id.switchAirMenu6);
			    Switch switchAirMenu7 = findViewById(R.id.switchAirMenu7);
			    Switch switchAirMenu8 = findViewById(R.id.switchAirMenu8);
			    Switch switchAirMenu9 = findViewById(R.id.switchAirMenu9);
			    Switch switchAirMenu10 = findViewById(R.id.switchAirMenu10);
			    Switch switchAirMenu11 = findViewById(R.id.switchAirMenu11);
			    Switch switchAirMenu12 = findViewById(R.id.switchAirMenu12);
			    Switch switchAirMenu13 = findViewById(R.id.switchAirMenu13);
			    Switch switchAirMenu14 = findViewById(R.id.switchAirMenu14);

			    switchAirMenu1.setEnabled(false);
			    switchAirMenu2.setEnabled(false);
			    switchAirMenu3.setEnabled(false);
			    switchAirMenu4.setEnabled(false);
			    switchAirMenu5.setEnabled(false);
			    switchAirMenu6.setEnabled(true);
			    switchAirMenu7.setEnabled(true);
			    switchAirMenu8.setEnabled(true);
			    switchAirMenu9.setEnabled(false);
			    switchAirMenu10.setEnabled(false);
			    switchAirMenu11.setEnabled(false);
			    switchAirMenu12.setEnabled(false);
			    switchAirMenu13.setEnabled(false);
			    switchAirMenu14.setEnabled(false);

			    switchAirMenu1.setChecked(false);
			    switchAirMenu2.setChecked(false);
			    switchAirMenu3.setChecked(false);
			    switchAirMenu4.setChecked(false);
			    switchAirMenu5.setChecked(false);
			    switchAirMenu9.setChecked(false);
			    switchAirMenu10.setChecked(false);
			    switchAirMenu11.setChecked(false);
			    switchAirMenu12.setChecked(false);
			    switchAirMenu13.setChecked(false);
			    switchAirMenu14.setChecked(false);

				Spinner spinnerList = findViewById(R.id.spinnerList);
				Spinner spinnerList2 = findViewById(R.id.spinnerList2);
				spinnerList.setEnabled(false);
				spinnerList2.setEnabled(false);
            }
        });

		// Type 3 is gated. It is allowed when "airMenuUser" is set, when "finishAirMenuTime" is 0,
		// or while that time is still in the future. Once the time has passed, a toast appears and
		// rb2 is checked instead.
		final RadioButton rb4 = findViewById(R.id.radioButton4);
		rb4.setOnClickListener(new RadioButton.OnClickListener() {
        	@Override
            public void onClick(View v) {
				// Refreshes the shared static flag from preferences, so MainActivity sees the same
				// purchase state.
				MainActivity.mAirMenuUser = mSettings.getBoolean("airMenuUser", false);

				if (MainActivity.mAirMenuUser) {
				} else {
					long futureDate = mSettings.getLong("finishAirMenuTime", 0);

					if (futureDate == 0) {
					} else {
						long currentDate = System.currentTimeMillis();
						long remainingTime = futureDate - currentDate;

						if (remainingTime <= 0) {
							Toast.makeText(mAct, getString(R.string.help_text_98), Toast.LENGTH_LONG).show();
							// setChecked does not fire rb2's click listener. Nothing is stored on
							// this path, and the switches keep their current enabled states.
							rb2.setChecked(true);
							return;
						}
					}
				}

				// On success, every switch and both spinners are enabled, and no checked state is
				// changed.
				onAirMenuType = 3;

				SharedPreferences.Editor editor = mAct.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putInt("onAirMenuType", onAirMenuType);
				editor.putBoolean("onAirMenu", true);
				editor.commit();

				TextView tv;

				tv = findViewById(R.id.textViewType);
				tv.setText(rb4.getText());

			    Switch switchAirMenu1 = findViewById(R.id.switchAirMenu1);
			    Switch switchAirMenu2 = findViewById(R.id.switchAirMenu2);
			    Switch switchAirMenu3 = findViewById(R.id.switchAirMenu3);
			    Switch switchAirMenu4 = findViewById(R.id.switchAirMenu4);
			    Switch switchAirMenu5 = findViewById(R.id.switchAirMenu5);
			    Switch switchAirMenu6 = findViewById(R.id.switchAirMenu6);
			    Switch switchAirMenu7 = findViewById(R.id.switchAirMenu7);
			    Switch switchAirMenu8 = findViewById(R.id.switchAirMenu8);
			    Switch switchAirMenu9 = findViewById(R.id.switchAirMenu9);
			    Switch switchAirMenu10 = findViewById(R.id.switchAirMenu10);
			    Switch switchAirMenu11 = findViewById(R.id.switchAirMenu11);
			    Switch switchAirMenu12 = findViewById(R.id.switchAirMenu12);
			    Switch switchAirMenu13 = findViewById(R.id.switchAirMenu13);
			    Switch switchAirMenu14 = findViewById(R.id.switchAirMenu14);

			    switchAirMenu1.setEnabled(true);
			    switchAirMenu2.setEnabled(true);
			    switchAirMenu3.setEnabled(true);
			    switchAirMenu4.setEnabled(true);
			    switchAirMenu5.setEnabled(true);
			    switchAirMenu6.setEnabled(true);
			    switchAirMenu7.setEnabled(true);
			    switchAirMenu8.setEnabled(true);
			    switchAirMenu9.setEnabled(true);
			    switchAirMenu10.setEnabled(true);
			    switchAirMenu11.setEnabled(true);
			    switchAirMenu12.setEnabled(true);
			    switchAirMenu13.setEnabled(true);
			    switchAirMenu14.setEnabled(true);

				Spinner spinnerList = findViewById(R.id.spinnerList);
				Spinner spinnerList2 = findViewById(R.id.spinnerList2);
				spinnerList.setEnabled(true);
				spinnerList2.setEnabled(true);
            }
        });

		// setChecked marks the radio button without running its click listener. The enable and
		// disable rules above are therefore not applied here, and nothing in onCreate changes the
		// enabled state of the switches or spinners.
		switch (airMenuTypeSetting) {
		case 0:
			rb1.setChecked(true);
			break;
		case 1:
			rb2.setChecked(true);
			break;
		case 2:
			rb3.setChecked(true);
			break;
		case 3:
			rb4.setChecked(true);
			break;
		}

		Switch switchAirMenu1 = findViewById(R.id.switchAirMenu1);
		Switch switchAirMenu2 = findViewById(R.id.switchAirMenu2);
		Switch switchAirMenu3 = findViewById(R.id.switchAirMenu3);
		Switch switchAirMenu4 = findViewById(R.id.switchAirMenu4);
		Switch switchAirMenu5 = findViewById(R.id.switchAirMenu5);
		Switch switchAirMenu6 = findViewById(R.id.switchAirMenu6);
		Switch switchAirMenu7 = findViewById(R.id.switchAirMenu7);
		Switch switchAirMenu8 = findViewById(R.id.switchAirMenu8);
		Switch switchAirMenu9 = findViewById(R.id.switchAirMenu9);
		Switch switchAirMenu10 = findViewById(R.id.switchAirMenu10);
		Switch switchAirMenu11 = findViewById(R.id.switchAirMenu11);
		Switch switchAirMenu12 = findViewById(R.id.switchAirMenu12);
		Switch switchAirMenu13 = findViewById(R.id.switchAirMenu13);
		Switch switchAirMenu14 = findViewById(R.id.switchAirMenu14);
	    
	    // Each switch follows the same order: read the stored value, attach a listener that
	    // commits changes under the same key, then restore the value. Because the listener is
	    // attached first, a restored value that differs from the switch's current state fires it
	    // once and writes the same value back.
	    boolean airMenuInfoBatteryTemperature = mSettings.getBoolean("airMenuInfoBatteryTemperature", false);
		switchAirMenu1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoBatteryTemperature", isChecked);
				editor.commit();	
			}
		});
		switchAirMenu1.setChecked(airMenuInfoBatteryTemperature);
	    
	    boolean airMenuInfoCurrentTime = mSettings.getBoolean("airMenuInfoCurrentTime", false);
		switchAirMenu2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoCurrentTime", isChecked);
				editor.commit();	
			}
		});
		switchAirMenu2.setChecked(airMenuInfoCurrentTime);
	    
	    boolean airMenuInfoCurrentWeather = mSettings.getBoolean("airMenuInfoCurrentWeather", false);
		switchAirMenu3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoCurrentWeather", isChecked);
				editor.commit();	
			}
		});
		switchAirMenu3.setChecked(airMenuInfoCurrentWeather);
		
	    boolean airMenuInfoChangeWidth = mSettings.getBoolean("airMenuInfoChangeWidth", false);
		switchAirMenu4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoChangeWidth", isChecked);
				editor.commit();	
			}
		});
		switchAirMenu4.setChecked(airMenuInfoChangeWidth);

	    boolean airMenuInfoChargeSpeed = mSettings.getBoolean("airMenuInfoChargeSpeed", false);
		switchAirMenu5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoChargeSpeed", isChecked);
				editor.commit();
			}
		});
		switchAirMenu5.setChecked(airMenuInfoChargeSpeed);

	    boolean airMenuInfoMediaTitle = mSettings.getBoolean("airMenuInfoMediaTitle", false);
		switchAirMenu6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoMediaTitle", isChecked);
				editor.commit();	
			}
		});
		switchAirMenu6.setChecked(airMenuInfoMediaTitle);

	    boolean airMenuInfoMediaArtist = mSettings.getBoolean("airMenuInfoMediaArtist", false);
		switchAirMenu7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoMediaArtist", isChecked);
				editor.commit();	
			}
		});
		switchAirMenu7.setChecked(airMenuInfoMediaArtist);

		boolean airMenuInfoMediaAlbum = mSettings.getBoolean("airMenuInfoMediaAlbum", false);
		switchAirMenu8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoMediaAlbum", isChecked);
				editor.commit();	
			}
		});
		switchAirMenu8.setChecked(airMenuInfoMediaAlbum);
		
		boolean airMenuWakeup = mSettings.getBoolean("airMenuWakeup", false);
		switchAirMenu9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuWakeup", isChecked);
				editor.commit();	
			}
		});
		switchAirMenu9.setChecked(airMenuWakeup);

		boolean airMenuVertical = mSettings.getBoolean("airMenuVertical", false);
		switchAirMenu10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuVertical", isChecked);
				editor.commit();	

				// Turns the air menu off before changing orientation, then sets vertical mode to
				// match the switch. This also runs when a radio button unchecks the switch, or
				// when the restore in onCreate changes its state.
				SService.AirMenuTurnOff();
				if (isChecked) {
					SAirView.SetVerticalMode(true);
				} else {
					SAirView.SetVerticalMode(false);
				}
			}
		});
		switchAirMenu10.setChecked(airMenuVertical);

		boolean airMenuInfoChangeTransparent = mSettings.getBoolean("airMenuInfoChangeTransparent", false);
		switchAirMenu11.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoChangeTransparent", isChecked);
				editor.commit();
			}
		});
		switchAirMenu11.setChecked(airMenuInfoChangeTransparent);

		boolean airMenuInfoAutohide = mSettings.getBoolean("airMenuInfoAutohide", false);
		switchAirMenu12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoAutohide", isChecked);
				editor.commit();
			}
		});
		switchAirMenu12.setChecked(airMenuInfoAutohide);

		boolean airMenuInfoAlways = mSettings.getBoolean("airMenuInfoAlways", false);
		switchAirMenu13.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoAlways", isChecked);
				editor.commit();
			}
		});
		switchAirMenu13.setChecked(airMenuInfoAlways);

		boolean airMenuInfoAlways2 = mSettings.getBoolean("airMenuInfoAlways2", false);
		switchAirMenu14.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("airMenuInfoAlways2", isChecked);
				editor.commit();
			}
		});
		switchAirMenu14.setChecked(airMenuInfoAlways2);

		// The text is set before the watcher is attached, so loading the stored width does not
		// write it back.
		EditText et = findViewById(R.id.editTextNumberMenuWidth);
		et.setText(""+mSettings.getInt("airMenuSize", 100));
		et.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String inputText = s.toString();
				if (inputText == null) {
				} else
				if (inputText.length() < 1) {
				} else
				{
					// Only whole numbers from 0 to 100 are accepted. "150" shows a toast and
					// stores nothing. Text that fails to parse, such as a lone "-" while typing,
					// is silently ignored and the previous value stays.
					int inputValue = -1;
					try {
						inputValue = Integer.parseInt(inputText);

						if (inputValue < 0 || inputValue > 100) {
							Toast.makeText(mAct, "Must be in 0 ~ 100", Toast.LENGTH_LONG).show();
							return;
						}

						SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
						editor.putInt("airMenuSize", inputValue);
						editor.commit();
					} catch (Exception e) {
					}
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		EditText et2 = findViewById(R.id.editTextNumberMenuTransparent);
		// The stored alpha is a fraction shown as a percent, so the default 0.85 shows as "85.0".
		// A decimal entry is rounded to a whole percent before it is stored.
		et2.setText("" + mSettings.getFloat("airMenuAlpha", 0.85f) * 100);
		et2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String inputText = s.toString();
				if (inputText == null) {
				} else
				if (inputText.length() < 1) {
				} else
				{
					// Accepts decimals: "85.6" rounds to 86 and is stored as 0.86. A value outside
					// 0 to 100 after rounding shows a toast, and unparsable text is ignored.
					int inputValue = -1;
					try {
						inputValue = Math.round(Float.parseFloat(inputText));

						if (inputValue < 0 || inputValue > 100) {
							Toast.makeText(mAct, "Must be in 0 ~ 100", Toast.LENGTH_LONG).show();
							return;
						}

						SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).edit();
						editor.putFloat("airMenuAlpha", (float)inputValue / 100);
						editor.commit();
					} catch (Exception e) {
					}
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

 		// The "includeSystemApp" preference decides whether system apps appear in the chooser;
 		// nothing on this screen changes it.
 		boolean incSystemApp = mSettings.getBoolean("includeSystemApp", false);

		String airMenuPkg = mSettings.getString("airMenuPkg", "empty");

		Spinner spinnerList = findViewById(R.id.spinnerList);
		// Called with incMultiple false, so this chooser never shows a "multiple" row and never
		// consults the startup flag.
		ImageAndTextAdapter imageAdapter = _makeAppList(airMenuPkg, incSystemApp, false, this.appPosition);
		spinnerList.setAdapter(imageAdapter);

		// Must run after setAdapter, because the row index only refers to the list once the
		// adapter holds it.
		spinnerList.setSelection(this.appPosition.Get());
		spinnerList.invalidate();

		spinnerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Stores the text form of the adapter item for the chosen row. Whether that is
					// the package name or the label depends on ImageAndTextAdapter, while
					// _makeAppList matches the stored value only against package names.
					final String inputText = parent.getItemAtPosition(position).toString();
					
					SharedPreferences.Editor editor = mSettings.edit();
					editor.putString("airMenuPkg", inputText);
					editor.commit();
		        }

				public void onNothingSelected(AdapterView<?> parent) { }
		});

		// Stored style index. The default 5 selects "white", the last of the six rows built by
		// _makeStyleList.
		int startPosition = mSettings.getInt("airMenuStyle", 5);
		Spinner styleListWidget = findViewById(R.id.spinnerList2);
		ImageAndTextAdapter styleListAdapter = _makeStyleList(startPosition);
		styleListWidget.setAdapter(styleListAdapter);
		styleListWidget.setSelection(startPosition);
		styleListWidget.invalidate();
		styleListWidget.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					SharedPreferences.Editor editor = mSettings.edit();
					// Stores the row index, not the style name, so the row order in _makeStyleList
					// defines what each stored value means.
					editor.putInt("airMenuStyle", position);
					editor.commit();
		        }

				public void onNothingSelected(AdapterView<?> parent) { }
		});

		// Starts MainActivity and then finishes, so this settings screen does not stay on the back
		// stack.
		Button btn = findViewById(R.id.buttonClose);
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AirMenuActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});

	    Button purchaseBtn = findViewById(R.id.buttonUpgrade);
		// A purchased state disables the button and attaches no click listener. Otherwise, a
		// non-zero "finishAirMenuTime" puts either the remaining hours and minutes or the
		// help_text_98 string on the same button, and clicks start the purchase.
		MainActivity.mAirMenuUser = mSettings.getBoolean("airMenuUser", false);
		if (MainActivity.mAirMenuUser) {
			purchaseBtn.setText("Already purchased");
			purchaseBtn.setEnabled(false);
		} else {
			long futureDate = mSettings.getLong("finishAirMenuTime", 0);

			if (futureDate == 0) {
			} else {
				long currentDate = System.currentTimeMillis();
				long remainingTime = futureDate - currentDate;

				if (remainingTime > 0) {
					// Splits the remaining milliseconds into whole hours and leftover minutes,
					// dropping seconds. For example, 9,000,000 ms gives 2 hours, which leaves
					// 1,800,000 ms, or 30 minutes.
					long hours = TimeUnit.MILLISECONDS.toHours(remainingTime);
					remainingTime = remainingTime - TimeUnit.HOURS.toMillis(hours);

					long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingTime);

					bt.setText(getString(R.string.help_text_99)+hours + getString(R.string.tts_time_6) + " " + minutes + getString(R.string.tts_time_2));
				} else {
					bt.setText(getString(R.string.help_text_98));
				}
			}

			purchaseBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delays the hand-off to MainActivity by 500 ms through the main-thread
					// handler. Each click posts another run.
					handler.postDelayed(purchaseRunnable, 500);
				}
			});
		}
	}
}
