/*
 * Sets up a two-page ViewPager whose adapter builds the spectrum fragment for page 0 and the
 * options tab for any other position. It then registers one local broadcast receiver for two
 * actions, and onDestroy removes it again. A FINISH_ACTIVITY broadcast closes the activity. The
 * filter lets through only one other action, DATA_ERROR, whose int extra is formatted into a long
 * toast.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import app.settings.AcousticOptionsTab;
import app.settings.SpectrumFragment;

import com.microcadsystems.serge.audioanalyzer.R;

/**
 * Shows the spectrum tab and the settings tab, switched by a swipe. It finishes when the service
 * stops and shows the audio errors that the analyzer reports.
 */
public class MainActivity extends FragmentActivity {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than FINISH_ACTIVITY is taken as an error report, and a missing
            // error extra shows as 0.
            if ("MainActivity.FINISH_ACTIVITY".equals(intent.getAction()))
                finish();
            else
                Toast.makeText(MainActivity.this, getString(R.string.text_error, intent.getIntExtra("error", 0)),
                        Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Must stay 2, because getItem returns the options tab for every position other
                // than 0.
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new SpectrumFragment() : new AcousticOptionsTab();
            }
        });
        IntentFilter filter = new IntentFilter("MainActivity.FINISH_ACTIVITY");
        filter.addAction("MainActivity.DATA_ERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy pairs with the registration in onCreate, so no
        // later broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
