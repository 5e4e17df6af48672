/*
 * ListView adapter that renders a JSONArray of notification records as rows. Each record is a JSON
 * object with camName, msgIdx and two JSON-encoded strings: message (type, params, datestr) and
 * alert (loc-key, body). getView parses both strings for each row, picks an icon from the type,
 * shows the first param as a channel label, and builds the text from a string resource named by
 * loc-key or from the alert body.
 */
package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenterAdapter extends BaseAdapter {

	private JSONArray arr;
	private LayoutInflater layout_inflater;
	Context context;
	public Drawable img = null;
	
	public NotificationCenterAdapter(Context context, JSONArray info) {
		arr = info;
		layout_inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	static class ViewHolder { 
		TextView noticenter_servername; 
		ImageView eventicon;
		TextView eventmsg;
		TextView eventch;
		TextView eventtime;
	  
	}
	
	@Override
	public int getCount() {
		return arr.length();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		
		try {
			// Returns null when get throws, for example for a position past the end of the array.
			o = arr.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return o;
	}

	@Override
	public long getItemId(int position) {
		long l = 0;
		try {
                     JSONObject camerainfo = (JSONObject)arr.get(position);
                    // msgIdx is read as an int and widened to long; a missing or non-numeric
                    // msgIdx leaves the id at 0.
                    l = Long.parseLong(Integer.toString(camerainfo.getInt("msgIdx")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  l;
	}

	public View getView(int position, View convertView, ViewGroup parent){
	    View row = null;
	     try{
	         row = convertView;
	         ViewHolder holder;

         // ViewHolder reuse: a new row is inflated and its views cached in the tag only when there
         // is no recycled row.
         if (convertView == null)
         {
             row = layout_inflater.inflate(R.layout.notilistviewitem, parent, false);
             holder = new ViewHolder();
             holder.noticenter_servername = row.findViewById(R.id.noticenter_servername);
             holder.eventicon = row.findViewById(R.id.eventicon);
             holder.eventmsg = row.findViewById(R.id.eventmsg);
             holder.eventch = row.findViewById(R.id.eventch);
             holder.eventtime = row.findViewById(R.id.eventtime);

             row.setTag(holder);
         }
	         else
         {
             holder = (ViewHolder)row.getTag();
         }

            JSONObject camerainfo = (JSONObject) arr.get(position);

            holder.noticenter_servername.setText(camerainfo.getString("camName"));

            JSONObject msg = new JSONObject(camerainfo.getString("message"));

            // The icon follows the type: log14 gives the alarm icon, log15 motion, log16 video
            // loss, and anything else the system icon.
            if(msg.getString("type").contains("log14")) {
                holder.eventicon.setImageResource(R.drawable.push_noti_alarm);
            }
            else if(msg.getString("type").contains("log15"))
            {
                holder.eventicon.setImageResource(R.drawable.push_noti_motion);
            }
            else if(msg.getString("type").contains("log16"))
            {
                holder.eventicon.setImageResource(R.drawable.push_noti_video_loss);
            }
            else
            {
                holder.eventicon.setImageResource(R.drawable.push_noti_system);
            }

             // Shown as CH1 when params is empty; an integer 0 becomes CH1, while a string "3" is
             // shown as CH3.
             String ch = "1";
             JSONArray params = msg.getJSONArray("params");
             if (params.length() >= 1) {
                   Object ch_temp = params.get(0);

                   // Integer channel parameters are zero-based
                   if (ch_temp instanceof Integer) {

                       ch = String.valueOf(Integer.parseInt(ch_temp.toString()) + 1);
                   } else {
                       ch = ch_temp.toString();
                   }
             }

             holder.eventch.setText("CH" + ch);
             // Each space in datestr becomes a line break, so a date and a time separated by one
             // space fill two lines.
             holder.eventtime.setText(msg.getString("datestr").replace(" ", "\n"));

             JSONObject alert = new JSONObject(camerainfo.getString("alert"));


              String loc_key = alert.getString("loc-key");

              String message;
             // Only 7-character keys containing "log" are looked up as string resources of that
             // name. Others, and a key with no such resource (a newer type), show the alert body as sent.
             if(loc_key.contains("log")&&loc_key.length()==7)
             {


                  // The lookup is by name in this app's package, so the key must match a string
                  // resource name exactly.
                  int id = context.getResources().getIdentifier(loc_key, "string", context.getPackageName());

                 message = id != 0 ? context.getString(id) : alert.getString("body");

                 if(message.contains("%s")||message.contains("%d")) {
                     if (params.length() >= 1) {

                         // Placeholders are filled by splitting at the first '%' and skipping two
                         // characters, so only two-character specifiers such as %s or %d fit. With
                         // "Motion on CH%d" and params [2], firstmsg is "Motion on CH", submsg is
                         // empty, and the integer gives "Motion on CH3".
                         if (message.contains("%")) {
                             Object param = params.get(0);
                             String firstmsg = message.substring(0, message.indexOf("%"));
                             String submsg = message.substring(message.indexOf("%") + 2);

                             // With two params and a second '%', both are inserted as they are,
                             // the first without the +1 shift: "%s at %s" with [0, "x"] gives "0
                             // at x".
                             if (params.length() >= 2 && submsg.contains("%")) {
                                 String secondmsg = submsg.substring(0, submsg.indexOf("%"));
                                 String thirdmsg = submsg.substring(submsg.indexOf("%") + 2);

                                 message = firstmsg + param.toString() + secondmsg + params.getString(1) + thirdmsg;
                             } else {
                                   String paramStr;
                                   if (param instanceof Integer) {
                                       paramStr = String.valueOf(Integer.parseInt(param.toString()) + 1);
                                   } else {
                                       paramStr = param.toString();
                                   }

                                   message = firstmsg + paramStr+ submsg;
                             }
                         }
                     }
                 }

                }
             else
                 message = alert.getString("body");



              holder.eventmsg.setText(message);
	         
	     }catch(JSONException e){
	         // A JSON error stops filling the row partway: fields already set keep their new
	         // values, and the rest keep what the recycled row showed.
	         e.printStackTrace();
	     }
	     return row;
	}
	

}
