/*
 * Builds a table with one row per recorder channel, sized from ITX.infoDVRChannel when the view is
 * constructed. Each row pairs a channel label image with a status image that starts on
 * search_timeline_status_0. The status views go into the public static mStatus array, so every new
 * instance replaces the array that all readers see.
 */
package com.dorvero.bigbrother.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineLayout extends TableLayout {
	private ImageView[] mChannel;
	/**
	 * This array is static, so building a second layout overwrites the references left by the
	 * first.
	 */
	public static ImageView[] mStatus;
	final Logger logger = LoggerFactory.getLogger(getClass());
	public TimelineLayout(Context context, AttributeSet attrs) {
		// The attribute set is dropped, so attributes given in XML are not applied here.
		this(context);
	}
	public TimelineLayout(Context context) {
		super(context);
		initTimelineLayout(context);
	}
	private void initTimelineLayout(Context context) {
		TableRow tabRow = null;
		
		// An inner table holds all the rows and becomes this layout's only child.
		TableLayout tabLayout = new TableLayout(context);
		TableLayout.LayoutParams tabParams = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
		tabParams.setMargins(5, 0, 5, 0);
		tabLayout.setLayoutParams(tabParams);
		// Column 1 holds the status images, so they stretch to the remaining width.
		tabLayout.setColumnStretchable(1,true);
		
		// This first row gets no children and only adds 7 pixels of top padding before the channel
		// rows.
		tabRow = new TableRow(context);
		tabRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		tabRow.setPadding(0, 7, 0, 0);
		tabLayout.addView(tabRow);
		int imageResourceId;
		// With a channel count of zero, no channel rows are built and both arrays stay empty.
		mChannel = new ImageView[ITX.infoDVRChannel];
		mStatus = new ImageView[ITX.infoDVRChannel];
		// one row per channel: channel label image and its status bar
		for (int i=0; i<ITX.infoDVRChannel ;i++ ) {
			tabRow = new TableRow(context);
			tabRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// The number is padded to two digits: i=0 gives "search_timeline_ch01", and i=11 gives
			// "search_timeline_ch12". getIdentifier returns 0 when no drawable has that name.
			imageResourceId = context.getResources().getIdentifier(
					(i<9) ? "search_timeline_ch0"+(i+1) : "search_timeline_ch"+(i+1),
							"drawable", context.getPackageName());
			mChannel[i] = new ImageView(context);
			mChannel[i].setImageResource(imageResourceId);
			mChannel[i].setPadding(0, 0, 5, 1);
			mStatus[i] = new ImageView(context);
			mStatus[i].setBackgroundResource(R.drawable.search_timeline_status_0);
			mStatus[i].setPadding(0, 0, 0, 1);
			tabRow.addView(mChannel[i]);
			tabRow.addView(mStatus[i]);
			tabLayout.addView(tabRow);
		}
		this.addView(tabLayout);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This logs at error level on every draw pass.
		logger.error("onDraw");
	}
}
