package com.galdevo.dvrviewer.activities;

import android.app.Activity;

/** The DVR's event log screen, opened from the live view with the connection ("conn"). */
public class SearchByLogActivity extends Activity {
}
