/*
 * Base activity that applies the app's saved language before its resources load, and rebuilds
 * itself when told the language changed. attachBaseContext swaps in the locale-wrapped context,
 * and onCreate registers a receiver for the "LocaleChanged" action that calls recreate; onDestroy
 * unregisters that receiver.
 */
package nl.priravan.kiwi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public abstract class LocaleActivity extends android.support.v7.app.AppCompatActivity {

    private BroadcastReceiver localeReceiver;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every resource lookup of the activity already uses the
        // configured locale.
        super.attachBaseContext(LocaleContextWrapper.wrapContext(newBase));
    }

    // Receiver for recreating activity when locale is changed
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // recreate runs the activity through attachBaseContext again, which picks up the
                // new locale setting.
                recreate();
            }
        };
        // Any broadcast with action "LocaleChanged" triggers the rebuild of every live subclass
        // instance.
        registerReceiver(localeReceiver, new IntentFilter("LocaleChanged"));
    }

    // Remove receiver
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localeReceiver != null) {
            try {
                // Nulling the field afterwards keeps a second onDestroy pass from unregistering
                // again.
                unregisterReceiver(localeReceiver);
                localeReceiver = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
