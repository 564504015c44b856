/*
 * Start screen: clicking the GO button saves the current battery temperature as the baseline in
 * the preferences file that ScanActivity names, then opens ScanActivity, which reads the baseline
 * back under the same "cResult" key.
 */
package com.jalvitra.ghost.sensor.as;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        findViewById(R.id.buttonGOB).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The sticky battery broadcast holds the temperature now, in tenths of a degree:
                // it becomes the baseline ScanActivity compares every reading with.
                Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // commit() writes synchronously, so the baseline is stored before ScanActivity
                // starts; if the broadcast has no temperature extra, -1 is stored.
                getSharedPreferences(ScanActivity.MYPREFS, Context.MODE_PRIVATE).edit()
                        .putInt("cResult", battery.getIntExtra("temperature", -1)).commit();
                startActivity(new Intent(MainActivity.this, ScanActivity.class));
            }
        });
    }
}
