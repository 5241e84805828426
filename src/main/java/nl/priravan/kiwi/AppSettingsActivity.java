/*
 * Shows the app-wide settings screen and keeps its choices in the private kiwisettings
 * preferences. onCreate wires up the rows, restores the saved language index and notification
 * flag, and only then lets the listener callbacks persist changes. A language pick stores
 * locale_index plus a locale code, rewraps Kiwi.appContext and sends a LocaleChanged broadcast.
 * The switch stores showNotification and runs a NotificationUpdateTask. Tapping a whole row
 * forwards to its spinner or switch, and a separate button opens the system security settings.
 */
package nl.priravan.kiwi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

//activity for app-wide settings
public class AppSettingsActivity extends LocaleActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    Spinner languageSpinner;
    ArrayAdapter<CharSequence> languageAdapter;
    Switch notificationSwitch;
    LinearLayout languageLayout;
    LinearLayout notificationLayout;
    RelativeLayout spinnerWrapper;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Button securitySettingsButton;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //setup layout and actionbar
        setContentView(R.layout.activity_app_settings);
        setTitle(R.string.drawer_settings);

        //setup preferences
        preferences = getSharedPreferences("kiwisettings", MODE_PRIVATE);
        //setup views
        languageLayout = (LinearLayout)findViewById(R.id.view_appLanguage);
        // Each whole row is clickable and routed through onClick, which forwards the tap to the
        // spinner or switch inside that row.
        languageLayout.setOnClickListener(this);
        notificationLayout = (LinearLayout)findViewById(R.id.view_appNotification);
        notificationLayout.setOnClickListener(this);
        languageSpinner = (Spinner)findViewById(R.id.language_spinner);
        spinnerWrapper = (RelativeLayout) findViewById(R.id.spinnerwrapper);
        notificationSwitch = (Switch)findViewById(R.id.notification_switch);

        //spinner
        languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{
                getString(R.string.lang_system), getString(R.string.lang_nl), getString(R.string.lang_en)});
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        // The listener has to be set before restoreSpinnerSelection, which reads the current
        // listener, detaches it and reattaches that same object later.
        languageSpinner.setOnItemSelectedListener(this);
        // locale_index defaults to 0, the system entry, when nothing has been saved yet.
        restoreSpinnerSelection(languageSpinner, preferences.getInt("locale_index", 0));

        // The wrapper's width is 0 until layout has run, so the dropdown width is taken from the
        // first global layout pass.
        spinnerWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener straight away means the width is set on the first layout
                // only, not again on every later layout.
                spinnerWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                languageSpinner.setDropDownWidth(spinnerWrapper.getWidth());
            }
        });

        //notification switch
        notificationSwitch.setChecked(preferences.getBoolean("showNotification", true));
        // Attached after setChecked, so restoring showNotification (default true) does not save
        // the same value again or start a NotificationUpdateTask.
        notificationSwitch.setOnCheckedChangeListener(this);

        securitySettingsButton = (Button)findViewById(R.id.security_settings_button);
        securitySettingsButton.setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        //handle back
        onBackPressed();
        // Returning true reports the up navigation as handled once it has been turned into a back
        // press.
        return true;
    }

    //restore spinner selection without triggering callback
    private void restoreSpinnerSelection(final Spinner spinner, final int index) {
        // The selection is applied in one posted step and the saved listener is reattached in a
        // further post. The selection made here is therefore reported while no listener is
        // attached, so it does not rewrite the preferences or send LocaleChanged.
        final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable() {

            @Override
            public void run() {
                spinner.setSelection(index);
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setOnItemSelectedListener(listener);
                    }
                });
            }
        });
    }

    //spinner callbacks
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        //user has selected a locale
        //save pref
        editor = preferences.edit();
        // The raw spinner position is stored and read back in onCreate. The locale string below
        // follows the adapter order: system, nl, en.
        editor.putInt("locale_index", i);
        // Index 0 stores system, 1 stores nl and 2 stores en. For example, choosing the English
        // entry saves locale_index 2 and locale en.
        if (i == 0) {
            //save system locale
            editor.putString("locale", "system");
        } else {
            if (i == 1) {
                //save dutch locale
                editor.putString("locale", "nl");
            } else if (i == 2) {
                //save english locale
                editor.putString("locale", "en");
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // before the context is rewrapped and the broadcast goes out.
        editor.apply();

        //update locale
        Kiwi.appContext = LocaleContextWrapper.wrapContext(getApplicationContext());

        //broadcast to other activities that locale has changed
        Intent localeBroadcast = new Intent("LocaleChanged");
        // The intent carries no extras, only the action string LocaleChanged.
        sendBroadcast(localeBroadcast);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    //checkbox callback
    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        // The id check keeps any other compound button from changing showNotification.
        if (view.getId() == R.id.notification_switch) {
            //save pref
            editor = preferences.edit();
            editor.putBoolean("showNotification", checked);
            editor.apply();

            //update notification
            new NotificationUpdateTask().execute();
        }
    }

    //other view clicks
    @Override
    public void onClick(View view) {
        // Ids not listed here fall through the switch and do nothing.
        switch (view.getId()) {
            case R.id.view_appLanguage:
                //open spinner on click of linearlayout
                languageSpinner.performClick();
                break;
            case R.id.view_appNotification:
                //toggle checkbox on click of linearlayout
                notificationSwitch.toggle();
                break;
            case R.id.security_settings_button:
                //open device security settings
                Intent securityIntent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                // FLAG_ACTIVITY_NEW_TASK opens the system security screen in its own task rather
                // than on this app's stack.
                securityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(securityIntent);
                break;

        }
    }
}
