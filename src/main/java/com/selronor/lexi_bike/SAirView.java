/*
 * Shows a floating overlay window (a single main button, a button with an expandable row of
 * shortcut buttons, or a text menu) and runs an action when the user taps its parts. The
 * constructor picks the layout from the type and the static vertical flag, restores the saved
 * position from the "SLexiPrefsFile" preferences, and wires click, double-click, long-click and
 * drag handling on the main button. OpenWindow then attaches the view to the WindowManager. For
 * type 0 it also binds up to six sub-buttons through _setButtonAction, which routes taps into
 * AirButtonAction. Update and FinishWindow re-layout or detach the view. The type, the view, the
 * layout flags and the button arrays are static, so every instance shares whatever the most recent
 * constructor or setter stored, and SetVerticalMode must run before construction to affect which
 * layout is inflated.
 */
package com.selronor.lexi_bike;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

// 플로팅 버튼 위젯
public class SAirView {
	/**
	 * Set as the action of the ordered broadcast to SBroadReceiver that the exit-type button (type
	 * 1) sends when it is touched.
	 */
	private static final String ACTION_AUTO0_FINISH = "com.selronor.lexi_bike.action.AUTO0_FINISH";

	/**
	 * Static and overwritten by every constructor call, so touchMainButton, OpenWindow and
	 * _setAirMenu on any instance branch on the type of the most recently built instance.
	 */
	private static int _type;
	/**
	 * While true, AirButtonAction calls touchMainButton after every action. For the plain AirView
	 * type this collapses the shortcut row back to mini size once a shortcut has run.
	 */
	private static boolean _onMiniWindow = true;
	/**
	 * The constructor reads this to choose between the vertical and horizontal layouts. The sizing
	 * code reads it again later, so changing it after construction changes the window size but not
	 * the inflated layout.
	 */
	private static boolean _onVertical = false;
	/**
	 * Icon list whose positions are the button positions: the built-in icons first, then one url
	 * icon per saved URL and one app icon per saved app. It stays null until makeAirbuttonList or
	 * SetAirbuttonList fills it.
	 */
	private static int[] airbutton_img2 = null;
	/**
	 * Optional remap from button position to the action index passed to AirButtonAction. When
	 * null, _setButtonAction uses the position itself as the action index.
	 */
	private static int[] airbutton_index = null;
	/**
	 * Built-in icons. The position of each icon is the action index that AirButtonAction switches
	 * on (0 to 16), so the order here must stay in step with those switch cases and with
	 * airbutton_tooltip.
	 */
	private static final int airbutton_img[] = {
			R.drawable.traffic,// 실시간 교통정보
			R.drawable.call,// 전화걸기
			R.drawable.music_prev,// 음악재생 Previous
			R.drawable.music_play,// 음악재생 Play
			R.drawable.music_next,// 음악재생 Next
			R.drawable.ai,// AI
			R.drawable.email,// 이메일
			R.drawable.map,// 지도
			R.drawable.camera,// 카메라
			R.drawable.calendar,// 달력
			R.drawable.search,// 웹검색
			R.drawable.volumeoff,// 음소거
			R.drawable.sms,// SMS
			R.drawable.gallery,// 갤러리
			R.drawable.recorder, // 음성 녹음기
			R.drawable.alarm, // 알람
			R.drawable.calc}; // 계산기
	/**
	 * One tooltip per built-in. Its length is also the offset where user URL entries begin in
	 * UserAction and _setButtonAction, so a replacement of a different length, set through
	 * SetAirbuttonTooltip, shifts which saved entry every user button maps to.
	 */
	public static int airbutton_tooltip[] = { R.string.ui_tooltip_item_1,
			R.string.ui_tooltip_item_2, R.string.ui_tooltip_item_3,
			R.string.ui_tooltip_item_4, R.string.ui_tooltip_item_5,
			R.string.ui_tooltip_item_6, R.string.ui_tooltip_item_7,
			R.string.ui_tooltip_item_8, R.string.ui_tooltip_item_9,
			R.string.ui_tooltip_item_10, R.string.ui_tooltip_item_11,
			R.string.ui_tooltip_item_12, R.string.ui_tooltip_item_13,
			R.string.ui_tooltip_item_14, R.string.ui_tooltip_item_15,
			R.string.ui_tooltip_item_16, R.string.ui_tooltip_item_17};

	private Context mCon = null;
	private WindowManager mWindowManager = null;
	/**
	 * Static, so all instances act on the view inflated by the last constructor call.
	 */
	private static View mView = null;
	private WebView wView = null;
	/**
	 * True from a successful OpenWindow until FinishWindow. Update and FinishWindow do nothing
	 * while it is false, and OpenWindow refuses to run twice while it is true.
	 */
	private boolean mOpen = false;
	private AudioManager mAudioManager = null;

	/**
	 * Raw screen coordinates of the finger at ACTION_DOWN. ACTION_MOVE measures the drag distance
	 * from this point.
	 */
	private float _baseX;
	private float _baseY;
	/**
	 * Window position at ACTION_DOWN. The drag adds the finger displacement to this value, so the
	 * window does not jump to the finger.
	 */
	private int _prevX;
	private int _prevY;
	private WindowManager.LayoutParams mParams;
	/**
	 * Set on ACTION_UP when the drag moved the window far enough. The touch listener runs before
	 * the click is performed, so the click handler sees the flag and skips the tap action after a
	 * drag.
	 */
	private boolean flagMove = false;

	/**
	 * Countdown value shown on the confirm button. It is seeded from confirmActionCount in
	 * OpenWindow and decremented once per second by _task on _handler.
	 */
	private int _count = 0;// for Confirm
	private Handler _handler = null;
	private Runnable _task = null;
	/**
	 * Keyword and toast text for the confirm type. SetConfirmKeyword sets them before OpenWindow
	 * reads them, and touchMainButton clears them when the cancel button is tapped.
	 */
	String mButtonKeyword = null;
	String mButtonText = null;

	// 버퍼 및 3단 사이즈
	private int SCREEN_WIDTH_MINI = 150;
	/**
	 * Collapsed window size. Both the initial layout params and every collapse use this width and
	 * height.
	 */
	private static int SCREEN_HEIGHT_MINI = 200;
	/**
	 * Expanded horizontal width. The constructor overwrites it: for the menu type it becomes
	 * screen width × airMenuSize / 100 (1080 px at 80 gives 864), and for the other types it
	 * becomes two thirds of the width (1080 gives 720).
	 */
	private int SCREEN_WIDTH_NORMAL = 150 + 250;
	private static int SCREEN_HEIGHT_NORMAL = 200 + 200;
	/**
	 * Width and height used when the vertical layout is expanded. The height is static, so a
	 * recalculation by one instance changes it for all of them.
	 */
	private static int SCREEN_WIDTH_VERTICAL = 150;
	private static int SCREEN_HEIGHT_VERTICAL = 200 + 400;

	/**
	 * Builds the window parameters and the view but does not show anything; OpenWindow must be
	 * called afterwards. The listeners capture the context argument rather than mCon.
	 */
	public SAirView(Context context, int type) {
		_type = type;
		mCon = context;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		// Every preference this class reads or writes lives in this one file.
		final SharedPreferences settings = mCon.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
		// Only the menu type scales its expanded size by the airMenuSize percentage. The default
		// of 100 uses the full screen dimension.
		if(type==301) {
			int size = settings.getInt("airMenuSize", 100);
			if (_onVertical == true) {
				// Multiplying before dividing keeps precision in integer math: 2340 px tall at
				// size 50 gives 1170.
				SCREEN_HEIGHT_VERTICAL = height * size / 100;
			} else {
				SCREEN_WIDTH_NORMAL = width * size / 100;
			}
		} else {
			// 1080 × 2 = 2160, and 2160 / 3 = 720 px.
			SCREEN_WIDTH_NORMAL = width*2/3;
		}

		// TYPE_PHONE serves releases before O. From O onward, apps must use
		// TYPE_APPLICATION_OVERLAY for windows drawn over other apps.
		int layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		// The window starts at mini size. It is not focusable, so key input stays with the app
		// underneath. It is not touch-modal, so touches outside its bounds reach that app. It
		// watches outside touches, and its pixel format is translucent so transparent areas show
		// through.
		mParams = new WindowManager.LayoutParams(
				SCREEN_WIDTH_MINI,
				SCREEN_HEIGHT_MINI,
				layoutFlag,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);// overlay layout

		int DialogGravity = Gravity.NO_GRAVITY;
		int pos_x = width - 45;
		int pos_y = height/3;
		mParams.gravity = DialogGravity;
		// A saved button position, when one exists, replaces the defaults computed from the screen
		// size.
		pos_x = settings.getInt("airButtonX", pos_x);
		pos_y = settings.getInt("airButtonY", pos_y);
		mParams.x = pos_x;
		mParams.y = pos_y;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Button buttonMain = null;
		// The menu type restores its own saved position (airMenuX/airMenuY, written by ShowSub),
		// which replaces the button position set above.
		if (type==301) {
			if (_onVertical == true) {
				mView = inflater.inflate(R.layout.airmenu_vertical, null);
			} else {
				mView = inflater.inflate(R.layout.airmenu, null);
			}
			int menuX = settings.getInt("airMenuX", (width/2)-32);
			int menuY = settings.getInt("airMenuY", 0-(height/3));
			mParams.x = menuX;
			mParams.y = menuY;
			buttonMain = mView.findViewById(R.id.buttonMain);
			// Keeping the screen on defaults to off for the menu but to on for the button types.
			boolean keep = settings.getBoolean("keepAirMenuScreenOn", false);
			mView.setKeepScreenOn(keep);
			// This has to run after mView is inflated, because it looks up the text views and the
			// panel inside it.
			_setAirMenu();
			TextView text1 = mView.findViewById(R.id.textSub1);
			TextView text2 = mView.findViewById(R.id.textSub2);
			TextView text3 = mView.findViewById(R.id.textSub3);
			// Each of the three text lines posts an accessibility announcement on click and on
			// long click, but only when SUtil.EnablePost allows it. The text is "airMenuTouched"
			// followed by a tag naming the line and gesture. The long-click handlers return false,
			// so releasing after a long press also fires the plain click tag.
			if (text1 != null) {
				text1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AccessibilityManager manager =
								(AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
						if(SUtil.EnablePost(context, manager)==true) {
							AccessibilityEvent m_event =
									AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
							// getClass here is the anonymous listener's class, not SAirView.
							m_event.setClassName(this.getClass().getName());
							m_event.setPackageName(context.getPackageName());
							m_event.getText().add("airMenuTouched");
							m_event.getText().add("textA");
							manager.sendAccessibilityEvent(m_event);
						}
					}
				});
				text1.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						AccessibilityManager manager =
								(AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
						if(SUtil.EnablePost(context, manager)==true) {
							AccessibilityEvent m_event =
									AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
							m_event.setClassName(this.getClass().getName());
							m_event.setPackageName(context.getPackageName());
							m_event.getText().add("airMenuTouched");
							m_event.getText().add("textA_long");
							manager.sendAccessibilityEvent(m_event);
						}
						return false;
					}
				});
			}
			if (text2 != null) {
				text2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AccessibilityManager manager =
								(AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
						if(SUtil.EnablePost(context, manager)==true) {
							AccessibilityEvent m_event =
									AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
							m_event.setClassName(this.getClass().getName());
							m_event.setPackageName(context.getPackageName());
							m_event.getText().add("airMenuTouched");
							m_event.getText().add("textB");
							manager.sendAccessibilityEvent(m_event);
						}
					}
				});
				text2.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						AccessibilityManager manager =
								(AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
						if(SUtil.EnablePost(context, manager)==true) {
							AccessibilityEvent m_event =
									AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
							m_event.setClassName(this.getClass().getName());
							m_event.setPackageName(context.getPackageName());
							m_event.getText().add("airMenuTouched");
							m_event.getText().add("textB_long");
							manager.sendAccessibilityEvent(m_event);
						}
						return false;
					}
				});
			}
			if (text3 != null) {
				text3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AccessibilityManager manager =
								(AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
						if(SUtil.EnablePost(context, manager)==true) {
							AccessibilityEvent m_event =
									AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
							m_event.setClassName(this.getClass().getName());
							m_event.setPackageName(context.getPackageName());
							m_event.getText().add("airMenuTouched");
							m_event.getText().add("textC");
							manager.sendAccessibilityEvent(m_event);
						}
					}
				});
				text3.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						AccessibilityManager manager =
								(AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
						if(SUtil.EnablePost(context, manager)==true) {
							AccessibilityEvent m_event =
									AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
							m_event.setClassName(this.getClass().getName());
							m_event.setPackageName(context.getPackageName());
							m_event.getText().add("airMenuTouched");
							m_event.getText().add("textC_long");
							manager.sendAccessibilityEvent(m_event);
						}
						return false;
					}
				});
			}
		} else {// AirView
			// Every type other than the menu type uses the button layouts.
			if (_onVertical == true) {
				mView = inflater.inflate(R.layout.airbutton_vertical, null);
			} else {
				mView = inflater.inflate(R.layout.airbutton, null);
			}
			buttonMain = mView.findViewById(R.id.buttonMain);

			// Set buttonMain
			String customIcon = settings.getString("customIcon", "empty");
			if (!customIcon.equals("empty")) {
				File dir = mCon.getFilesDir();
				File file = new File(dir, customIcon);
				Bitmap bitmapIcon = BitmapFactory.decodeFile(file.getAbsolutePath());
				buttonMain.setBackground(new BitmapDrawable(mCon.getResources(), bitmapIcon));
			} else {
				Drawable drawIcon = null;
				// Exit, auto-scroll and cancel types have fixed icons. Every other type uses the
				// resource id stored in iconResource, falling back to shadow2.
				if (_type == 1)
					drawIcon = ContextCompat.getDrawable(mCon, android.R.drawable.ic_delete);
				else if (_type == 101)
					drawIcon = ContextCompat.getDrawable(mCon, R.drawable.auto);
				else if (_type == 201)
					drawIcon = ContextCompat.getDrawable(mCon, R.drawable.cancel);
				else {
					int icon = settings.getInt("iconResource", R.drawable.shadow2);
					drawIcon = ContextCompat.getDrawable(mCon, icon);
				}
				buttonMain.setBackground(drawIcon);
			}

			// 서브버튼 숨김
			mView.findViewById(R.id.LayoutSub).setVisibility(View.GONE);
			boolean keep = settings.getBoolean("keepAirButtonScreenOn", true);
			mView.setKeepScreenOn(keep);
		}

		// btnPressTime holds the time of the last accepted single tap. Any tap within 1000 ms of
		// it counts as a double tap and is not re-stamped. For example, taps at 0, 700, 900 and
		// 1200 ms give single, double, double, single.
		buttonMain.setOnClickListener(new View.OnClickListener() {
			private Button btn;
			private long btnPressTime = 0;
			
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() <= btnPressTime + 1000) {
					// double Click
					if (flagMove == false) {
						// A double tap only posts the "main_double" announcement; it never toggles
						// the window.
						AccessibilityManager manager =
								(AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
						if(SUtil.EnablePost(context, manager)==true) {
							AccessibilityEvent m_event =
									AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
							m_event.setClassName(this.getClass().getName());
							m_event.setPackageName(context.getPackageName());
							m_event.getText().add("airMenuTouched");
							m_event.getText().add("main_double");
							manager.sendAccessibilityEvent(m_event);
						}
					}
					return;
				}
				if (System.currentTimeMillis() > btnPressTime + 1000) {
					// single Click
					btnPressTime = System.currentTimeMillis();
					// After a drag the tap action is skipped, but the time is still recorded, so a
					// quick tap after the drag counts as a double tap.
					if (!flagMove)
						touchMainButton();
				}
			}
		});

		// Posts the "main_long" announcement. It returns false, so the click listener still runs
		// on release, as a single or double tap depending on the timing.
		buttonMain.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AccessibilityManager manager =
						(AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
				if(SUtil.EnablePost(context, manager)==true) {
					AccessibilityEvent m_event =
							AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
					m_event.setClassName(this.getClass().getName());
					m_event.setPackageName(context.getPackageName());
					m_event.getText().add("airMenuTouched");
					m_event.getText().add("main_long");
					manager.sendAccessibilityEvent(m_event);
				}
				return false;
			}
		});

		// 버튼 터치 이벤트
		buttonMain.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN and UP return false so the button keeps its own press, click and long-click
				// handling. Only MOVE returns true and consumes the event.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						_baseX = event.getRawX();
						_baseY = event.getRawY();
						_prevX = mParams.x;
						_prevY = mParams.y;
						flagMove = false;
						return false;
					case MotionEvent.ACTION_UP:
						// Manhattan distance the window travelled during the gesture. A move from
						// (100,200) to (130,230) gives 30 + 30 = 60, which is more than 50, so the
						// release counts as a drag, not a tap.
						int diff = Math.abs(mParams.x - _prevX) + Math.abs(mParams.y - _prevY);
						if (diff > 50)
							flagMove = true;
						return false;
					case MotionEvent.ACTION_MOVE:
						// New position = start position + finger displacement. For example, DOWN
						// at raw (500,800) with the window at (100,200), and the finger now at
						// (540,760), gives (140,160).
						mParams.x = (int) (_prevX + event.getRawX() - _baseX);
						mParams.y = (int) (_prevY + event.getRawY() - _baseY);
						// 위치 고정
						mParams.gravity = Gravity.NO_GRAVITY;
						// Layout updates are only attempted while the window is open, and any
						// failure is ignored. The new position is kept only in mParams here;
						// ShowSub saves it for the menu type.
						if (mOpen) {
							try {
								mWindowManager.updateViewLayout(mView, mParams);
							} catch (Exception e) {
							}
						}
						Log.d("ACTION_MOVE", mParams.x + "," + mParams.y);
						return true;
				}
				return false;
			}
		});
	}

	/**
	 * Reads <list>.airbuttonlist from private storage and returns each line after the first as one
	 * entry. A missing file or a read error yields an empty or partial list, and the result is
	 * never null.
	 */
	public static ArrayList<String> LoadList(Context context, String list) {
		ArrayList<String> result = new ArrayList<String>();
		String fileName = list + ".airbuttonlist";
		try {
			FileInputStream fis = context.openFileInput(fileName);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			// skip the version line
			String tmp = br.readLine();
			while ((tmp = br.readLine()) != null) {
				result.add(tmp);
			}
			isr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * One entry per line after a version header, so an entry that holds a newline reads back as
	 * two entries. The result is false when writing fails.
	 */
	public static boolean SaveList(Context context, String list, ArrayList<String> obj) {
		// Uses the same file naming as LoadList, so a list saved under "url" or "app" is what
		// UserAction and makeAirbuttonList read back.
		String fileName = list + ".airbuttonlist";
		FileOutputStream fos = null;
		try {
			//* Creates or opens the original file to write into it
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			//* version info
			String ver_line = "airbuttonlist v0";
			String line;
			line = ver_line + "\n";
			// getBytes uses the platform default charset. The InputStreamReader in LoadList uses
			// the same default when reading back.
			fos.write(line.getBytes());
			for (int i = 0; i < obj.size(); i++) {
				line = obj.get(i) + "\n";
				fos.write(line.getBytes());
			}
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			try { if (fos != null) fos.close(); } catch (IOException e2) {}
			return false;
		}
		return true;
	}

	/**
	 * Opens the URL with whatever activity handles ACTION_VIEW. NEW_TASK lets the start work from
	 * a non-activity context, and a failure such as having no handler is ignored.
	 */
	private void ActionURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try { mCon.startActivity(intent); } catch (Exception e) {}
	}

	private void ActionSystem(String action) {
		Intent intent = new Intent(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try { mCon.startActivity(intent); } catch (Exception e) {}
	}

	/**
	 * Sends a synthetic media key press as a down event followed by an up event through
	 * AudioManager. The down event is stamped 1 ms before the current uptime, so the up event
	 * lands exactly on it.
	 */
	private void ActionEvent(int keycode) {
		long eventtime = SystemClock.uptimeMillis() - 1;
		KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, keycode, 0);
		mAudioManager.dispatchMediaKeyEvent(downEvent);

		eventtime++;
		KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, keycode, 0);
		mAudioManager.dispatchMediaKeyEvent(upEvent);
	}

	private void ActionPkg(String pkg) {
		// Null and the "empty" marker mean no app, and nothing happens. getLaunchIntentForPackage
		// returns null for a package that is not installed or has no launcher entry, which also
		// does nothing.
		if (pkg != null && !pkg.equals("empty")) {
			Intent intent = mCon.getPackageManager().getLaunchIntentForPackage(pkg);
			if (intent != null) {
				// Clears the flags the launch intent came with, so NEW_TASK is the only flag it is
				// started with.
				intent.setFlags(0);
				try { mCon.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e) {}
			}
		}
	}

	/**
	 * Maps action indices past the built-ins to saved entries, URLs first and then apps. With 17
	 * tooltips and 2 URLs, index 17 opens URL 0, 18 opens URL 1 and 19 launches app 0. Both lists
	 * are reloaded from their files on every tap.
	 */
	private void UserAction(int actionIndex) {
		ArrayList<String> urllist = LoadList(mCon, "url");
		ArrayList<String> applist = LoadList(mCon, "app");
		if (urllist == null || applist == null) return;
		int index = actionIndex - airbutton_tooltip.length;
		if (index < urllist.size()) {
			ActionURL(urllist.get(index));
		} else {
			index -= urllist.size();
			ActionPkg(applist.get(index));
		}
	}

	// Foreground API ver 23 and higher only
	// buttonSub1,2,3
	private void _clearToggle() {
		// setForeground exists only from API 23 (M), so on older releases the toggle state is not
		// shown. The first three sub-buttons are reset to half alpha with no overlay.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Button typeA = mView.findViewById(R.id.buttonSub1);
			typeA.setForeground(null);
			typeA.setAlpha((float) 0.5);
			Button typeB = mView.findViewById(R.id.buttonSub2);
			typeB.setForeground(null);
			typeB.setAlpha((float) 0.5);
			Button typeC = mView.findViewById(R.id.buttonSub3);
			typeC.setForeground(null);
			typeC.setAlpha((float) 0.5);
		}
	}

	// Foreground API ver 23 and higher only
	private void _setToggle(View v) {
		// Shows one button at full alpha with the shadow3 overlay. The auto-scroll callers clear
		// all three buttons first, so only one ever looks active.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Drawable drawToggle = ContextCompat.getDrawable(mCon, (R.drawable.shadow3));
			v.setAlpha((float) 1);
			v.setForeground(drawToggle);
		}
	}

	/**
	 * Indices 0–16 are the built-ins in airbutton_img order, 101–107 are the auto-scroll speed
	 * toggles, and every other index falls through to UserAction.
	 */
	private void AirButtonAction(int index, View v) {
		SharedPreferences settings = mCon.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
		switch (index) {
			case 0: // 실시간 교통정보
				ActionURL("https://smartway.seoul.go.kr/");
				break;
			case 1: // 전화
				ActionSystem(Intent.ACTION_DIAL);
				break;
			case 2: // 음악 이전 트랙 재생
				ActionEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
				break;
			case 3: // 음악재생
				ActionEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
				break;
			case 4: // 음악 다음 트랙 재생
				ActionEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
				break;
			case 5: // AI
				ActionSystem(Intent.ACTION_VOICE_COMMAND);
				break;
			case 6: // 이메일
				ActionPkg("com.google.android.gm");
				break;
			case 7: // 지도
				SGps GPS = new SGps(mCon, 30 * 1000);
				// The map opens only when a location fix is available, and location updates are
				// stopped in either case.
				if (GPS.isGetLocation()) {
					float latitude = (float) GPS.getLatitude();
					float longitude = (float) GPS.getLongitude();
					Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse("http://maps.google.com/maps?z=15&q=" + latitude + "," + longitude));
					try { mCon.startActivity(myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); } catch (Exception e) {}
				}
				GPS.stopUsingGPS();
				break;
			case 8: // 카메라
				ActionSystem(MediaStore.ACTION_IMAGE_CAPTURE);
				break;
			case 9: // 캘린더
				// Opens the calendar at the current time through the CalendarContract URI form
				// time/<millis>.
				long startMillis = System.currentTimeMillis();
				Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
				builder.appendPath("time");
				ContentUris.appendId(builder, startMillis);
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
				try { mCon.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); } catch (Exception e) {}
				break;
			case 10: // 웹검색
				ActionURL("http://google.com");
				break;
			case 11: // 음소거
				// Only the music stream decides the direction. At 0 it sets music, ring and system
				// to 12; otherwise it sets all three to 0.
				AudioManager am = (AudioManager) mCon.getSystemService(Context.AUDIO_SERVICE);
				int am_current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (am_current == 0) {
					int am_max_m = 12;
					am.setStreamVolume(AudioManager.STREAM_MUSIC, am_max_m, AudioManager.FLAG_SHOW_UI);
					am.setStreamVolume(AudioManager.STREAM_RING, am_max_m, AudioManager.FLAG_SHOW_UI);
					am.setStreamVolume(AudioManager.STREAM_SYSTEM, am_max_m, AudioManager.FLAG_SHOW_UI);
				} else {
					am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
					am.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_SHOW_UI);
					am.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_SHOW_UI);
				}
				break;
			case 12: // SMS
				// getDefaultSmsPackage can return null, which ActionPkg treats as no app.
				ActionPkg(Telephony.Sms.getDefaultSmsPackage(mCon));
				break;
			case 13: // 갤러리
				Intent intentGallery = new Intent();
				intentGallery.setAction(Intent.ACTION_VIEW);
				intentGallery.setType("image/*");
				intentGallery.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mCon.startActivity(intentGallery);
				break;
			case 14: // 음성 녹음기
				ActionPkg("com.sec.android.app.voicenote");
				break;
			case 15: // 알람
				ActionPkg("com.sec.android.app.clockpackage");
				break;
			case 16: //계산기
				ActionPkg("com.sec.android.app.popupcalculator");
				break;
			// Each speed button follows the same rules. When scrolling is off, it turns scrolling
			// on at this speed, calls SBroadReceiver.autoScroll and highlights the button. When
			// scrolling is on at another speed, it only switches the stored speed and moves the
			// highlight. When scrolling is on at this speed, it turns scrolling off and clears all
			// highlights. The speeds are 1, 2, 3, 4, -1, 999 and -999, and a missing speed reads
			// as 1.
			case 101:// AutoScroll 1
			{
				boolean onAutoScroll = settings.getBoolean("onAutoScroll", false);
				int speed = settings.getInt("autoScrollSpeed", 1);
				SharedPreferences.Editor editor = settings.edit();
				if (onAutoScroll == false) {
					editor.putBoolean("onAutoScroll", true);
					editor.putInt("autoScrollSpeed", 1);
					// commit writes synchronously, so the new state is stored before
					// SBroadReceiver.autoScroll runs.
					editor.commit();
					SBroadReceiver.autoScroll(mCon, this.getClass().getName());
					_setToggle(v);
				} else {
					if (speed != 1) {
						editor.putInt("autoScrollSpeed", 1);
						_clearToggle();
						_setToggle(v);
					} else {
						editor.putBoolean("onAutoScroll", false);
						_clearToggle();
					}
					editor.commit();
				}
			}
			break;
			case 102:// AutoScroll 2
			{
				boolean onAutoScroll = settings.getBoolean("onAutoScroll", false);
				int speed = settings.getInt("autoScrollSpeed", 1);
				SharedPreferences.Editor editor = settings.edit();
				if (onAutoScroll == false) {
					editor.putBoolean("onAutoScroll", true);
					editor.putInt("autoScrollSpeed", 2);
					editor.commit();
					SBroadReceiver.autoScroll(mCon, this.getClass().getName());
					_setToggle(v);
				} else {
					if (speed != 2) {
						editor.putInt("autoScrollSpeed", 2);
						_clearToggle();
						_setToggle(v);
					} else {
						editor.putBoolean("onAutoScroll", false);
						_clearToggle();
					}
					editor.commit();
				}
			}
			break;
			case 103:// AutoScroll 3
			{
				boolean onAutoScroll = settings.getBoolean("onAutoScroll", false);
				int speed = settings.getInt("autoScrollSpeed", 1);
				SharedPreferences.Editor editor = settings.edit();
				if (onAutoScroll == false) {
					editor.putBoolean("onAutoScroll", true);
					editor.putInt("autoScrollSpeed", 3);
					editor.commit();
					SBroadReceiver.autoScroll(mCon, this.getClass().getName());
					_setToggle(v);
				} else {
					if (speed != 3) {
						editor.putInt("autoScrollSpeed", 3);
						_clearToggle();
						_setToggle(v);
					} else {
						editor.putBoolean("onAutoScroll", false);
						_clearToggle();
					}
					editor.commit();
				}
			}
			break;
			case 104:// AutoScroll 4
			{
				boolean onAutoScroll = settings.getBoolean("onAutoScroll", false);
				int speed = settings.getInt("autoScrollSpeed", 1);
				SharedPreferences.Editor editor = settings.edit();
				if (onAutoScroll == false) {
					editor.putBoolean("onAutoScroll", true);
					editor.putInt("autoScrollSpeed", 4);
					editor.commit();
					SBroadReceiver.autoScroll(mCon, this.getClass().getName());
					_setToggle(v);
				} else {
					if (speed != 4) {
						editor.putInt("autoScrollSpeed", 4);
						_clearToggle();
						_setToggle(v);
					} else {
						editor.putBoolean("onAutoScroll", false);
						_clearToggle();
					}
					editor.commit();
				}
			}
			break;
			case 105:// AutoScroll x1
			{
				boolean onAutoScroll = settings.getBoolean("onAutoScroll", false);
				int speed = settings.getInt("autoScrollSpeed", 1);
				SharedPreferences.Editor editor = settings.edit();
				if (onAutoScroll == false) {
					editor.putBoolean("onAutoScroll", true);
					editor.putInt("autoScrollSpeed", -1);
					// In this and the next two cases, SBroadReceiver.autoScroll runs before commit
					// writes the new speed.
					SBroadReceiver.autoScroll(mCon, this.getClass().getName());
					editor.commit();
					_setToggle(v);
				} else {
					if (speed != -1) {
						editor.putInt("autoScrollSpeed", -1);
						_clearToggle();
						_setToggle(v);
					} else {
						editor.putBoolean("onAutoScroll", false);
						_clearToggle();
					}
					editor.commit();
				}
			}
			break;
			case 106:// AutoScroll (+)999
			{
				boolean onAutoScroll = settings.getBoolean("onAutoScroll", false);
				int speed = settings.getInt("autoScrollSpeed", 1);
				SharedPreferences.Editor editor = settings.edit();
				if (onAutoScroll == false) {
					editor.putBoolean("onAutoScroll", true);
					editor.putInt("autoScrollSpeed", 999);
					SBroadReceiver.autoScroll(mCon, this.getClass().getName());
					editor.commit();
					_setToggle(v);
				} else {
					if (speed != 999) {
						editor.putInt("autoScrollSpeed", 999);
						_clearToggle();
						_setToggle(v);
					} else {
						editor.putBoolean("onAutoScroll", false);
						_clearToggle();
					}
					editor.commit();
				}
			}
			break;
			case 107:// AutoScroll (-)999
			{
				boolean onAutoScroll = settings.getBoolean("onAutoScroll", false);
				int speed = settings.getInt("autoScrollSpeed", 1);
				SharedPreferences.Editor editor = settings.edit();
				if (onAutoScroll == false) {
					editor.putBoolean("onAutoScroll", true);
					editor.putInt("autoScrollSpeed", -999);
					SBroadReceiver.autoScroll(mCon, this.getClass().getName());
					editor.commit();
					_setToggle(v);
				} else {
					if (speed != -999) {
						editor.putInt("autoScrollSpeed", -999);
						_clearToggle();
						_setToggle(v);
					} else {
						editor.putBoolean("onAutoScroll", false);
						_clearToggle();
					}
					editor.commit();
				}
			}
			break;
			// Covers saved entries at or past the built-in count, and also any other index such as
			// 17–100 that has no case.
			default:// 사용자 설정 버튼
				UserAction(index);
				break;
		}
		// if on mini window -> close it.
		if (_onMiniWindow) {
			touchMainButton();
		}
	}

	/**
	 * Behaves per type. Exit sends the finish broadcast and turns itself off, auto-scroll turns
	 * itself off, cancel clears its keyword, turns off and records the time. The menu type toggles
	 * its panel through ShowSub, and the AirView type expands or collapses its shortcut row.
	 */
	private void touchMainButton() {
		LinearLayout sub = mView.findViewById(R.id.LayoutSub);
		if (_type == 1) {// Lexi exit
			Intent intent = new Intent(mCon, SBroadReceiver.class);
			// Sent as an ordered broadcast addressed explicitly to SBroadReceiver, with type
			// "onAction5Finished".
			intent.putExtra("type", "onAction5Finished");
			intent.setAction(ACTION_AUTO0_FINISH);
			mCon.sendOrderedBroadcast(intent, null);
			SService.AirExitTurnOff();
		} else if (_type == 101) {// AutoScroll
			SService.AirControlTurnOff();
		} else if (_type == 201) {// confirmAction
			if (mButtonKeyword != null) {
				TextView text = mView.findViewById(R.id.textViewKeyword);
				if (text != null) {
					text.setVisibility(View.INVISIBLE);
					mButtonKeyword = null;
					mButtonText = null;
				}
			}
			SService.AirCancelTurnOff();
			// save canceled time
			long cancelTime = System.currentTimeMillis();
			if (mCon != null) {
				SharedPreferences settings = mCon.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("canceledTime", cancelTime);
				editor.commit();
			}
		} else if (_type == 301) {//Air Menu show toggle
			if (sub.getVisibility() == View.GONE) {
				ShowSub(true);
			} else {
				ShowSub(false);
			}
		} else {// AirView
			// Expanding changes only the dimension along the layout axis (height when vertical,
			// width otherwise) and keeps the other at mini size. Collapsing restores both mini
			// dimensions.
			if (sub.getVisibility() == View.GONE) {
				if (_onVertical == true) {
					mParams.height = SCREEN_HEIGHT_VERTICAL;
				} else {
					mParams.width = SCREEN_WIDTH_NORMAL;
				}
				// Both expanding and collapsing move the window down by one pixel, so every toggle
				// shifts it by 1 on y.
				mParams.y += 1;
				sub.setVisibility(View.VISIBLE);
			} else {
				mParams.width = SCREEN_WIDTH_MINI;
				mParams.height = SCREEN_HEIGHT_MINI;
				mParams.y += 1;
				sub.setVisibility(View.GONE);
			}
			try {
				mWindowManager.updateViewLayout(mView, mParams);
			} catch (Exception e) {
			}
		}
	}

	public boolean FlagOpen() {
		return mOpen;
	}

	/**
	 * True only when the panel exists and is not VISIBLE (GONE or INVISIBLE). A layout without
	 * LayoutSub reports false.
	 */
	public boolean FlagMinimize() {
		LinearLayout sub = mView.findViewById(R.id.LayoutSub);
		if (sub == null)
			return false;
		if (sub.getVisibility() == View.VISIBLE)
			return false;
		return true;
	}

	/**
	 * Must be called before OpenWindow, which reads these values for the confirm type.
	 */
	public void SetConfirmKeyword(String keyword, String text) {
		mButtonKeyword = keyword;
		mButtonText = text;
	}

	/**
	 * Any index at or past the built-in count is a user entry. With 17 built-ins, 16 gives false
	 * and 17 gives true.
	 */
	public static boolean IsUserAction(int index) {
		if (airbutton_img.length > index)
			return false;
		else
			return true;
	}

	public static int GetAirbutton(int index) {
		// Returns -1 when the list has not been built yet or the index is past its end.
		if (airbutton_img2 == null || airbutton_img2.length <= index)
			return -1;
		return airbutton_img2[index];
	}

	/**
	 * The list is built once. With 17 built-ins, 2 URLs and 1 app, every call gives 20 entries.
	 */
	public static int[] GetAirbuttonList(Context context) {
		// The array returned is the shared static one, so changes made to it affect every later
		// GetAirbutton and _setButtonAction call.
		if (airbutton_img2 == null)
			makeAirbuttonList(context);
		if (airbutton_img2 == null)
			airbutton_img2 = airbutton_img;
		return airbutton_img2;
	}

	/**
	 * Only clears the highlight; it does not re-highlight the button of the stored auto-scroll
	 * speed.
	 */
	public void RefreshToggleButton() {
		_clearToggle();
	}

	/**
	 * Hiding happens only when the panel is currently VISIBLE. Showing recomputes the size each
	 * time. The requested state is always saved to lastFlagAirSub, even when nothing changed; for
	 * example, hiding an already hidden panel still writes false.
	 */
	public void ShowSub(boolean show) {
		LinearLayout sub = mView.findViewById(R.id.LayoutSub);
		if (sub == null) return;
		if (sub.getVisibility() == View.VISIBLE && show == false) {//HIDE
			mParams.width = SCREEN_WIDTH_MINI;
			mParams.height = SCREEN_HEIGHT_MINI;
			mParams.y += 1;
			sub.setVisibility(View.GONE);
			if (mWindowManager != null) {
				try {
					mWindowManager.updateViewLayout(mView, mParams);
				} catch (Exception e) {
				}
			}
		} else if (show == true) {
			// The menu size is recalculated from airMenuSize on every show, so a changed setting
			// applies without rebuilding. Vertical with a screen height of 2000 at 60 gives a
			// window 150 wide and 1200 tall.
			if (_type == 301) {//AirMenu SHOW
				final SharedPreferences settings = mCon.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
				DisplayMetrics displaymetrics = mCon.getResources().getDisplayMetrics();
				int width = displaymetrics.widthPixels;
				int height = displaymetrics.heightPixels;
				int size = settings.getInt("airMenuSize", 100);
				if (_onVertical == true) {
					SCREEN_HEIGHT_VERTICAL = height * size / 100;
					mParams.width = SCREEN_WIDTH_MINI;
					mParams.height = SCREEN_HEIGHT_VERTICAL;
				} else {
					SCREEN_WIDTH_NORMAL = width * size / 100;
					mParams.width = SCREEN_WIDTH_NORMAL;
					mParams.height = SCREEN_HEIGHT_MINI;
				}
				mParams.y += 1;
				sub.setVisibility(View.VISIBLE);
				// save position for airMenu
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("airMenuX", mParams.x);
				editor.putInt("airMenuY", mParams.y);
				editor.commit();
				// An unattached view only gets new params here; they take effect when OpenWindow
				// or Update adds it.
				if (mView.isAttachedToWindow() == true) {
					if (mWindowManager != null) {
						try {
							mWindowManager.updateViewLayout(mView, mParams);
						} catch (Exception e) {
						}
					}
				}
			} else {
				if (_onVertical == true) {
					mParams.height = SCREEN_HEIGHT_VERTICAL;
				} else {
					mParams.width = SCREEN_WIDTH_NORMAL;
				}
				mParams.y += 1;
				sub.setVisibility(View.VISIBLE);
				if (mView.isAttachedToWindow() == true) {
					if (mWindowManager != null) {
						try {
							mWindowManager.updateViewLayout(mView, mParams);
						} catch (Exception e) {
						}
					}
				}
			}
		}
		SharedPreferences settings = mCon.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("lastFlagAirSub", show);
		editor.commit();
	}

	/**
	 * Static, so it changes whether shortcut actions collapse the window in every instance.
	 */
	public static void SetMiniSize(boolean set) {
		_onMiniWindow = set;
	}

	/**
	 * Static. To change the inflated layout it must be set before the constructor runs; set
	 * afterwards, it only changes sizing.
	 */
	public static void SetVerticalMode(boolean v) {
		_onVertical = v;
	}

	/**
	 * A null array is rejected. A replacement changes the offset that separates built-ins from
	 * saved entries.
	 */
	public static boolean SetAirbuttonTooltip(int[] tooltip) {
		if (tooltip != null) {
			airbutton_tooltip = tooltip;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The given array is stored as is and becomes the list that GetAirbutton, _setButtonAction and
	 * OpenWindow read.
	 */
	public static boolean SetAirbuttonList(int[] list) {
		if (list != null) {
			airbutton_img2 = list;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * _setButtonAction reads this array by button position, so it needs an entry for every
	 * position that is in use.
	 */
	public static boolean SetAirbuttonIndex(int[] index) {
		if (index != null) {
			airbutton_index = index;
			return true;
		} else {
			return false;
		}
	}

	// append URL and app entries to the button list
	private static void makeAirbuttonList(Context context) {

		ArrayList<String> urllist = LoadList(context, "url");
		ArrayList<String> applist = LoadList(context, "app");
		if (urllist == null || applist == null) return;
		// When no list exists, the new one starts from the built-ins. Otherwise the saved URLs and
		// apps are appended to the current list, so a second run would append them again. With 17
		// built-ins, 2 URLs and 1 app, positions 17 and 18 get the url icon and 19 gets the app
		// icon.
		if (airbutton_img2 == null) {
			int[] list = new int[airbutton_img.length + urllist.size() + applist.size()];
			for (int i = 0, k = 0; i < airbutton_img.length; i++, k++)
				list[k] = airbutton_img[i];
			for (int i = 0, k=airbutton_img.length; i < urllist.size(); i++, k++)
				list[k] = R.drawable.url;
			for (int i = 0, k=airbutton_img.length + urllist.size(); i < applist.size() ; i++, k++)
				list[k] = R.drawable.app;
			airbutton_img2 = list;
		} else {
			int[] list = new int[airbutton_img2.length + urllist.size() + applist.size()];
			for (int i = 0, k = 0; i < airbutton_img2.length; i++, k++)
				list[k] = airbutton_img2[i];
			for (int i = 0, k=airbutton_img2.length; i < urllist.size(); i++, k++)
				list[k] = R.drawable.url;
			for (int i = 0, k=airbutton_img2.length + urllist.size(); i < applist.size(); i++, k++)
				list[k] = R.drawable.app;
			airbutton_img2 = list;
		}
	}

	public String convertFilename(String filename){
		return filename.replaceAll("["+""+"|\\\\?*<\":>/"+"]+", "")
			.replaceAll("[" + (' ')+"]", "_");
	}

	/**
	 * Returns the cached icon file favicon_<converted URL> from private storage when it exists.
	 * Otherwise it returns null at once and starts a WebView load, whose onReceivedIcon writes the
	 * icon as PNG to that file, so the icon only shows on a later call.
	 */
	private Bitmap fetchFavicon(String siteUrl, final int index) {
		String saveFilePath = "favicon_" + convertFilename(siteUrl);

		// exist?
		File file = new File(mCon.getFilesDir().toString(), saveFilePath);
		if (file.exists() == false) {
			final WebView webView = new WebView(mCon);
			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
				}

				@Override
				public void onReceivedIcon (WebView webView, Bitmap icon) {

					super.onReceivedIcon(webView, icon);
					// Some pages report no icon; in that case nothing is written and the next call
					// tries the load again.
					if (icon == null) {
						return;
					}

					try {
						File mediaStorage = mCon.getFilesDir();
						File mediaFile = new File(mediaStorage, saveFilePath);

						FileOutputStream fOutputStream = new FileOutputStream(mediaFile.getAbsolutePath());

						icon.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);

						fOutputStream.close();
					}
					catch (Exception e) {
						Log.e("saveToInternalStorage()", e.getMessage());
					}
				}
			});

			WebIconDatabase.getInstance().open(mCon.getDir("icons", Context.MODE_PRIVATE).getPath());
			webView.loadUrl(siteUrl);
			return null;
		}

		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Replaces the URI path with favicon.ico, keeping the scheme, host and any query, then fetches
	 * it over the network and blocks until done. It returns null on an I/O failure, and
	 * decodeStream gives null for data that is not an image.
	 */
	private Bitmap fetchFavicon(Uri uri) {
		Uri.Builder builder = uri.buildUpon().path("favicon.ico");
		try {
			URL url = new URL(builder.build().toString());

			final URLConnection conn = url.openConnection();
			conn.connect();
			final InputStream in = conn.getInputStream();
			final BufferedInputStream bin = new BufferedInputStream(in, 8192);

			return BitmapFactory.decodeStream(bin);

		} catch (final IOException ignored) { }
		return null;
	}

	/**
	 * i is a position in airbutton_img2, taken from the saved airbuttonA–F values, and index is
	 * the action it triggers. URL entries show a cached favicon or the url placeholder, app
	 * entries show the app's icon or the app placeholder, and built-ins show their own icon.
	 */
	void _setButtonAction(Button button, final int i) {
		if (airbutton_img2 == null)
			return;
		final int index = airbutton_index != null ? airbutton_index[i] : i;
		Drawable logo = null;
		if (airbutton_img2[i] == R.drawable.url) {
			final ArrayList<String> urllist = LoadList(mCon, "url");
			if (urllist == null) {
				return;
			} else {
				// The URL number is the position minus the tooltip count. With 17 tooltips,
				// position 18 is URL 1.
				int resIndex = i - airbutton_tooltip.length;
				Bitmap bitmap = fetchFavicon(urllist.get(resIndex), resIndex);
				if (bitmap != null) {
					logo = new BitmapDrawable(mCon.getResources(), bitmap);
					button.setBackground(logo);
				} else {
					logo = ContextCompat.getDrawable(mCon, airbutton_img2[i]);
				}
			}
		} else if (airbutton_img2[i] == R.drawable.app) {
			final ArrayList<String> urllist = LoadList(mCon, "url");
			final ArrayList<String> applist = LoadList(mCon, "app");
			if (urllist == null || applist == null) return;
			else {
				// The app number skips the tooltips and the URLs. With 17 tooltips and 2 URLs,
				// position 19 is app 0.
				int resIndex = i - (airbutton_tooltip.length + urllist.size());
				String packageName = applist.get(resIndex);
				try {
					logo = mCon.getPackageManager().getApplicationIcon(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					logo = ContextCompat.getDrawable(mCon, airbutton_img2[i]);
				}
			}

		} else {
			logo = ContextCompat.getDrawable(mCon, airbutton_img2[i]);
		}
		// Makes the slot visible again, in case OpenWindow had hidden it as unset earlier.
		button.setVisibility(View.VISIBLE);
		button.setBackground(logo);
		button.setText("");

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ActionButton
				AirButtonAction(index, v);
			}
		});
	}
		
	/**
	 * Fills the menu from preferences in one of two modes. Message mode applies when
	 * airMessageTime is less than airMessageGap ms ago, and the middle line then shows the message
	 * alone. Menu mode shows up to three text lines and the center button text. When the shown
	 * text changed, it records lastModifiedMenuTime and may open the panel.
	 */
	public void _setAirMenu() {
		final SharedPreferences settings = mCon.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
		long curTime = System.currentTimeMillis();
		long airMessageTime = settings.getLong("airMessageTime", 0);
		// The gap is in milliseconds. For example, a message stored at 10,000 and read at 11,500
		// gives 1,500, which is under the default 2,000, so message mode applies.
		long airMsgTimeGap = settings.getInt("airMessageGap", 2000);
		int textColorA = settings.getInt("airMenuTextColorA", Color.WHITE);
		int textColorB = settings.getInt("airMenuTextColorB", Color.WHITE);
		int textColorC = settings.getInt("airMenuTextColorC", Color.WHITE);
		int textColorD = settings.getInt("airMenuTextColorD", ContextCompat.getColor(mCon, R.color.colorAccent));
		float textAlphaSub = settings.getFloat("airMenuAlphaSub", 1.0f);
		float textAlpha = settings.getFloat("airMenuAlphaText", 1.0f);
		int letterSpacingH = settings.getInt("airMenuLetterSpaceH", 0);
		int letterSpacingV = settings.getInt("airMenuLetterSpaceV", 15);
		int maxLength = settings.getInt("airMenuMaxTextLength", 25);
		int maxLength2 = settings.getInt("airMenuMaxTextLength2", 15);
		LinearLayout sub2 = mView.findViewById(R.id.LayoutSub);
		if (sub2 != null) {
			// The panel alpha is applied only when below 1.0, so raising the setting back to 1.0
			// does not reset an alpha lowered earlier on the same view.
			if (textAlphaSub < 1.0) {
				sub2.setAlpha(textAlphaSub);
			}
			// -1 marks the background color, width and height as unset.
			int bgColor = settings.getInt("airMenuBackgroundColor", -1);
			int width = settings.getInt("airMenuWidth", -1);
			int height = settings.getInt("airMenuHeight", -1);
			if (bgColor != -1) {
				sub2.setBackgroundColor(bgColor);
			} else {
				int styleIndex = settings.getInt("airMenuStyle", 5);
				Resources usableResource = mCon.getResources();
				TypedArray styleArray = usableResource.obtainTypedArray(R.array.menu_style);
				// The style index selects both the background drawable and the font color, from
				// two arrays that must have matching lengths.
				sub2.setBackground(styleArray.getDrawable(styleIndex));
				int[] styleColor = usableResource.getIntArray(R.array.menu_font_color);
				// unset text colors follow the menu style
				if (textColorA == -1) textColorA = styleColor[styleIndex];
				if (textColorB == -1) textColorB = styleColor[styleIndex];
				if (textColorC == -1) textColorC = styleColor[styleIndex];
			}
			if (width != -1) {
				ViewGroup.LayoutParams params = sub2.getLayoutParams();
				params.width = width;
				sub2.setLayoutParams(params);
			}
			if (height != -1) {
				ViewGroup.LayoutParams params = sub2.getLayoutParams();
				params.height = height;
				sub2.setLayoutParams(params);
			}
		}

		boolean changed = false;
		// message mode
		if (curTime - airMessageTime < airMsgTimeGap) {
			String airMessage = settings.getString("airMessage", "");
			int textSizeMsg = settings.getInt("airMessageTextSize", 18);
			TextView text1 = mView.findViewById(R.id.textSub1);
			TextView text2 = mView.findViewById(R.id.textSub2);
			TextView text3 = mView.findViewById(R.id.textSub3);
			//* Set Message on textB(second line)
			text1.setVisibility(View.GONE);
			text2.setText(airMessage);
			text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeMsg);
			text2.setTextColor(textColorB);
			text2.setAlpha(textAlpha);
			text3.setVisibility(View.GONE);

			if (_onVertical == true) {
				text2.setLetterSpacing(letterSpacingV);
			} else {
				text2.setLetterSpacing(letterSpacingH);
			}
			changed = true;
		} else {
			// menu mode
			final String textA = settings.getString("airMenuTextA", "");
			final String textB = settings.getString("airMenuTextB", "");
			final String textC = settings.getString("airMenuTextC", "");
			final String textD = settings.getString("airMenuTextD", "");
			int textSizeA = settings.getInt("airMenuTextSizeA", 18);
			int textSizeB = settings.getInt("airMenuTextSizeB", 18);
			int textSizeC = settings.getInt("airMenuTextSizeC", 18);
			int textSizeD = settings.getInt("airMenuTextSizeD", 12);
			boolean flagChanged = false;
			String textA_s = textA;
			// Display text is cut to maxLength characters (default 25), while the hide and dirty
			// checks use the full text.
			if (textA.length() > maxLength) {
				textA_s = textA.substring(0, maxLength);
			}
			String textB_s = textB;
			if (textB.length() > maxLength) {
				textB_s = textB.substring(0, maxLength);
			}
			String textC_s = textC;
			if (textC.length() > maxLength) {
				textC_s = textC.substring(0, maxLength);
			}

			float alphaSub = settings.getFloat("airMenuAlpha", 0.69f);
			mView.setAlpha(alphaSub);
			TextView text1 = mView.findViewById(R.id.textSub1);
			TextView text2 = mView.findViewById(R.id.textSub2);
			TextView text3 = mView.findViewById(R.id.textSub3);
			Button center_txt = mView.findViewById(R.id.buttonMain);

			if (text1 != null) {
				boolean ignoreHideTextA = settings.getBoolean("ignoreHideMenuTextA", false);
				// A line is hidden only when it is empty and its hide flag is set. The flag
				// defaults to false for A and B, so they show even when empty, and to true for C.
				if (textA.equals("") && ignoreHideTextA) {
					text1.setVisibility(View.GONE);
				} else {
					text1.setVisibility(View.VISIBLE);
					// Comparing with the text already displayed means only a real change counts.
					// When the ignoreDirty flag is set, the line still updates but does not count
					// as a change.
					if (!text1.getText().toString().equals(textA_s)) {
						boolean ignoreDirtyTextA = settings.getBoolean("ignoreDirtyMenuTextA", false);
						if (!ignoreDirtyTextA) flagChanged = true;
						text1.setText(textA_s);
					}
					// Uses the displayed length. With limits of 25 and 15, a 20-character line is
					// shown at 10 dip instead of textSizeA.
					if (text1.length() > maxLength2)
						text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					else
						text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeA);
					text1.setTextColor(textColorA);
					text1.setAlpha(textAlpha);
					if (_onVertical == true) {
						text1.setLetterSpacing(letterSpacingV);
					} else {
						text1.setLetterSpacing(letterSpacingH);
					}
				}
			}
			if (text2 != null) {
				boolean ignoreHideTextB = settings.getBoolean("ignoreHideMenuTextB", false);
				if (textB.equals("") && ignoreHideTextB) {
					text2.setVisibility(View.GONE);
				} else {
					text2.setVisibility(View.VISIBLE);
					if (!text2.getText().toString().equals(textB_s)) {
						boolean ignoreDirtyTextB = settings.getBoolean("ignoreDirtyMenuTextB", false);
						if (!ignoreDirtyTextB) flagChanged = true;
						text2.setText(textB_s);
					}
					if (text2.length() > maxLength2)
						text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					else
						text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeB);
					text2.setTextColor(textColorB);
					text2.setAlpha(textAlpha);	
					if (_onVertical == true) {
						text2.setLetterSpacing(letterSpacingV);
					} else {
						text2.setLetterSpacing(letterSpacingH);
					}
				}
			}
			if (text3 != null) {
				boolean ignoreHideTextC = settings.getBoolean("ignoreHideMenuTextC", true);
				if (textC.equals("") && ignoreHideTextC) {
					text3.setVisibility(View.GONE);
				} else {
					text3.setVisibility(View.VISIBLE);
					if (!text3.getText().toString().equals(textC_s)) {
						boolean ignoreDirtyTextC = settings.getBoolean("ignoreDirtyMenuTextC", false);
						if (!ignoreDirtyTextC) flagChanged = true;
						text3.setText(textC_s);
					}
					if (text3.length() > maxLength2)
						text3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					else
						text3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeC);
					text3.setTextColor(textColorC);
					text3.setAlpha(textAlpha);
					if (_onVertical == true) {
						text3.setLetterSpacing(letterSpacingV);
					} else {
						text3.setLetterSpacing(letterSpacingH);
					}
				}
			}
			// The center text is not truncated, and a change to it never counts as a change to the
			// menu.
			if (center_txt != null) {
				if (!center_txt.getText().toString().equals(textD)) {
					center_txt.setText(textD);
				}
				center_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeD);
				center_txt.setTextColor(textColorD);
				center_txt.setAlpha(textAlpha);
			}
			// Message mode always counts as changed; menu mode counts only when a text line's text
			// changed.
			changed = flagChanged;
		}
		//apply
		if (changed) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastModifiedMenuTime", curTime);
			editor.commit();
			// With airMenuInfoAutohide set, any counted change forces the panel open.
			if (settings.getBoolean("airMenuInfoAutohide", false))
				ShowSub(true);
		}
	}

	public boolean Update() {
		// Returns false when the window is not open. Otherwise it returns true, even when
		// re-adding the view below fails.
		if (mWindowManager == null || mView == null || mOpen == false)
			return false;
		if (_type == 301) {
			_setAirMenu();
		}
		if (mView.isAttachedToWindow() == true) {
			try { mWindowManager.updateViewLayout(mView, mParams); } catch (Exception e) {}
		} else {
			// Removing before adding lets addView succeed when the window manager still holds the
			// view; failures of either call are ignored.
			try { mWindowManager.removeView(mView); } catch (Exception e) {}
			try { mWindowManager.addView(mView, mParams); } catch (Exception e) {}
		}
		return true;
	}

	/**
	 * Returns false when already open. Brightness setup happens only for the auto-scroll type and
	 * the countdown only for the cancel type; then the view is attached, and for type 0 the
	 * shortcut buttons are bound.
	 */
	public boolean OpenWindow() {
		if (mOpen)
			return false;

		SharedPreferences settings = mCon.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
		if (_type == 101) {
			if (settings.getBoolean("startupControlBrightness", false)) {
				//* Use Brightness
				boolean flagInTunnel = settings.getBoolean("inTunnel", false);
				int brightness = 0;
				SharedPreferences.Editor editor = settings.edit();
				if (flagInTunnel) {
					brightness = settings.getInt("nightBrightness", 27);
					// The percentage becomes a 0–1 fraction: 27 becomes 0.27.
					mParams.screenBrightness = (float)brightness /100;
					editor.putBoolean("nightModeBrightness", true);
				} else {
					// check sunset/sunrise, then clouds
					GregorianCalendar calendar = new GregorianCalendar();
					int yearC = calendar.get(Calendar.YEAR);
					int monthC = calendar.get(Calendar.MONTH)+1;
					int dateC = calendar.get(Calendar.DATE);
					int hourC0 = calendar.get(Calendar.HOUR);
					int minutesC = calendar.get(Calendar.MINUTE);
					int amPmC = calendar.get(Calendar.AM_PM);
					// Calendar.HOUR runs 0–11, so adding 12 for PM gives a 0–23 hour. For example,
					// 7:30 PM gives 19 + 30/60 = 19.5.
					if (amPmC == Calendar.PM) hourC0 += 12;
					float timeCurrent = hourC0 + ((float)minutesC / 60);
					// The raw offset leaves out daylight saving time, and integer division
					// truncates half-hour zones, so +5:30 becomes 5.
					int timeZone = (calendar.getTimeZone().getRawOffset()/1000/60/60);// UTC offset in hours
					float latitude =  settings.getFloat("lastLatitude", 0.0f);
					float longitude =  settings.getFloat("lastLongitude", 0.0f);
					double timeSunrise = SUtil.GetSunriseTime(yearC, monthC, dateC, longitude, latitude, timeZone);
					double timeSunset = SUtil.GetSunsetTime(yearC, monthC, dateC, longitude, latitude, timeZone);
					int normalBrightness = settings.getInt("normalBrightness", -1);
					// Night is any time at or before sunrise + 0.2 h (12 minutes), or at or after
					// sunset − 0.2 h. With sunrise at 6.5, the night setting lasts until 6.7,
					// which is 6:42.
					if (timeCurrent <= timeSunrise+0.2 || timeSunset-0.2 <= timeCurrent) {
						brightness = settings.getInt("nightBrightness", 27);
						mParams.screenBrightness = (float)brightness /100;
						editor.putBoolean("nightModeBrightness", true);
					} else {// daytime: check clouds
						long curTime = System.currentTimeMillis();
						long cloudsTime = settings.getLong("currentCloudsTime", 0);
						long cloudsTimeGap = settings.getLong("currentCloudsTimeGap", 15);//15min
						// The stored cloud reading counts only if it was taken within
						// currentCloudsTimeGap minutes (default 15). An older reading falls back
						// to normal brightness.
						if (curTime-cloudsTime < TimeUnit.MINUTES.toMillis(cloudsTimeGap)) {
							int currentClouds = settings.getInt("currentClouds", 0);
							int limitClouds = settings.getInt("limitClouds", 39);
							if (currentClouds >= limitClouds) {
								brightness = settings.getInt("nightBrightness", 27);
								mParams.screenBrightness = (float)brightness /100;
								editor.putBoolean("nightModeBrightness", true);
							} else {
								// With normalBrightness unset (-1) this becomes -0.01. Any
								// negative screenBrightness tells the window manager to use the
								// user's preferred brightness.
								mParams.screenBrightness = (float)normalBrightness /100;
								editor.putBoolean("nightModeBrightness", false);
							}
						} else {
							mParams.screenBrightness = (float)normalBrightness /100;
							editor.putBoolean("nightModeBrightness", false);
						}
					}
				}
				editor.commit();
				Button buttonT = mView.findViewById(R.id.buttonMain);
				if (buttonT != null) {
					// A dim button (0.15 alpha) signals that no brightness override is active.
					if (mParams.screenBrightness >= 0) {
						buttonT.setAlpha((float) 0.69);
					} else {
						buttonT.setAlpha((float) 0.15);
					}
				}
			}
		}

		if (_type==201 && settings.getBoolean("confirmAction", true)) {
			final Button buttonT = mView.findViewById(R.id.buttonMain);
			if (buttonT != null) {
				// The count starts at confirmActionCount (default 3) and drops by one each second.
				// The task reposts itself only while the count is above 0, so 3 shows 3, 2, 1, 0
				// over three seconds.
				_count = settings.getInt("confirmActionCount", 3);
				buttonT.setText(""+_count);
				_handler = new Handler(Looper.getMainLooper());
				_task = new Runnable() {
					@Override
					public void run() {
						_count--;
						try {
							// If updating the label throws, the countdown stops without reposting.
							buttonT.setText("" + _count);
						} catch (Exception e) { return;	}
						if (_count > 0) {
							_handler.postDelayed(_task, 1000);
						}
					}
				};
				_handler.postDelayed(_task, 1000);
				if (mButtonKeyword != null) {
					final TextView text = mView.findViewById(R.id.textViewKeyword);
					if (text != null) {
						text.setVisibility(View.VISIBLE);
						text.setText(mButtonKeyword);
						try {
							if (mButtonText != null)
								Toast.makeText(mCon, mButtonText, Toast.LENGTH_LONG).show();
						} catch (Exception ignored) {}
					}
				}
			}
		}

		// If addView throws, the view is removed and added once more. If that also fails, the
		// method returns false and mOpen stays false.
		if (mWindowManager != null && mView != null) {
			if (mView.isAttachedToWindow() == true) {
				try { mWindowManager.updateViewLayout(mView, mParams); } catch (Exception e) { }
			} else {
				try { mWindowManager.addView(mView, mParams);
				} catch (Exception e) {
					// already added -> remove and add again
					try {
						mWindowManager.removeView(mView);
						mWindowManager.addView(mView, mParams);
					} catch (Exception e2) {
						return false;
					}
				}
			}
			// Set before the buttons are bound, since a failure while binding them would otherwise
			// leave an attached window marked closed.
			mOpen = true;
			// Only type 0 has shortcut slots. Slots A–F read positions airbuttonA–F with defaults
			// 0, 6, 9, -1, -1 and -1, so the traffic, email and calendar icons fill the first
			// three slots by default.
			if (_type == 0) {
				if (airbutton_img2 == null) {
					makeAirbuttonList(mCon);
				}
				final Button buttonA = mView.findViewById(R.id.buttonSub1);
				int resA = settings.getInt("airbuttonA", 0);
				// -1 hides the slot with INVISIBLE, which keeps its space in the row.
				if (resA != -1)
					_setButtonAction(buttonA, resA);
				else
					buttonA.setVisibility(View.INVISIBLE);

				final Button buttonB = mView.findViewById(R.id.buttonSub2);
				int resB = settings.getInt("airbuttonB", 6);
				if (resB != -1)
					_setButtonAction(buttonB, resB);
				else
					buttonB.setVisibility(View.INVISIBLE);

				final Button buttonC = mView.findViewById(R.id.buttonSub3);
				int resC = settings.getInt("airbuttonC", 9);
				if (resC != -1)
					_setButtonAction(buttonC, resC);
				else
					buttonC.setVisibility(View.INVISIBLE);

				final Button buttonD = mView.findViewById(R.id.buttonSub4);
				int resD = settings.getInt("airbuttonD", -1);
				if (resD != -1)
					_setButtonAction(buttonD, resD);
				else
					buttonD.setVisibility(View.INVISIBLE);

				final Button buttonE = mView.findViewById(R.id.buttonSub5);
				int resE = settings.getInt("airbuttonE", -1);
				if (resE != -1)
					_setButtonAction(buttonE, resE);
				else
					buttonE.setVisibility(View.INVISIBLE);

				final Button buttonF = mView.findViewById(R.id.buttonSub6);
				int resF = settings.getInt("airbuttonF", -1);
				if (resF != -1)
					_setButtonAction(buttonF, resF);
				else
					buttonF.setVisibility(View.INVISIBLE);
			}
			return true;
		} else
			return false;
	}

	/**
	 * Returns false when the window is not open. Otherwise mOpen becomes false even if removeView
	 * fails. The view and its state are kept, so a later OpenWindow adds the same view again.
	 */
	public boolean FinishWindow() {
		if (mOpen) {
			try { mWindowManager.removeView(mView);
			} catch (Exception e) { }
			mOpen = false;
			return true;
		} else {
			return false;
		}
	}
}
