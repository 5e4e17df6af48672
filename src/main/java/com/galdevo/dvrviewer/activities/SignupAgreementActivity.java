/*
 * Shows the agreement screen and, when the next button is released with the agreement checkbox
 * ticked, starts SignUpActivity; otherwise it shows a reminder toast. The touch listener is set in
 * onResume, after onCreate has set the layout, and each resume sets a fresh one that replaces the
 * previous listener.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.galdevo.dvrviewer.R;

public class SignupAgreementActivity extends Activity
{
    /**
     * Holds this so the anonymous listener can pass the activity as the Context for the Intent and
     * the Toast.
     */
    private Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.signupagreement);
        this.activity = this;
    }


    @Override
    protected void onResume() {
        super.onResume();
        Button btn_next = findViewById(R.id.btn_signup_agree);
        btn_next.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    CheckBox chk = findViewById(R.id.chk_signup_agree);
                    if(chk.isChecked())
                    {
                        Intent intent = new Intent(activity, SignUpActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(activity, "you have to agree above clause.",Toast.LENGTH_SHORT).show();
                    }
                }

                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });
    }
}
