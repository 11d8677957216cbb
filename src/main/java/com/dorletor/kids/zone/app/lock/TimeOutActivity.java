/*
 * Shows a full-screen PIN pad that holds the device until a PIN is accepted, then records how the
 * time-out continues and moves on to LauncherActivity. onCreate reads the parental-control, repeat
 * and minutes settings from App.settings once. It wires ten digit buttons to appendDigit and the
 * unlock button to App.checkPin and startTimeOut. The digits build the pin field and mirror it
 * into pinInput, but the unlock check reads pinInput's text. Back and search keys are swallowed,
 * and onResume closes the screen when parental controls were off at creation.
 */
package com.dorletor.kids.zone.app.lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.x;
import android.support.v7.app.c_2;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorletor.kids.zone.app.lock.events.TimeOutUnlockEvent;
import com.miribex.controler.R;

public class TimeOutActivity extends c_2 {

    /**
     * Parsed from settings in onCreate and stays 0 until then.
     */
    private int timeOutMinutes = 0;
    /**
     * Snapshot of isParentalControlsActive taken in onCreate. onResume finishes the activity when
     * it is false, and later changes to the setting are not seen here.
     */
    private Boolean shouldStay = true;
    private Boolean repeatTimeOut = false;
    private EditText pinInput;
    /**
     * Digits typed so far. It is null until onCreate sets it to "", so appendDigit must not run
     * before that.
     */
    private String pin;

    private void appendDigit(String digit) {
        // Example: pin "12" and digit "3" give "123", and an empty pin gives just the digit.
        pin = pin.length() > 0 ? pin + digit : digit;
        pinInput.setText(pin);
    }

    private void startTimeOut() {
        // Cleared on both branches, so the active flag is off whenever a correct PIN is entered.
        App.settings.setTimeOutActive(false);
        // Example: 15 minutes gives 15 * 60 * 1000 = 900000 ms past the current clock.
        long timeOutEnd = System.currentTimeMillis() + timeOutMinutes * 60 * 1000;
        // With repeat on, the end time is stored and a TimeOutUnlockEvent is handed to the default
        // EventBus. Otherwise the time-out is marked stopped and the toast_time_out_stopped string
        // is passed to c_2.a.
        if(repeatTimeOut == true){
            App.settings.setTimeOutEnd(timeOutEnd);
            org.greenrobot.eventbus.EventBus.getDefault().d(new TimeOutUnlockEvent());
        }else{
            App.settings.setTimeOutStopped(true);
            c.a.a.a.c_2.a(App.getContext(), getString(R.string.toast_time_out_stopped), 1).show();

        }
    }

    /**
     * The empty body keeps the back key from closing the lock screen.
     */
    @Override
    public void onBackPressed() {
        //disable back button on the Activity
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag hides the status bar while the PIN pad is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_time_out);

        shouldStay = App.settings.isParentalControlsActive();
        repeatTimeOut = App.settings.isRepeatTimeOut();
        // Must be set before the repeat message and startTimeOut use it.
        timeOutMinutes=Integer.valueOf(App.settings.getTimeOutMinutes());
        pinInput = findViewById(R.id.edittext_pin);
        TextView textview_enter_pin = findViewById(R.id.textview_enter_pin);
        Button time_out_back = findViewById(R.id.button_time_out_unlock);
        time_out_back.setText(R.string.button_unlock);
        time_out_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selected_pin =pinInput.getText().toString();
                // A result above zero counts as a correct PIN, and anything else falls to the
                // retry branch.
                if(App.checkPin(TimeOutActivity.this,selected_pin) > 0) {
                    // startTimeOut runs before the launcher intent is handed to x.b, so the
                    // settings are written first.
                    startTimeOut();
                    //go back to mainscreen
                    Intent intent = new Intent(TimeOutActivity.this, LauncherActivity.class);
                    x.b(TimeOutActivity.this, intent);
                } else {
                    //clear input and retry
                    pinInput.setText("");
                    pin="";
                }
            }
        });

        // Must come before the listeners are set, since appendDigit calls pin.length() and pin
        // starts null.
        pin ="";
        View.OnClickListener digitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All ten digit buttons share this listener. The view id picks the string resource
                // to append, and any other id is ignored.
                switch (v.getId()) {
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
                    default:
                        break;
                }
            }
        };
        findViewById(R.id.button1)
                .setOnClickListener(digitListener);
        findViewById(R.id.button2)
                .setOnClickListener(digitListener);
        findViewById(R.id.button3)
                .setOnClickListener(digitListener);
        findViewById(R.id.button4)
                .setOnClickListener(digitListener);
        findViewById(R.id.button5)
                .setOnClickListener(digitListener);
        findViewById(R.id.button6)
                .setOnClickListener(digitListener);
        findViewById(R.id.button7)
                .setOnClickListener(digitListener);
        findViewById(R.id.button8)
                .setOnClickListener(digitListener);
        findViewById(R.id.button9)
                .setOnClickListener(digitListener);
        findViewById(R.id.button0)
                .setOnClickListener(digitListener);

        // Only with repeat on does the prompt change, filling the format string with the minutes,
        // so 15 becomes "15". Otherwise the layout's own text stays.
        if(repeatTimeOut == true) {
            textview_enter_pin.setText(String.format(getString(R.string.activity_msg_time_out_return_repeat),
                    String.valueOf(timeOutMinutes)));
        }
    }

    // swallow the search key so it cannot leave the screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the value read in onCreate, so a session that started with parental controls off
        // closes on every resume.
        if(shouldStay == false) {
            finish();
        }
    }

}
