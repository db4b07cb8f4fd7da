/*
 * Displays the activity_wake layout without a title bar and opens the private "help" preferences
 * file into mSettings; the back key keeps the default Activity behaviour.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

public class WakeActivity extends Activity {
    int helpNumber=0;
    SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wake);
        mSettings = getSharedPreferences("help", MODE_PRIVATE);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
