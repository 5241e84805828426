/*
 * Shows the license text and records whether it was accepted. Accepting writes firstlaunch = false
 * to the kiwisettings preferences, opens CallButtonsActivity in a new task and finishes this
 * screen. Denying only finishes, leaving firstlaunch unchanged.
 */
package nl.priravan.kiwi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

//activity for accepting the license
public class LicenseActivity extends LocaleActivity
        implements View.OnClickListener{
    Button acceptButton;
    Button denyButton;
    TextView licenceText;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //setup layout
        requestWindowFeature(Window.FEATURE_NO_TITLE); //no header
        setContentView(R.layout.activity_license);
        //setup preferences
        preferences = getSharedPreferences("kiwisettings", MODE_PRIVATE);
        //get views
        acceptButton = (Button)findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(this);
        denyButton = (Button)findViewById(R.id.denyButton);
        denyButton.setOnClickListener(this);
        licenceText = (TextView)findViewById(R.id.licenceMain);
        // LinkMovementMethod makes links inside licenceText respond to taps.
        licenceText.setMovementMethod(LinkMovementMethod.getInstance()); //make clickable link
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.acceptButton:
                //save accepted preference
                editor = preferences.edit();
                editor.putBoolean("firstlaunch", false); //update preference
                editor.apply();
                Intent toMain = new Intent(this, CallButtonsActivity.class);
                toMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(toMain);
                // Finishing after startActivity removes the license screen, so pressing back from
                // the main screen does not return to it.
                finish();
                break;
            case R.id.denyButton:
                finish();
                break;
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
