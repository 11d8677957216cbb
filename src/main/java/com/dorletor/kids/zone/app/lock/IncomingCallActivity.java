/*
 * Full-screen PIN screen whose keypad builds a PIN one digit at a time into a text field. When
 * App.verifyPin returns a positive value for the field's text, the unlock button turns off the
 * lock in preferences, stops LockingService and finishes. A wrong PIN clears both the field and
 * the digit buffer. The back key does nothing here and the search key is consumed.
 */
package com.dorletor.kids.zone.app.lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dorletor.kids.zone.app.lock.services.LockingService;
import com.miribex.controler.R;

public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Digit buffer that the keypad appends to and mirrors into pinField; onCreate sets it to ""
     * before any key can be pressed.
     */
    private String enteredPin;
    private EditText pinField;

    private void appendDigit(String digit) {
        // With an empty buffer the result is just the digit, otherwise the digit is appended: ""
        // then "4" gives "4", then "7" gives "47".
        enteredPin = enteredPin.length() > 0 ? (enteredPin + digit) : digit;
        pinField.setText(enteredPin);
    }

    /**
     * Clears the lock flag in App.preferences, then stops LockingService; this runs only after a
     * successful verifyPin.
     */
    private void unlockDevice() {
        App.preferences.setLockEnabled(false);
        stopService(new Intent(this, LockingService.class));
        c.a.a.a.c_2.a(App.getContext(), R.string.toast_device_unlocked, 0).show();
        c.a.a.a.c_2.a(App.getContext(), R.string.toast_lock_reminder, 1).show();
    }

    @Override
    public void onBackPressed() {
        //back button is disabled here
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag hides the status bar while this screen is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Inflate view layout, label fields and result buttons
        setContentView(R.layout.activity_incoming_call);
        pinField = (EditText) findViewById(R.id.edittext_pin);
        Button callPinAccept = (Button) findViewById(R.id.button_call_unlock);
        callPinAccept.setText(R.string.button_unlock);
        callPinAccept.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The field's text is what gets verified, not enteredPin, so text typed directly
                // into the EditText counts too.
                String currentPin = pinField.getText().toString();
                // Only a result greater than zero unlocks; zero or a negative value takes the else
                // branch.
                if (App.verifyPin(IncomingCallActivity.this, currentPin) > 0){
                    unlockDevice();
                    finish();
                } else {
                    // Clearing both keeps the buffer and the field in step, so the next key press
                    // starts a new PIN.
                    pinField.setText("");
                    enteredPin = "";
                }
            }
        });

        OnClickListener numPadHandler;

        //PIN-pad button actions
        enteredPin = "";
        // One handler shared by all ten keys switches on the pressed view's id and ignores any id
        // not listed; the digits come from string resources, not literals.
        numPadHandler = new OnClickListener() {
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.button0:
                        appendDigit(getString(R.string.pin_pad_0));
                        break;
                    case R.id.button1:
                        appendDigit(getString(R.string.pin_pad_1));
                        break;
                    case R.id.button2:
                        appendDigit(getString(R.string.pin_pad_2));
                        break;
                    case R.id.button3:
                        appendDigit(getString(R.string.pin_pad_3));
                        break;
                    case R.id.button4:
                        appendDigit(getString(R.string.pin_pad_4));
                        break;
                    case R.id.button5:
                        appendDigit(getString(R.string.pin_pad_5));
                        break;
                    case R.id.button6:
                        appendDigit(getString(R.string.pin_pad_6));
                        break;
                    case R.id.button7:
                        appendDigit(getString(R.string.pin_pad_7));
                        break;
                    case R.id.button8:
                        appendDigit(getString(R.string.pin_pad_8));
                        break;
                    case R.id.button9:
                        appendDigit(getString(R.string.pin_pad_9));
                        break;
                }
            }
        };

        ((Button) findViewById(R.id.button1)).setOnClickListener(numPadHandler);
        ((Button) findViewById(R.id.button2)).setOnClickListener(numPadHandler);
        ((Button) findViewById(R.id.button3)).setOnClickListener(numPadHandler);
        ((Button) findViewById(R.id.button4)).setOnClickListener(numPadHandler);
        ((Button) findViewById(R.id.button5)).setOnClickListener(numPadHandler);
        ((Button) findViewById(R.id.button6)).setOnClickListener(numPadHandler);
        ((Button) findViewById(R.id.button7)).setOnClickListener(numPadHandler);
        ((Button) findViewById(R.id.button8)).setOnClickListener(numPadHandler);
        ((Button) findViewById(R.id.button9)).setOnClickListener(numPadHandler);
        ((Button) findViewById(R.id.button0)).setOnClickListener(numPadHandler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //the search key is swallowed
        switch (keyCode) {
            // Returning true marks the search key as handled; every other key goes to the default
            // handling.
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
