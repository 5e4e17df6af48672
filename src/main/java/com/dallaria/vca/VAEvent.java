/*
 * Decodes one fixed-layout, little-endian binary event record into fields and renders them as
 * labelled text lines.
 */
package com.dallaria.vca;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VAEvent {
	
	int type;
	int  object_id;
	int rule_id;
	int object_class;
	int ch;
	int x, y, w, h;
	long timeStamp;
	int snap_size;
	int snapshot;
	
	
	
	
	/**
	 * Consumes the first 32 bytes: two ints, a short, two bytes, four shorts, three ints; a
	 * shorter array throws BufferUnderflowException. get and getShort sign-extend, so a byte 0xFF
	 * in ch becomes -1.
	 */
	public VAEvent(byte[] stream) {
		ByteBuffer bf = ByteBuffer.wrap(stream);
		System.err.println("VA Event Stream : " + stream);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		type = bf.getInt();
		object_id = bf.getInt();
		rule_id = bf.getShort();
		object_class = bf.get();
		ch = bf.get();
		x = bf.getShort();
		y = bf.getShort();
		w = bf.getShort();
		h = bf.getShort();
		// Read as a signed 32-bit int and widened, so values above 2147483647 come out negative.
		timeStamp = bf.getInt();
		snap_size = bf.getInt();
		snapshot = bf.getInt();
		
	}

	public String toString()
	{
		StringBuffer sbf = new StringBuffer();
		sbf.append("type: "+ type);
		sbf.append("\n");
		sbf.append("object_id: "+ object_id);
		sbf.append("\n");
		sbf.append("rule_id: "+ rule_id);
		sbf.append("\n");
		sbf.append("object_class: "+ object_class);
		sbf.append("\n");
		sbf.append("ch: "+ ch);
		sbf.append("\n");
		sbf.append("x,y: "+ x+"x"+y);
		sbf.append("\n");
		sbf.append("w,h: "+ w+"x"+h);
		sbf.append("\n");
		sbf.append("timeStamp: "+ timeStamp);
		sbf.append("\n");
		sbf.append("type: "+ type);
		sbf.append("\n");
		sbf.append("snap_size: "+ snap_size);
		sbf.append("\n");
		sbf.append("snapshot: "+ snapshot);
		sbf.append("\n");
		return sbf.toString();
	}
	
	
	

}
