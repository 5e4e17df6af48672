/*
 * Shows a title-less dialog activity whose spinner lists channel numbers 1 to ITX.infoDVRChannel.
 * Confirm hands the chosen number back to the caller as the string extra "ch" with RESULT_OK and
 * finishes, while cancel only finishes. Both buttons act on the press (ACTION_DOWN), not the
 * release, and return false so the button's own touch handling still runs.
 */
package com.galdevo.dvrviewer.activities.util;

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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.channel_select_dialog);
		spinner = findViewById(R.id.camera_select_spinner);
		ArrayList<Integer> ch = new ArrayList<Integer>();
		// Channels are listed from 1 to infoDVRChannel inclusive. A count of 0 or less leaves the
		// spinner empty, and confirm then does nothing.
		for(int i=1;i<=ITX.infoDVRChannel;i++)
		{
			ch.add(i);
		}
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,android.R.layout.select_dialog_item,ch);
		spinner.setAdapter(adapter); 
		
		Button confirmBtn = findViewById(R.id.btn_channel_select_confirm);
		confirmBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				// The null check covers an empty spinner, where getSelectedItem has nothing to
				// return.
				if(motionevent.getAction()==MotionEvent.ACTION_DOWN && spinner.getSelectedItem() != null)
				{
					setResult(RESULT_OK);
					Intent intent = new Intent();
					// The Integer is sent as text, so choosing channel 3 puts "3" in the extra.
					intent.putExtra("ch", spinner.getSelectedItem().toString());
					setResult(RESULT_OK, intent);
					finish(); 
				}
				return false;
			}
		});
		
		Button cancelBtn = findViewById(R.id.btn_channel_select_cancel);
		cancelBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				if(motionevent.getAction()==MotionEvent.ACTION_DOWN)
				{
				   // No setResult is called on this path, so the caller receives the Activity
				   // default, RESULT_CANCELED, with no data.
				   finish(); 
				}
				return false;
			}
		});
	}

}
