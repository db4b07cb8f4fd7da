/*
 * Reads posted notifications aloud through SService.SpeakWithTTS while the connected and
 * onSpeakNotification preferences are both true. onNotificationPosted filters each notification by
 * system app, chosen package, repeat and keyword. It then speaks the title followed by the text
 * and records what it spoke in preferences for the repeat check. The other callbacks only log.
 */
package com.selronor.lexi_bike;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class SNotificationListenerService extends NotificationListenerService {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("NotificationListener", "[snotification] onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("NotificationListener", "[snotification] onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("NotificationListener", "[snotification] onDestroy()");
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
		Boolean bOnSpeakNotification = settings.getBoolean("onSpeakNotification", false);
		Boolean bConnected = settings.getBoolean("connected", false);

		if (bOnSpeakNotification == true && bConnected == true) {
			Boolean bSystemChecked = settings.getBoolean("onSpeakSystemNotification", false);
			// System apps are skipped unless onSpeakSystemNotification is on; a package that
			// cannot be looked up is treated as non-system.
			if (bSystemChecked == false) {
				PackageManager pm = getPackageManager();

				try {
					ApplicationInfo ai = pm.getApplicationInfo(sbn.getPackageName(), PackageManager.GET_META_DATA);
					if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
						return;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			Boolean bCheckedSelectedApps = settings.getBoolean("onSpeakSelectedNotificationApp", false);
			if (bCheckedSelectedApps == true) {
				String strPakage = settings.getString("notificationPkg", "empty");
				if (strPakage.equals("empty") == false) {
					// Substring match on the package name, so a stored value passes any package
					// whose name contains it.
					if (sbn.getPackageName() == null || sbn.getPackageName().contains(strPakage) == false) return;
				}
			}
			Log.i("NotificationListener", "[snotification] onNotificationPosted() - " + sbn.toString());
			Log.i("NotificationListener", "[snotification] PackageName:" + sbn.getPackageName());
			Log.i("NotificationListener", "[snotification] PostTime:" + sbn.getPostTime());

			Bundle extras = sbn.getNotification().extras;
			CharSequence csTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
			String notificationTitle = csTitle == null ? null : csTitle.toString();
			CharSequence csText = extras.getCharSequence(Notification.EXTRA_TEXT);
			CharSequence csSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);

			Context context = getApplicationContext();
			if (context == null)
				return;

			// Notifications without a title are never spoken or recorded.
			if (notificationTitle != null) {
				// Text equal to the title is blanked so the same words are not spoken twice; the
				// blanked value is also what gets stored and compared later.
				if (csText != null && notificationTitle.contentEquals(csText)) {
					csText = "";
				}

				String strLastNotificationPkg = settings.getString("lastNotificationPkg", "empty");
				// A repeat of the last spoken title and text from the same package is dropped.
				if (strLastNotificationPkg.equals(sbn.getPackageName())) {
					String strLastNotificationText = settings.getString("lastNotificationText", "empty");

					String strLastNotificationTitle = settings.getString("lastNotificationTitle", "empty");

					if (strLastNotificationText.equals(csText == null ? "" : csText.toString()) && strLastNotificationTitle.equals(notificationTitle))
						return;
				}

				if (csText == null)
					csText = "";
				if (csSubText == null)
					csSubText = "";

				Boolean bOnSpeakFiltering = settings.getBoolean("onSpeakSelectedNotificationText", false);
				if (bOnSpeakFiltering == true) {
					String strNotificationFilterText = settings.getString("notificationFilterText", "");
					// Case-insensitive keyword filter: the notification passes if its text,
					// subtext or title contains the keyword, and an empty keyword lets everything
					// through.
					if (strNotificationFilterText != null && strNotificationFilterText.equals("") == false) {
						if (csText.toString().toUpperCase().contains(strNotificationFilterText.toUpperCase()) == false) {
							if (csSubText.toString().toUpperCase().contains(strNotificationFilterText.toUpperCase()) == false) {
								if (notificationTitle.toUpperCase().contains(strNotificationFilterText.toUpperCase()) == false) {
									return;
								}
							}
						}
					}
				}

				// Title and text are joined with six spaces; subtext is stored below but never
				// spoken.
				CharSequence notificationText = notificationTitle + "      " + csText;
				SService.SpeakWithTTS(notificationText.toString(), context, null);

				SharedPreferences.Editor edit = settings.edit();
				edit.putString("lastNotificationTitle", notificationTitle);
				edit.putString("lastNotificationText", csText.toString());
				edit.putString("lastNotificationSubText", csSubText.toString());
				edit.putString("lastNotificationPkg", sbn.getPackageName());
				// commit writes synchronously, so the next posted notification sees these values
				// in its repeat check.
				edit.commit();
			}
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.i("NotificationListener", "[snotification] onNotificationRemoved() - " + sbn.toString());
	}
}
