/*
 * Shows a title-less dialog-style screen where the user picks a DVR channel number from a spinner
 * filled with 1 through ITX.infoDVRChannel. Confirm returns the choice to the calling activity
 * with RESULT_OK. Cancel closes the screen without setting a result.
 */
package com.galdevo.dvrviewer.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

import java.util.ArrayList;

public class ChannelSelectDialogActivity extends Activity {

    Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.channel_select_dialog);

        spinner = findViewById(R.id.camera_select_spinner);

        ArrayList<Integer> channels = new ArrayList<Integer>();
        // Channel numbers start at 1, so with ITX.infoDVRChannel of 4 the spinner offers 1, 2, 3,
        // 4. A value of 0 or less leaves the list empty, and confirm then does nothing.
        for (int i=1;i<=ITX.infoDVRChannel;i++) {
            channels.add(i);
        }

        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,
                android.R.layout.select_dialog_item, channels);

        spinner.setAdapter(adapter);

        Button confirmBtn = findViewById(R.id.btn_channel_select_confirm);
        confirmBtn.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Fires on finger down, not release. The null check covers an empty channel list.
                if (event.getAction() == MotionEvent.ACTION_DOWN && spinner.getSelectedItem() != null) {

                    setResult(Activity.RESULT_OK);

                    Intent intent = new Intent();
                    // The number is sent as text, for example "3", so the caller must parse it
                    // back.
                    intent.putExtra("ch", spinner.getSelectedItem().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                // Returning false leaves the button's normal touch handling running.
                return false;
            }
        });

        Button cancelBtn = findViewById(R.id.btn_channel_select_cancel);

        cancelBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // No result is set, so the caller receives RESULT_CANCELED with no data.
                    finish();
                }
                return false;
            }
        });

    }
}
