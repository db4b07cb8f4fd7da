/*
 * Runs the market screen, where a WebView loads one of three server pages chosen by radio buttons.
 * Those pages call back through a JavaScript bridge to offer actions, which are stored in the
 * "SLexiPrefsFile" preferences under per-slot keys for slots 0 to 2. Three switches read those
 * keys to show, enable and turn each slot's action on or off through SService. A paid offer that
 * is not purchased gets a free period, and after it ends turning the switch on sends the user to
 * MainActivity with the item to buy. Text and number fields save user values to the same file as
 * they change, and leaving returns to MainActivity after a delay posted on one shared Handler.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Slot n (0, 1 or 2) uses keys ending in MarketActionN, such as readyMarketAction1,
 * applyMarketAction1, skuIDMarketAction1 and finishFreeMarketAction1Time. The bridge's _ok writes
 * these keys, and the switches built in onCreate read them.
 */
public class MarketActivity extends Activity
{
    // context
    static Context mCon;
    /**
     * Held so listeners and the bridge can reach the Activity for toasts and permission checks,
     * because inside an anonymous class "this" is the listener.
     */
    Activity mAct;

    /**
     * Opened once in onCreate and read by every listener. The text watchers and _ok open the same
     * file by name again, so all of them see the same committed data.
     */
    SharedPreferences mSettings;

    // 마켓 서버 표시 종류 : 0, 1, 2
    int mMarketType = 0;

    // 핸들러
    private Handler h;

    // 닫기
    Runnable irun = new Runnable()
    {
        // The isFinishing guard matters when close is tapped twice. Both taps post this runnable,
        // and the second run returns early instead of starting MainActivity again.
        public void run()
        {
            if (isFinishing()) return;
            Intent i = new Intent(MarketActivity.this, MainActivity.class);
            startActivity(i);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    // 상점 창 열기
    Runnable irun2 = new Runnable()
    {
        // Reads mMarketSkuId when it runs, not when it is posted, so every caller assigns that
        // field before posting. MainActivity receives "type"="purchase" and the SKU under
        // "itemName".
        public void run()
        {
            if (isFinishing()) return;
            Intent i = new Intent(MarketActivity.this, MainActivity.class);
            i.putExtra("type", "purchase");
            i.putExtra("itemName", mMarketSkuId);
            startActivity(i);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Written by the three switch listeners and the bridge dialog. The most recent writer decides
     * which item irun2 opens.
     */
    String mMarketSkuId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature must be requested before setContentView adds content, so these two
        // calls keep this order.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_market);

        mAct = this;
        // Keeps the application context, not this Activity, in the static field. It is later
        // passed to SUtil.Purchased.
        mCon = getApplicationContext();
        mSettings = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE);

        // Created on the main thread, so irun and irun2 posted to it run on the UI thread, where
        // starting activities and finishing are allowed.
        h = new Handler();

        // 닫기
        Button btn_close = findViewById(R.id.buttonClose);
        btn_close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Navigation is delayed by 500 ms instead of running at once; the same runnable
                // handles the back key.
                h.postDelayed(irun, 500);
            }
        });

        // 라디오 버튼 이벤트
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            // Runs on every selection change, and also when the stored selection is restored
            // below. Each run reapplies the WebView settings, attaches a new bridge and loads the
            // page for the checked button.
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // 라디오 버튼
                RadioButton r1 = findViewById(R.id.radioButtonRank1);
                RadioButton r2 = findViewById(R.id.radioButtonRank2);
                RadioButton r3 = findViewById(R.id.radioButtonRank3);

                // 웹 뷰
                WebView v = findViewById(R.id.webViewMarket);
                String marketURL = "";

                // 현재 언어 구하기
                Locale systemLocale = Resources.getSystem().getConfiguration().locale;
                String strLang = systemLocale.getLanguage();

                // 웹 뷰
                WebSettings webSettings = v.getSettings();
                webSettings.setUseWideViewPort(true); // 화면사이즈 맞추기 허용 여부
                webSettings.setLoadWithOverviewMode(true); // 메타태그 허용 여부
                webSettings.setBuiltInZoomControls(true); // 펀치줌
                webSettings.setJavaScriptEnabled(true); // javascript 실행
                // native app 과 자바스크립트 웹뷰 통신 시에는 아래처럼 javascript interface를 사용한다.
                v.addJavascriptInterface(new AndroidBridge(v), "android2"); // 1은 사용할 클래스, 2는 클래스를 호출할때 사용할 이름

                // 옵션 페이지 설정 로드
                String marketServerURL = mSettings.getString("marketServerURL", "http://market.example");

                // Market param
                String app = "com.selronor.lexi_pro";

                // 자바 스크립트 클래스 종류 지정하기
                if (r1.isChecked() == true)
                {
                    // With a base of S, language "en" and screen width 1080, this yields
                    // S/l/market1.php?hl=en&w=1080&ver=170&mo=<model>&mf=<maker>&app=com.selronor.lexi_pro.
                    marketURL = marketServerURL + "/l/market1.php?hl=" + strLang + "&w=" + SUtil.GetScreenWidth(mAct.getBaseContext());
                    marketURL += "&ver=170&mo=" + Build.MODEL + "&mf=" + Build.MANUFACTURER + "&app=" + app;

                    // 맵 저장하기
                    SharedPreferences.Editor editor = mSettings.edit();
                    // Saves index 0 for the first button, 1 for the second and 2 for the third.
                    // The restore switch below maps the same numbers back.
                    editor.putInt("marketType", 0);
                    editor.commit();
                }
                else if (r2.isChecked() == true)
                {
                    marketURL = marketServerURL + "/l/market2.php?hl=" + strLang + "&w=" + SUtil.GetScreenWidth(mAct.getBaseContext());
                    marketURL += "&ver=170&mo=" + Build.MODEL + "&mf=" + Build.MANUFACTURER + "&app=" + app;

                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putInt("marketType", 1);
                    editor.commit();
                }
                else if (r3.isChecked() == true)
                {
                    marketURL = marketServerURL + "/l/market3.php?hl=" + strLang + "&w=" + SUtil.GetScreenWidth(mAct.getBaseContext());
                    marketURL += "&ver=170&mo=" + Build.MODEL + "&mf=" + Build.MANUFACTURER + "&app=" + app;

                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putInt("marketType", 2);
                    editor.commit();
                }
                // Set the load webpage
                v.loadUrl(marketURL);
            }
        });

        // 이전 선택 상태 설정하기
        mMarketType = mSettings.getInt("marketType", 0);
        // The listener is attached above, so when checking the stored button changes the group's
        // selection, it goes through that listener and loads the matching page. A stored value
        // outside 0 to 2 matches no case and checks nothing.
        switch (mMarketType)
        {
            case 1:
            {
                RadioButton r2 = findViewById(R.id.radioButtonRank2);
                r2.setChecked(true);
                r2.setSelected(true);
            }
            break;
            case 2:
            {
                RadioButton r3 = findViewById(R.id.radioButtonRank3);
                r3.setChecked(true);
                r3.setSelected(true);
            }
            break;
            case 0:
            {
                RadioButton r1 = findViewById(R.id.radioButtonRank1);
                r1.setChecked(true);
                r1.setSelected(true);
            }
            break;
        }

        // 액션 1
        Switch act_switch1 = findViewById(R.id.switchMarketItem1);
        // Label used when the slot has no stored name.
        String actName2 = mSettings.getString("nameMarketAction0", "empty");

        // readyMarketAction0 becomes true only after _ok stores an offer for slot 0. Until then
        // the switch stays disabled.
        if (mSettings.getBoolean("readyMarketAction0", false) == true)
        {
            act_switch1.setEnabled(true);

            // 실행 상태 표시
            act_switch1.setChecked(mSettings.getBoolean("applyMarketAction0", false));

            long now = System.currentTimeMillis();
            long applytime = mSettings.getLong("finishFreeMarketAction0Time", 0);
            // A countdown is shown only while the free-period end time lies in the future. A value
            // of 0, written when a free or purchased action is turned on, shows the plain name.
            if (now < applytime)
            {
                long tGap = applytime - now;
                int tHour = (int) (tGap / TimeUnit.HOURS.toMillis(1));
                // For a gap of 5,400,000 ms, hours = 5,400,000 / 3,600,000 = 1. The remainder is
                // 1,800,000, divided by 60,000 gives 30 minutes.
                int tMin = (int) ((float) (tGap % TimeUnit.HOURS.toMillis(1)) / TimeUnit.MINUTES.toMillis(1));

                // The label joins the action name with resource strings around the hour and minute
                // counts.
                act_switch1.setText(actName2 + " " + getString(R.string.help_text_99) + tHour + getString(R.string.tts_time_6) + " " + tMin + getString(R.string.tts_time_2));
            } else
            {
                act_switch1.setText(actName2);
            }
        } else
        {
            act_switch1.setEnabled(false);
        }
        act_switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // One editor is committed at the end of the method. Early returns skip that
                // commit, so nothing from this call is written on those paths.
                SharedPreferences.Editor editor = mSettings.edit();
                if (isChecked == true)
                {
                    String skuID = mSettings.getString("skuIDMarketAction0", "free");

                    // 퍼미션 확인
                    if (SUtil.CheckPermissionOverlay(mAct) == false)
                    {
                        Switch s = findViewById(R.id.switchMarketItem1);
                        s.setChecked(false);
                        return;
                    }
                    // A SKU of "free", or a purchased one, goes to the else branch. Only
                    // unpurchased paid SKUs face the free-period check.
                    if (skuID.equals("free") == false && SUtil.Purchased(mCon, skuID) == false)
                    {
                        // 만료시간 체크
                        if (mSettings.getLong("doneFreeMarketAction0Time", 0) > mSettings.getLong("finishFreeMarketAction0Time", 0))
                        {
                            // 기간 경과
                            buttonView.setChecked(false);

                            // 상점 실행
                            mMarketSkuId = skuID;
                            // mMarketSkuId is set first because irun2 reads it when it runs 500 ms
                            // later.
                            h.postDelayed(irun2, 500);
                            Toast.makeText(mAct, getString(R.string.ui_control109), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else
                    {
                        // Clearing the finish time makes the next onCreate show the plain name
                        // instead of a countdown.
                        editor.putLong("finishFreeMarketAction0Time", 0);
                    }

                    editor.putBoolean("applyMarketAction0", true);
                    // Passes the slot index and the three stored download strings. An empty string
                    // is passed when a key is missing.
                    SService.SaveMarketAction(
                            0,
                            mSettings.getString("download1MarketAction0", ""),
                            mSettings.getString("download2MarketAction0", ""),
                            mSettings.getString("download3MarketAction0", "")
                    );
                } else
                {
                    // The off path always removes the slot's action and records apply=false,
                    // whatever the SKU is.
                    editor.putBoolean("applyMarketAction0", false);
                    SService.DeleteMarketAction(0);
                }
                editor.commit();
            }
        });


        // 액션 2
        Switch act_switch2 = findViewById(R.id.switchMarketItem2);
        String actName3 = mSettings.getString("nameMarketAction1", "empty");

        // Slot 1 is set up like slot 0, from the keys ending in MarketAction1.
        if (mSettings.getBoolean("readyMarketAction1", false) == true)
        {
            act_switch2.setEnabled(true);

            // 실행 상태 표시
            act_switch2.setChecked(mSettings.getBoolean("applyMarketAction1", false));

            long now = System.currentTimeMillis();
            long applytime = mSettings.getLong("finishFreeMarketAction1Time", 0);
            if (now < applytime)
            {
                long tGap = applytime - now;
                int tHour = (int) (tGap / TimeUnit.HOURS.toMillis(1));
                int tMin = (int) ((float) (tGap % TimeUnit.HOURS.toMillis(1)) / TimeUnit.MINUTES.toMillis(1));

                // Built like slot 0's label, but with no space between the name and the first
                // resource string.
                act_switch2.setText(actName3 + getString(R.string.help_text_99) + tHour + getString(R.string.tts_time_6) + " " + tMin + getString(R.string.tts_time_2));
            } else
            {
                act_switch2.setText(actName3);
            }
        } else
        {
            act_switch2.setEnabled(false);
        }
        act_switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Unlike slots 0 and 2, this listener does not check the overlay permission before
                // turning the action on.
                SharedPreferences.Editor editor = mSettings.edit();
                if (isChecked == true)
                {
                    String skuID = mSettings.getString("skuIDMarketAction1", "free");
                    if (skuID.equals("free") == false && SUtil.Purchased(mCon, skuID) == false)
                    {
                        // Same expiry rule as slot 0: a done time later than the finish time sends
                        // the user to the store instead of enabling the action.
                        if (mSettings.getLong("doneFreeMarketAction1Time", 0) > mSettings.getLong("finishFreeMarketAction1Time", 0))
                        {
                            // 기간 경과
                            buttonView.setChecked(false);

                            // 상점 실행
                            mMarketSkuId = skuID;
                            h.postDelayed(irun2, 500);
                            Toast.makeText(mAct, getString(R.string.ui_control109), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else
                    {
                        // Free or purchased: the finish time is zeroed so no countdown is shown
                        // next time.
                        editor.putLong("finishFreeMarketAction1Time", 0);
                    }

                    editor.putBoolean("applyMarketAction1", true);
                    SService.SaveMarketAction(
                            1,
                            mSettings.getString("download1MarketAction1", ""),
                            mSettings.getString("download2MarketAction1", ""),
                            mSettings.getString("download3MarketAction1", "")
                    );
                } else
                {
                    // Deletes action 1 and commits apply=false when the switch is turned off.
                    SService.DeleteMarketAction(1);
                    editor.putBoolean("applyMarketAction1", false);
                }
                editor.commit();
            }
        });


        // 액션 3
        Switch act_switch3 = findViewById(R.id.switchMarketItem3);
        String actName5 = mSettings.getString("nameMarketAction2", "empty");
        // Slot 2 is set up like slot 0, from the keys ending in MarketAction2.
        if (mSettings.getBoolean("readyMarketAction2", false) == true)
        {
            act_switch3.setEnabled(true);

            // 실행 상태 표시
            act_switch3.setChecked(mSettings.getBoolean("applyMarketAction2", false));

            long now = System.currentTimeMillis();
            long applytime = mSettings.getLong("finishFreeMarketAction2Time", 0);
            if (now < applytime)
            {
                long tGap = applytime - now;
                int tHour = (int) (tGap / TimeUnit.HOURS.toMillis(1));
                int tMin = (int) ((float) (tGap % TimeUnit.HOURS.toMillis(1)) / TimeUnit.MINUTES.toMillis(1));

                act_switch3.setText(actName5 + getString(R.string.help_text_99) + tHour + getString(R.string.tts_time_6) + " " + tMin + getString(R.string.tts_time_2));
            } else
            {
                act_switch3.setText(actName5);
            }
        } else
        {
            act_switch3.setEnabled(false);
        }
        act_switch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = mSettings.edit();
                if (isChecked == true)
                {
                    // 퍼미션 확인
                    if (SUtil.CheckPermissionOverlay(mAct) == false)
                    {
                        Switch s = findViewById(R.id.switchMarketItem3);
                        s.setChecked(false);
                        return;
                    }

                    String skuID = mSettings.getString("skuIDMarketAction2", "free");
                    if (skuID.equals("free") == false && SUtil.Purchased(mCon, skuID) == false)
                    {
                        // Same expiry rule as slot 0, using the slot 2 keys.
                        if (mSettings.getLong("doneFreeMarketAction2Time", 0) > mSettings.getLong("finishFreeMarketAction2Time", 0))
                        {
                            // 기간 경과
                            buttonView.setChecked(false);

                            // 상점 실행
                            mMarketSkuId = skuID;
                            h.postDelayed(irun2, 500);
                            Toast.makeText(mAct, getString(R.string.ui_control109), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else
                    {
                        // Free or purchased: the finish time is zeroed so no countdown is shown
                        // next time.
                        editor.putLong("finishFreeMarketAction2Time", 0);
                    }

                    editor.putBoolean("applyMarketAction2", true);
                    SService.SaveMarketAction(
                            2,
                            mSettings.getString("download1MarketAction2", ""),
                            mSettings.getString("download2MarketAction2", ""),
                            mSettings.getString("download3MarketAction2", "")
                    );
                } else
                {
                    // Turning slot 2 off also blanks the eight keys externalClick36 through
                    // externalClick43, which the other slots leave alone.
                    SService.DeleteMarketAction(2);
                    editor.putBoolean("applyMarketAction2", false);
                    editor.putString("externalClick36", "");
                    editor.putString("externalClick37", "");
                    editor.putString("externalClick38", "");
                    editor.putString("externalClick39", "");
                    editor.putString("externalClick40", "");
                    editor.putString("externalClick41", "");
                    editor.putString("externalClick42", "");
                    editor.putString("externalClick43", "");
                }
                editor.commit();
            }
        });

        // A
        String user_text_A = mSettings.getString("userTextA", "");
        // The text is set before the watcher is added, so loading the stored value does not write
        // it straight back.
        EditText textA = findViewById(R.id.editTextUserTextA);
        textA.setText(user_text_A);
        textA.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // Each edit commits the whole current text at once. An empty field is saved as "".
                String tmpString = s.toString();
                if (tmpString == null)
                {
                    return;
                }

                // Pref 획득후 해당 데이터 저장
                SharedPreferences.Editor e = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE).edit();
                // The key "userTextA" is also read by the number-two field's special branch.
                e.putString("userTextA", tmpString);
                e.commit();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // B
        String user_text_B = mSettings.getString("userTextB", "");
        // Same pattern as field A, stored under "userTextB".
        EditText textB = findViewById(R.id.editTextUserTextB);
        textB.setText(user_text_B);
        textB.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                String tmpString = s.toString();
                if (tmpString == null)
                {
                    return;
                }

                // Pref 획득후 해당 데이터 저장
                SharedPreferences.Editor e = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE).edit();
                // Each edit commits the whole current text at once, under the key "userTextB".
                e.putString("userTextB", tmpString);
                e.commit();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // C
        String user_text_C = mSettings.getString("userTextC", "");
        // Same pattern as field A, stored under "userTextC".
        EditText textC = findViewById(R.id.editTextUserTextC);
        textC.setText(user_text_C);
        textC.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                String tmpString = s.toString();
                if (tmpString == null)
                {
                    return;
                }

                // Pref 획득후 해당 데이터 저장
                SharedPreferences.Editor e = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE).edit();
                // Each edit commits the whole current text at once, under the key "userTextC".
                e.putString("userTextC", tmpString);
                e.commit();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // N
        int user_number = mSettings.getInt("userNumber", -1);
        // With nothing stored, the field shows "-1".
        EditText textN = findViewById(R.id.editTextUserNumber);
        textN.setText("" + user_number);
        textN.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                String tmpString = s.toString();
                if (tmpString == null)
                {
                    return;
                }
                // An empty field is not saved, so the preference keeps its last value. Text such
                // as "-" or "99999999999" throws NumberFormatException, which is caught, so
                // nothing is saved.
                if (tmpString.length() > 0)
                {
                    int number = 0;
                    try
                    {
                        number = Integer.parseInt(tmpString);

                        // Pref 획득후 해당 데이터 저장
                        SharedPreferences.Editor e = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE).edit();
                        // Saved only after a successful parse, so this value is always a valid
                        // int.
                        e.putInt("userNumber", number);
                        e.commit();
                    }
                    catch (Exception exception)
                    {
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // N2
        int user_number2 = mSettings.getInt("userNumber2", -1);
        EditText textN2 = findViewById(R.id.editTextUserNumber2);
        textN2.setText("" + user_number2);
        textN2.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                String tmpString = s.toString();
                if (tmpString == null)
                {
                    return;
                }
                // As in field N, an empty field is skipped and text that fails to parse is dropped
                // by the catch.
                if (tmpString.length() > 0)
                {
                    // Pref 획득
                    SharedPreferences spf = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE);
                    int number = 0;
                    try
                    {
                        number = Integer.parseInt(tmpString);
                        // On this exact value, the number is not stored. Slot 2 is switched on
                        // with the fixed name "userText Action" instead.
                        if (number == 7777777)
                        {
                            // 액션 적용
                            SharedPreferences.Editor e = spf.edit();
                            e.putBoolean("applyMarketAction2", true);
                            e.putString("nameMarketAction2", "userText Action");
                            e.commit();

                            // 저장
                            SService.SaveMarketAction(2, mSettings.getString("userTextA", ""), mSettings.getString("userTextB", ""), mSettings.getString("userTextC", ""));

                            // 상점 스위치도 활성화?
                            s.clear();
                            Toast.makeText(mAct, "Action is done", Toast.LENGTH_LONG).show();

                            Switch s_action3 = findViewById(R.id.switchMarketItem3);
                            // Only the label is changed here; the switch's enabled and checked
                            // state stay as they were.
                            s_action3.setText("userText Action");
                        }
                        else
                        {
                            // Pref 획득후 해당 데이터 저장
                            SharedPreferences.Editor e = spf.edit();
                            // Any other parsed number is stored as the user's second number.
                            e.putInt("userNumber2", number);
                            e.commit();
                        }
                    }
                    catch (Exception exception)
                    {
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // 구매후 업데이트 체크
        if (mSettings.getBoolean("premiumUpgrade", false) == false)
        {
            // 컨트롤의 노출
            TextView note15 = findViewById(R.id.textView21);
            note15.setVisibility(View.VISIBLE);

            // 광고
            {
                AdView mAdView = findViewById(R.id.adView);
                // Skipped when the layout has no view with this id.
                if (mAdView != null)
                {
                    AdRequest adRequest;
                    Bundle extras = new Bundle();
                    // The extras bundle is passed through the AdMob adapter and caps the ad
                    // content rating at "MA".
                    extras.putString("max_ad_content_rating", "MA");
                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                    mAdView.loadAd(adRequest);
                }
            }
            // 광고
            {
                // Second banner, loaded the same way as the first.
                AdView mAdView = findViewById(R.id.adView4);
                if (mAdView != null)
                {
                    AdRequest adRequest;
                    Bundle extras = new Bundle();
                    extras.putString("max_ad_content_rating", "MA");
                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                    mAdView.loadAd(adRequest);
                }
            }
        }

        // 해상도 체크
        if (SUtil.GetScreenWidth(this) > SUtil.GetScreenHeight(this) * 2)
        {
            // scroll
            ScrollView scrollLayout = findViewById(R.id.scrollView1);
            // LayoutParams sizes are in pixels, so the scroll area gets a fixed height of 250 px
            // on every density.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 250);
            scrollLayout.setLayoutParams(lp);

            TextView a1 = findViewById(R.id.textView24);
            TextView a2 = findViewById(R.id.textViewTooltip6);
            TextView a3 = findViewById(R.id.textViewTooltip7);
            TextView a4 = findViewById(R.id.textViewTooltip8);
            // The four help texts are hidden to leave room on such short screens.
            a1.setVisibility(View.GONE);
            a2.setVisibility(View.GONE);
            a3.setVisibility(View.GONE);
            a4.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so back does not finish at once. irun returns to MainActivity after
        // 500 ms, like the close button.
        h.postDelayed(irun, 500);
    }

    /**
     * Built inside the radio listener on the UI thread, so its Handler is bound to the main
     * looper. It holds the WebView it was attached to.
     */
    private class AndroidBridge
    {
        Handler handler;
        WebView v;

        public AndroidBridge(WebView v)
        {
            handler = new Handler();
            this.v = v;
        }

        @JavascriptInterface //자바스크립트가 호출할 수 있도록 하는 부분
        public void callAndroid(final String arg, final String arg2, final String arg3, final String arg4, final String arg5, final String arg6, final String arg7, final String arg8, final String arg9)
        {
            // WebView runs JavaScript interface methods on a background thread. Posting moves the
            // dialog and view work onto the main thread.
            handler.post
            (
                new Runnable() {
                    @Override
                    public void run() {
                        if (v.getContext() == null)
                        {
                            return;
                        }
                        // Only calls from the configured market server's own pages are taken.
                        String page = v.getUrl();
                        // The page must start with the stored server URL plus "/". With a base of
                        // S, "S/l/market1.php" passes, while "Sx/..." and a null URL are rejected.
                        if (page == null || page.startsWith(mSettings.getString("marketServerURL", "http://market.example") + "/") == false)
                        {
                            return;
                        }

                        // If decoding throws, the catch keeps whatever was set so far. For
                        // example, a failure on arg9 leaves key at "free", so the offer is shown
                        // as free.
                        String key = "free";
                        String msg = "";
                        String desc = "";

                        try
                        {
                            desc = URLDecoder.decode(arg8, StandardCharsets.UTF_8.name());
                            key = URLDecoder.decode(arg9, StandardCharsets.UTF_8.name());
                            // An unknown slot leaves msg empty. A null arg throws and is caught.
                            switch (arg)
                            {
                                case "action0":
                                    msg = "type A:" + URLDecoder.decode(arg2, StandardCharsets.UTF_8.name());
                                    break;
                                case "action1":
                                    msg = "type B: " + URLDecoder.decode(arg2, StandardCharsets.UTF_8.name());
                                    break;
                                case "action2":
                                    msg = "type C: " + URLDecoder.decode(arg2, StandardCharsets.UTF_8.name());
                                    break;
                            }
                            // free 키인 경우
                            if (key.equals("free") == true)
                            {
                                // Free offers get a resource-string note appended to the message.
                                msg += "(" + getString(R.string.market_text_15) + ")";
                            }

                            // The description is added only when it is longer than one character.
                            if (desc != null && desc.length() > 1)
                            {
                                msg += " \n\t" + desc;
                            }

                        } catch (Exception e)
                        {
                        }

                        SPopup noticeA = new SPopup(v.getContext(), true);

                        noticeA.setTitle(getString(R.string.dialog_text30));
                        noticeA.setMessage(getString(R.string.dialog_text31) + msg);

                        noticeA.setNegativeButton("NO", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        });

                        // Check
                        boolean purchased = SUtil.Purchased(mCon, key);
                        // Unpurchased paid offers get two buttons. Both store the offer, and the
                        // neutral one also opens the purchase screen. Free or purchased offers get
                        // OK and HELP.
                        if (key.equals("free") == false && purchased == false)
                        {
                            // Set when the dialog is built, not when a button is tapped, so irun2
                            // already has the key if the neutral button is chosen.
                            mMarketSkuId = key;
                            noticeA.setPositiveButton(getString(R.string.market_text_12), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    _ok(arg, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
                                }
                            });
                            noticeA.setNeutralButton(getString(R.string.market_text_10), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // _ok runs first, so the offer is stored before the screen
                                    // leaves for MainActivity 500 ms later.
                                    _ok(arg, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);

                                    // 상점 실행
                                    h.postDelayed(irun2, 500);
                                }
                            });
                        } else
                        {
                            noticeA.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    /* User clicked Yes so do some stuff */
                                    _ok(arg, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
                                }
                            });
                            noticeA.setNeutralButton("HELP", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // HELP only shows a toast; the dialog stores nothing.
                                    Toast.makeText(mAct, getString(R.string.market_text_2), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // Show
                        noticeA.show();
                    }
                }
            );
        }

        /**
         * Appends the package id to the store base URL from preferences and opens it with
         * ACTION_VIEW.
         */
        private void _openStore(Context context, String id)
        {
            String storeURL = mSettings.getString("storeURL", "https://play.google.com/store/apps/details?id=");
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeURL + id)));
        }

        /**
         * A package counts as installed only if the package manager returns a launch intent for
         * it. An installed package with no launcher activity returns false.
         */
        private boolean _isInstallApp(Context context, String id)
        {
            return (context.getPackageManager().getLaunchIntentForPackage(id) != null);
        }

        /**
         * Decodes an accepted offer into its slot's keys and refreshes that slot's switch. Unknown
         * slots write nothing.
         */
        private void _ok(String arg, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9)
        {
            // ok 사인
            String tSPath1 = "";
            String tSPath2 = "";
            String tSPath3 = "";
            String tSSKey = "";

            // The commit at the end runs even after an exception. In each case all decoding
            // happens before the first put, so a failed decode commits nothing new.
            SharedPreferences.Editor editor = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE).edit();

            try
            {
                switch (arg)
                {
                    case "action0":

                        tSPath1 = arg3;
                        tSPath2 = arg4;
                        tSPath3 = arg5;
                        // The raw arg9 is the input to the MD5 key, while the stored SKU is arg9
                        // after URL decoding. The two differ whenever arg9 contains percent
                        // escapes.
                        tSSKey = arg9;

                        byte[] decodedBytes;
                        byte[] decodedBytes2;
                        byte[] decodedBytes3;

                        // Base64.decode throws IllegalArgumentException on bad input, which ends
                        // this case before any put.
                        decodedBytes = Base64.decode(tSPath1, Base64.DEFAULT);
                        decodedBytes2 = Base64.decode(tSPath2, Base64.DEFAULT);
                        decodedBytes3 = Base64.decode(tSPath3, Base64.DEFAULT);

                        // Get MD5 3key
                        String tMD5key3 = SUtil.MD5(tSSKey);
                        // new String without a charset uses the platform default, which is UTF-8
                        // on Android.
                        tSPath1 = new String(decodedBytes);
                        tSPath2 = new String(decodedBytes2);
                        tSPath3 = new String(decodedBytes3);

                        // xor
                        tSPath1 = SUtil.XOR(tSPath1, tMD5key3);
                        tSPath2 = SUtil.XOR(tSPath2, tMD5key3);
                        tSPath3 = SUtil.XOR(tSPath3, tMD5key3);

                        //실제 decoding
                        String decodedName = URLDecoder.decode(arg2, StandardCharsets.UTF_8.name());
                        String decodedDPath1 = URLDecoder.decode(tSPath1, StandardCharsets.UTF_8.name());
                        String decodedDPath2 = URLDecoder.decode(tSPath2, StandardCharsets.UTF_8.name());
                        String decodedDPath3 = URLDecoder.decode(tSPath3, StandardCharsets.UTF_8.name());
                        String decodedSKUIndex = URLDecoder.decode(arg9, StandardCharsets.UTF_8.name());

                        editor.putBoolean("readyMarketAction0", true);
                        editor.putString("nameMarketAction0", decodedName);
                        editor.putString("download1MarketAction0", decodedDPath1);
                        editor.putString("download2MarketAction0", decodedDPath2);
                        editor.putString("download3MarketAction0", decodedDPath3);
                        editor.putString("skuIDMarketAction0", decodedSKUIndex);
                        editor.putLong("doneFreeMarketAction0Time", 0);
                        // Maps the SKU to its display name under "skuName" followed by the SKU,
                        // for example "skuNameitem1".
                        editor.putString("skuName" + decodedSKUIndex, decodedName);

                        // The free period defaults to 3 days, so the finish time becomes now +
                        // 259,200,000 ms. The done time was reset to 0 above, so the expiry check
                        // passes until the done time is raised past it.
                        int freeDays = mSettings.getInt("freeDaysMarketAction0", 3);
                        editor.putLong("finishFreeMarketAction0Time", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(freeDays));

                        Switch tDswitch = findViewById(R.id.switchMarketItem1);
                        tDswitch.setText(decodedName);
                        tDswitch.setEnabled(true);
                        // The new offer starts off. If the switch was on, this fires its listener,
                        // which deletes the old action 0 and commits apply=false separately from
                        // this editor.
                        tDswitch.setChecked(false);
                        break;

                    case "action1":

                        // Same decoding steps as action0, written to the slot 1 keys.
                        tSPath1 = arg3;
                        tSPath2 = arg4;
                        tSPath3 = arg5;
                        tSSKey = arg9;

                        decodedBytes = Base64.decode(tSPath1, Base64.DEFAULT);
                        decodedBytes2 = Base64.decode(tSPath2, Base64.DEFAULT);
                        decodedBytes3 = Base64.decode(tSPath3, Base64.DEFAULT);

                        // Get MD5 3key
                        tMD5key3 = SUtil.MD5(tSSKey);
                        tSPath1 = new String(decodedBytes);
                        tSPath2 = new String(decodedBytes2);
                        tSPath3 = new String(decodedBytes3);

                        // xor
                        tSPath1 = SUtil.XOR(tSPath1, tMD5key3);
                        tSPath2 = SUtil.XOR(tSPath2, tMD5key3);
                        tSPath3 = SUtil.XOR(tSPath3, tMD5key3);

                        //실제 decoding
                        decodedName = URLDecoder.decode(arg2, StandardCharsets.UTF_8.name());
                        decodedDPath1 = URLDecoder.decode(tSPath1, StandardCharsets.UTF_8.name());
                        decodedDPath2 = URLDecoder.decode(tSPath2, StandardCharsets.UTF_8.name());
                        decodedDPath3 = URLDecoder.decode(tSPath3, StandardCharsets.UTF_8.name());
                        decodedSKUIndex = URLDecoder.decode(arg9, StandardCharsets.UTF_8.name());

                        editor.putBoolean("readyMarketAction1", true);
                        editor.putString("nameMarketAction1", decodedName);
                        editor.putString("download1MarketAction1", decodedDPath1);
                        editor.putString("download2MarketAction1", decodedDPath2);
                        editor.putString("download3MarketAction1", decodedDPath3);
                        editor.putString("skuIDMarketAction1", decodedSKUIndex);
                        editor.putLong("doneFreeMarketAction1Time", 0);
                        editor.putString("skuName" + decodedSKUIndex, decodedName);

                        // Slot 1's free period, 3 days unless freeDaysMarketAction1 says
                        // otherwise.
                        freeDays = mSettings.getInt("freeDaysMarketAction1", 3);
                        editor.putLong("finishFreeMarketAction1Time", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(freeDays));

                        tDswitch = findViewById(R.id.switchMarketItem2);
                        tDswitch.setText(decodedName);
                        tDswitch.setEnabled(true);
                        // The slot 1 switch is left off. If it was on, its listener deletes action
                        // 1.
                        tDswitch.setChecked(false);
                        break;

                    case "action2":

                        // Same decoding steps as action0, written to the slot 2 keys.
                        tSPath1 = arg3;
                        tSPath2 = arg4;
                        tSPath3 = arg5;
                        tSSKey = arg9;

                        decodedBytes = Base64.decode(tSPath1, Base64.DEFAULT);
                        decodedBytes2 = Base64.decode(tSPath2, Base64.DEFAULT);
                        decodedBytes3 = Base64.decode(tSPath3, Base64.DEFAULT);

                        // Get MD5 3key
                        tMD5key3 = SUtil.MD5(tSSKey);
                        tSPath1 = new String(decodedBytes);
                        tSPath2 = new String(decodedBytes2);
                        tSPath3 = new String(decodedBytes3);

                        // xor
                        tSPath1 = SUtil.XOR(tSPath1, tMD5key3);
                        tSPath2 = SUtil.XOR(tSPath2, tMD5key3);
                        tSPath3 = SUtil.XOR(tSPath3, tMD5key3);

                        //실제 decoding
                        decodedName = URLDecoder.decode(arg2, StandardCharsets.UTF_8.name());
                        decodedDPath1 = URLDecoder.decode(tSPath1, StandardCharsets.UTF_8.name());
                        decodedDPath2 = URLDecoder.decode(tSPath2, StandardCharsets.UTF_8.name());
                        decodedDPath3 = URLDecoder.decode(tSPath3, StandardCharsets.UTF_8.name());
                        decodedSKUIndex = URLDecoder.decode(arg9, StandardCharsets.UTF_8.name());

                        editor.putBoolean("readyMarketAction2", true);
                        editor.putString("nameMarketAction2", decodedName);
                        editor.putString("download1MarketAction2", decodedDPath1);
                        editor.putString("download2MarketAction2", decodedDPath2);
                        editor.putString("download3MarketAction2", decodedDPath3);
                        editor.putString("skuIDMarketAction2", decodedSKUIndex);
                        editor.putLong("doneFreeMarketAction2Time", 0);
                        editor.putString("skuName" + decodedSKUIndex, decodedName);

                        // Slot 2's free period, 3 days unless freeDaysMarketAction2 says
                        // otherwise.
                        freeDays = mSettings.getInt("freeDaysMarketAction2", 3);
                        editor.putLong("finishFreeMarketAction2Time", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(freeDays));

                        tDswitch = findViewById(R.id.switchMarketItem3);
                        tDswitch.setText(decodedName);
                        tDswitch.setEnabled(true);
                        // If the slot 2 switch was on, its listener deletes action 2 and clears
                        // the externalClick keys.
                        tDswitch.setChecked(false);
                        break;
                }
            } catch (Exception e)
            {
            }
            // Commits synchronously, so onCreate and the switch listeners see the new slot data
            // right away.
            editor.commit();
        }
    }
}
