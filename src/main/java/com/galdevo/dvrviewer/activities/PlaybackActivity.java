package com.galdevo.dvrviewer.activities;

import android.app.Activity;

/**
 * Playback of a DVR's recording from a chosen time, opened with the connection ("conn"), the time
 * ("selTime", ms) and the channel ("chId", 1-based).
 */
public class PlaybackActivity extends Activity {
}
