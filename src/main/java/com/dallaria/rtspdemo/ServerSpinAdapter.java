/*
 * Spinner adapter that shows each Server as a colored label: green for cameras and blue otherwise,
 * with text such as Cam-desc-uri. The closed spinner and its drop-down list build identical rows
 * from the list given to the constructor.
 */
package com.dallaria.rtspdemo;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ServerSpinAdapter extends ArrayAdapter<Server>{
	
	private Context context;
	/**
	 * This is the same list object handed to ArrayAdapter, so positions here line up with the
	 * adapter's items.
	 */
	private List< Server > servers;
	public ServerSpinAdapter(Context context, int textViewResourceId, List< Server > objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		servers =objects;
	}
	
	/**
	 * Creates a new TextView on every call instead of reusing convertView.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView label = new TextView(context);
		label.setBackgroundColor(( servers.get(position).isCam()? Color.GREEN : Color.BLUE));
		StringBuilder sb = new StringBuilder();
		sb.append(( servers.get(position).isCam()? "Cam" : "N/DVR"))
		.append("-");
		// A null or empty description is left out together with its dash, so a non-camera server
		// without one gives N/DVR- followed by its URI.
		if(servers.get(position).getDesc() !=null && servers.get(position).getDesc().length()>0){
			sb.append(servers.get(position).getDesc())
			.append("-");
		}
		sb.append(servers.get(position).getUri());
		label.setText(sb);
		return label;

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView label = new TextView(context);
		label.setBackgroundColor(( servers.get(position).isCam()? Color.GREEN : Color.BLUE));
		StringBuilder sb = new StringBuilder();
		sb.append(( servers.get(position).isCam()? "Cam" : "N/DVR"))
		.append("-");
		if(servers.get(position).getDesc() !=null && servers.get(position).getDesc().length()>0){
			sb.append(servers.get(position).getDesc())
			.append("-");
		}
		sb.append(servers.get(position).getUri());
		label.setText(sb);
		
		return label;
	}
		
}
