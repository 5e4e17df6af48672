/*
 * Binds a list of ServerInfo entries to rows of the connection_item layout, showing the server
 * name, a preview image and an optional logo. Rows are recycled through a ViewHolder stored in
 * each view's tag, so the child views are looked up only when a row is first inflated.
 */
package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter {
	private ArrayList<ServerInfo> arr;
	private LayoutInflater layout_inflater;
	public Drawable img = null;
	Context context;
	
	public ServerListAdapter(Context con, ArrayList<ServerInfo> info){
		// The caller's list is kept by reference, so changes made to it appear here; the list view
		// only redraws when notified through the adapter.
		arr = info;
		layout_inflater = LayoutInflater.from(con);
		this.context = con;
	}
	
	@Override
	public int getCount() {
		return arr.size();
	}

	@Override
	public Object getItem(int position) {
		return arr.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The database row id is used as the item id, so the list's item callbacks receive rowID
		// rather than the position.
		return arr.get(position).rowID;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A null convertView means no recycled row is available: inflate it, look up its children
		// once, and cache them in the tag.
		if (convertView == null){
			convertView = layout_inflater.inflate(com.galdevo.dvrviewer.R.layout.connection_item, null);
			
			holder = new ViewHolder();
			holder.txt_servername = convertView.findViewById(com.galdevo.dvrviewer.R.id.item);
			holder.img_preview = convertView.findViewById(com.galdevo.dvrviewer.R.id.preview);
			holder.securyLogo = convertView.findViewById(com.galdevo.dvrviewer.R.id.imgsecurylogo);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		
		holder.txt_servername.setText(arr.get(pos).servername);
		
		// Entries with no preview show the black_screen placeholder, which is decoded again on
		// every bind.
		if(arr.get(pos).preview == null){
			holder.img_preview.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.black_screen));
		}else{
			holder.img_preview.setImageBitmap(arr.get(pos).preview);
		}

		if(arr.get(pos).sequryLogo){
			holder.securyLogo.setVisibility(View.VISIBLE);
		}else{
			// GONE rather than INVISIBLE, so a recycled row that showed the logo gives that space
			// back.
			holder.securyLogo.setVisibility(View.GONE);
		}
	

		return convertView;
	}

	/* 아이템 레이아웃의 뷰를 보관하는 ViewHolder */
	static class ViewHolder {
		TextView txt_servername;
		ImageView img_preview;
		ImageView securyLogo;
	}

}
