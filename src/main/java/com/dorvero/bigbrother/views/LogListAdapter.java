/*
 * Adapts a list of LogItem objects to list rows. Each row shows the item's number, channel,
 * date-time and log text in the views of the layout passed as textViewResourceId.
 */
package com.dorvero.bigbrother.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvero.bigbrother.common.LogItem;
import com.galdevo.dvrviewer.R;

import java.util.ArrayList;

public class LogListAdapter extends ArrayAdapter<LogItem> {

	private ArrayList<LogItem> logList;
	private Context context;
	private int resId;
	public LogListAdapter(Context context, int textViewResourceId, ArrayList<LogItem> objects) {
		super(context, textViewResourceId,objects);
		// getView reads items through this reference, which is the same list object handed to the
		// ArrayAdapter superclass.
		this.logList = objects;
		this.context = context;
		this.resId = textViewResourceId;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
        
         
        // A recycled row from the list is reused as is. A new row is inflated only when none is
        // offered.
        View v = convertView; 
         
        if (v == null) 
        { 
            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            // With a null parent, the layout parameters on the inflated root element are not
            // applied.
            v = li.inflate(resId, null);
        }
         
        LogItem logItem = logList.get(position); 
         
        // A null entry skips every field update and returns the view unchanged.
        if (logItem != null) 
        { 
            // Each lookup may return null if the row layout lacks that id, so every setText below
            // is guarded.
            TextView mNo = v.findViewById(R.id.log_view_log_no); 
            TextView mCh = v.findViewById(R.id.log_view_log_ch); 
            TextView mDateTime = v.findViewById(R.id.log_view_log_datetime);
            TextView mLogData = v.findViewById(R.id.log_view_log_data);
             
            if (mNo != null) 
                mNo.setText(String.valueOf(logItem.getNo())); 
            if (mCh != null)
                mCh.setText(logItem.getCh());             
            if (mDateTime != null)   
                mDateTime.setText(logItem.getDateTime());             
            if (mLogData != null)   
                mLogData.setText(logItem.getLogData());             
         
        } 
         
        return v; 
         
    }
}
