/*
 * Plays back a DVR recording on top of VideoPlayBaseActivity, whose mRtspTask, mDecoder and
 * mVideoView it uses; this class supplies the layout, the playback buttons and the playback
 * request. onResume sets the shared ITX state for playback from the intent: play mode 2, forward
 * direction, speed 1 and a start time in seconds. doPlay asks the RTSP task for playback from
 * selTime. After each button press the task's direction and speed are copied back into ITX and
 * shown in the state label.
 */
package com.galdevo.dvrviewer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallaria.NfAuthChecker;
import com.dallaria.stream.ITXRTSPTask;
import com.dallaria.videoview.VideoPlayView;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

/**
 * Playback of a DVR's recording from a chosen time, opened with the connection ("conn"), the time
 * ("selTime", ms) and the channel ("chId", 1-based). Reverse and forward switch the direction, again
 * the same way doubles the speed; pause stops the stream and play goes on from the last picture.
 * Back returns RESULT_OK to the screen that opened it ("back" 1: the timeline search).
 */
public class PlaybackActivity extends VideoPlayBaseActivity {

	private final int playMode = 2;
	private long selTime;
	private int back;
	private View controller;
	private TextView pbState;

	@Override
	protected void onResume() {
		super.onResume();
		ITX.play_mode = playMode;
		ITX.doBuffering = false;
		Bundle b = getIntent().getExtras();
		selTime = b.getLong("selTime");
		back = b.getInt("back");
		ITX.current_view_channel = b.getInt("chId", 1);
		// selTime arrives in milliseconds and ITX keeps seconds, so for example 90,500 ms becomes
		// start_time 90.
		ITX.start_time = selTime / 1000;
		ITX.direction = true;
		ITX.speed = 1;
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.playback);
		mVideoView = findViewById(R.id.itxsurfaceview);
		progressbar = findViewById(R.id.progressbar);
	}

	@Override
	protected void initControlItems() {
		controller = findViewById(R.id.pb_controller);
		pbState = findViewById(R.id.pb_state);
		for (int id : new int[] { R.id.title_btn_back, R.id.pb_rev, R.id.pb_pause, R.id.pb_play, R.id.pb_ff })
			findViewById(id).setOnClickListener(pbClickListener);
	}

	View.OnClickListener pbClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.title_btn_back) {
				onBackPressed();
				return;
			}
			// Until the RTSP task exists the playback buttons do nothing, though back is handled
			// above and still works.
			if (mRtspTask == null)
				return;
			try {
				if (v.getId() == R.id.pb_rev) {
					mRtspTask.rev();
				} else if (v.getId() == R.id.pb_ff) {
					mRtspTask.ff();
				} else if (v.getId() == R.id.pb_pause) {
					doPause();
					pbState.setText("Pause");
					return;
				} else if (v.getId() == R.id.pb_play) {
					// Play resumes from the timestamp of the last drawn frame, divided by 1000 to
					// match the seconds that playback takes, and keeps the task's current
					// direction and speed.
					mRtspTask.setPbParameter((int) (mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000),
							mRtspTask.isForward(), mRtspTask.getSpeed());
					mRtspTask.play();
				}
			} catch (ITXRTSPTask.CannotTransitStateException e) {
				// A refused state change is only printed, and the label below still shows whatever
				// direction and speed the task reports.
				e.printStackTrace();
			}
			ITX.direction = mRtspTask.isForward();
			ITX.speed = mRtspTask.getSpeed();
			pbState.setText((ITX.direction ? "FF x" : "REV x") + ITX.speed);
		}
	};

	@Override
	public void doPlay() {
		super.doPlay();
		try {
			mRtspTask.playback((int) (selTime / 1000), 0, 1, 1);
		} catch (ITXRTSPTask.CannotTransitStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean checkUserAuthority() {
		return super.checkUserAuthority(NfAuthChecker.SEARCH_AUTHORITY);
	}

	@Override
	void hideHDControl() {
	}

	@Override
	protected void showHideControls(boolean show) {
		controller.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void changeIconOn(int p) {
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is set only when the opener passed "back" 1; otherwise the result is left
		// unset.
		if (back == 1)
			setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void clearQueueAfterStream() {
		// Both decoder queues are emptied and the sync manager is told to clear its queues and
		// treat the next frame as the first, then the decoder and the drawer's timer are
		// interrupted.
		mDecoder.input_queue.clear();
		mDecoder.output_queue_bmdata.clear();
		mVideoView.getDrawer().mSyncManager.setOutputQueueclearFlag(true);
		mVideoView.getDrawer().mSyncManager.setInputQueueclearFlag(true);
		mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
		mDecoder.interruptDecoder();
		mVideoView.getDrawer().timer.interrupt();
	}

	@Override
	public void onRtspTaskEOFreceived(String strSessionUrl) {
	}

	@Override
	public void onRtspTaskFirstFrameReceived(int type, Object arg) {
	}
}
