package com.zalnorio.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalnorio.R;
import com.zalnorio.utils.SessionActivity;

/**
 * Asks for the code kept under the pref "passcode"; the right one unlocks the session.
 */
public class CheckPasscodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_passcode);
        final EditText input = (EditText) findViewById(R.id.passcodeInput);
        findViewById(R.id.passcodeOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passcode = getSharedPreferences("dm_preferences", MODE_PRIVATE).getString("passcode", "");
                if (input.getText().toString().equals(passcode)) {
                    SessionActivity.unlock();
                    finish();
                } else {
                    findViewById(R.id.passcodeError).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app instead of passing the lock.
        moveTaskToBack(true);
    }
}
