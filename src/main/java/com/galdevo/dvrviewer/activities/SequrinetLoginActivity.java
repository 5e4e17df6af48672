package com.galdevo.dvrviewer.activities;

import android.app.Activity;

/** The cloud account sign-in screen, started for a result by the cloud settings (200 on sign-in). */
public class SequrinetLoginActivity extends Activity {
}
