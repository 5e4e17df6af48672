/*
 * Shows the DVR's event log for a range of days the user picks. The first and last day are
 * Calendars taken from ITX.mytzman, so they count days in the DVR's time zone. The date format is
 * set to the same zone, so the buttons show those days. search turns the range into epoch seconds,
 * runs the request on a background thread and posts the answer to the UI thread, where showLog
 * refills the list. A search runs once on opening and again each time the search button is
 * pressed.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.LogItem;
import com.dorvero.bigbrother.controllers.SearchController;
import com.dorvero.bigbrother.views.LogListAdapter;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * The DVR's event log for the days the user picks (first and last day, in the DVR's time zone),
 * read through SearchController.searchEventLog and listed with LogListAdapter.
 */
public class SearchByLogActivity extends Activity {

	private Connection conn;
	private Calendar from;
	private Calendar to;
	private Button btnFrom;
	private Button btnTo;
	private final ArrayList<LogItem> logList = new ArrayList<LogItem>();
	private LogListAdapter adapter;
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_by_log);
		conn = getIntent().getParcelableExtra("conn");

		from = ITX.mytzman.getCalendar(System.currentTimeMillis());
		// "to" is a clone so that picking one day never moves the other.
		to = (Calendar) from.clone();
		sdf.setTimeZone(from.getTimeZone());
		btnFrom = findViewById(R.id.search_by_log_from);
		btnTo = findViewById(R.id.search_by_log_to);
		btnFrom.setOnClickListener(new PickDay(from));
		btnTo.setOnClickListener(new PickDay(to));
		showDays();

		adapter = new LogListAdapter(this, R.layout.log_list_item, logList);
		((ListView) findViewById(R.id.search_by_log_list)).setAdapter(adapter);
		findViewById(R.id.search_by_log_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		search();
	}

	private void showDays() {
		btnFrom.setText(sdf.format(from.getTime()));
		btnTo.setText(sdf.format(to.getTime()));
	}

	/**
	 * PickDay changes the Calendar it was given in place; since that is the same object as from or
	 * to, the next search uses the new day without any further wiring.
	 */
	private class PickDay implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
		private final Calendar day;

		PickDay(Calendar day) {
			this.day = day;
		}

		@Override
		public void onClick(View v) {
			new DatePickerDialog(SearchByLogActivity.this, this, day.get(Calendar.YEAR), day.get(Calendar.MONTH),
					day.get(Calendar.DATE)).show();
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int date) {
			// Only the date is changed here; search resets the time of day itself.
			day.set(year, month, date);
			showDays();
		}
	}

	/** Asks the DVR for every kind of event from the first day's start to the last day's end. */
	void search() {
		Calendar start = (Calendar) from.clone();
		// Both ends are stretched to whole days: if from and to are the same day, start is
		// 00:00:00 and end is 23:59:59, which are 86,399 seconds apart. The millisecond field is
		// not reset by set, but dividing by 1000 below drops it.
		start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE), 0, 0, 0);
		Calendar end = (Calendar) to.clone();
		end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE), 23, 59, 59);
		final long startTime = start.getTimeInMillis() / 1000;
		final long endTime = end.getTimeInMillis() / 1000;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request blocks, so it runs off the UI thread, and the map is handed back
				// through runOnUiThread.
				final Map<String, String> map = new SearchController().searchEventLog(conn.getHost(), conn.getHttpPort(),
						conn.getUserId(), conn.getUserPw(), 1, 1, 1, 1, 1, 1, 1, startTime, 0, endTime, 0, 1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLog(map);
					}
				});
			}
		}).start();
	}

	private void showLog(Map<String, String> map) {
		logList.clear();
		// On a failed answer the toast shows the DVR's response_status and the list is left empty.
		if (NfApiStringRequest.checkResponse(map) != NfApiStringRequest.SUCCESS_TO_CONNECT) {
			Toast.makeText(this, getString(R.string.search_log_failed, map.get("response_status")), Toast.LENGTH_SHORT).show();
		} else {
			int count = Integer.parseInt(map.get("result_count"));
			for (int i = 0; i < count; i++) {
				// Entry i is read from "date"+i (seconds, multiplied by 1000 into milliseconds)
				// and "log"+i, and is numbered from 1.
				logList.add(new LogItem(i + 1, Long.parseLong(map.get("date" + i)) * 1000, map.get("log" + i)));
			}
		}
		adapter.notifyDataSetChanged();
	}
}
