/*
 * Full-screen NFC activity that catches tag scans while in the foreground. When the scanned id
 * matches the saved bike tag, or all-tag mode is on, it broadcasts a finish action to
 * SBroadReceiver. onCreate prepares the adapter and a pending intent, onResume and onPause switch
 * foreground dispatch on and off, and each tag arrives in onNewIntent.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

public class SNfcActivity extends Activity {
	private void _initNFC() {
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP makes tag intents reach this running instance through onNewIntent instead of
		// starting a new one.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	}

	/**
	 * Lowercase hex with a 0x prefix and two digits per byte: {0x04, 0xA1} gives 0x04a1, and null
	 * or empty input gives null.
	 */
	private String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("0x");
		if (src == null || src.length <= 0) {
			return null;
		}
		char[] buffer = new char[2];
		for (int i = 0; i < src.length; i++) {
			buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
			buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
			System.out.println(buffer);
			stringBuilder.append(buffer);
		}
		return stringBuilder.toString();
	}

	private static final String ACTION_AUTO0_FINISH = "com.selronor.lexi_bike.action.AUTO0_FINISH";
	SharedPreferences mSettings;

	private void _runNFCAction(String tagId) {
		SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE);
		Boolean isStopByParking = settings.getBoolean("biked", false);
		if (isStopByParking)
			Toast.makeText(this, getString(R.string.help_text_8), Toast.LENGTH_LONG).show();

		Intent intent = new Intent(this, SBroadReceiver.class);
		intent.putExtra("type", "onAction4Finished");
		intent.putExtra("tagId", tagId);
		intent.setAction(ACTION_AUTO0_FINISH);
		sendOrderedBroadcast(intent,null);
	}

	static NfcAdapter mNfcAdapter;
	static PendingIntent mPendingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nfc);

		_initNFC();
	}

	@Override
	public void onBackPressed() {
		// Back presses are swallowed, so this activity cannot be dismissed with the back key.
		return;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Null filters and tech lists route every discovered tag here; the adapter is null on
		// devices without NFC.
		if (mNfcAdapter != null)
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mNfcAdapter != null)
			mNfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		byte[] tagId = tag.getId();

		String strTagId = bytesToHexString(tagId);
		SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE);
		Boolean startNfc = settings.getBoolean("startNFC", false);
		Boolean bAllNFCMode = settings.getBoolean("allNFCMode", false);
		String mPrefernceTagId = settings.getString("bikeTagId", "empty");
		// Acts only when startNFC is set, while lastTagId is stored for every scanned tag,
		// matching or not.
		if (startNfc && (mPrefernceTagId.equals(strTagId) || bAllNFCMode )) {
			_runNFCAction(strTagId);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastTagId", strTagId);
		editor.commit();
	}
}
