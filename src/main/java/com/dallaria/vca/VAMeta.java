/*
 * Decodes a little-endian binary metadata frame: a fixed 24-byte header followed by ckcount
 * chunks, each an 8-byte chunk header and a body. Object and counter bodies become typed objects
 * stored parallel to their headers, while other chunk types are skipped by their declared size.
 * toString renders the header fields and both chunk arrays.
 */
package com.dallaria.vca;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class VAMeta {
	int signature;
	int framenum;
	int size;
	int chid;
	int track_ref;
	int ckcount;
	int framerate;
	int n_width;
	int n_height;
	int p_width;
	int p_height;
	
	
	final int IVCA_META_CKTYPE_JNK = 0;
	final int IVCA_META_CKTYPE_OBJ = 1;
	final int IVCA_META_CKTYPE_CNT = 2;
	final int IVCA_META_CKTYPE_FGM = 3;
	final int IVCA_META_CKTYPE_SHM = 4;
	final int IVCA_META_CKTYPE_DBG = 5; /* for debug */
	
	/**
	 * Parallel arrays: chb[i] is the decoded body for chh[i], or null when that chunk type has no
	 * decoder.
	 */
	ChkHeader[] chh;
	ChkBody[] chb;
	
	public interface  ChkBody{
		
	}
	
	public class ChkHeader
	{
		int size;
		int type;
		int priv;
		
	}
	
	public class ChkBodyOBJ implements ChkBody
	{
		/*metadata for each object*/
		int id;
		int nEvents;
		int oClass;

		int hValid; 	/* 1 if "Human height" is available */
		int area;
		int tFrames;
		int isStatic;
		
		int reserved1;
		int reserved2;
		int reserved3;
		
		int fn_srdet;
		
		int rectX, rectY, rectW, rectH;
		
		int hdata;		/* "Human height" */
		

	}
	
	public class ChkBodyCNT implements ChkBody
	{
	int id;
	int reserved;
	int value;
	
	}
	
	/**
	 * Reads three ints, four bytes and four shorts as the frame header; an array too short for the
	 * header or for any chunk throws BufferUnderflowException.
	 */
	public VAMeta(byte[] stream)
	{
		ByteBuffer bf = ByteBuffer.wrap(stream);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		signature = bf.getInt();
		framenum = bf.getInt();
		size = bf.getInt();
		chid = bf.get();
		track_ref = bf.get();
		// Read as a signed byte, so a value of 0x80 or above is negative and the array allocation
		// below throws NegativeArraySizeException.
		ckcount = bf.get();
		framerate = bf.get();
		n_width = bf.getShort();
		n_height = bf.getShort();
		p_width = bf.getShort();
		p_height = bf.getShort();
		
		chh = new ChkHeader[ckcount];		
		chb = new ChkBody[ckcount];
		// Each chunk starts with an 8-byte header. Type 1 has a 32-byte body, or 34 bytes when
		// hValid is 1, and type 2 has an 8-byte body. Any other type leaves chb[i] null and its
		// body, of the header's size, is skipped.
		for (int i = 0; i < ckcount; i++)
		{
			chh[i] = new ChkHeader();
			
			chh[i].size = bf.getInt();
			chh[i].type = bf.getShort();
			chh[i].priv = bf.getShort();
			// For types 1 and 2 the header's size is not consulted; the position moves only by the
			// bytes actually read.
			switch(chh[i].type)
			{  
				case IVCA_META_CKTYPE_OBJ:
					chb[i] = new ChkBodyOBJ();
					((ChkBodyOBJ)chb[i]).id = bf.getInt();
					((ChkBodyOBJ)chb[i]).nEvents = bf.getShort();
					((ChkBodyOBJ)chb[i]).oClass = bf.get();
					((ChkBodyOBJ)chb[i]).hValid = bf.get();
					((ChkBodyOBJ)chb[i]).area = bf.getInt();
					((ChkBodyOBJ)chb[i]).tFrames = bf.getInt();
					((ChkBodyOBJ)chb[i]).isStatic = bf.get();
					
					((ChkBodyOBJ)chb[i]).reserved1 = bf.get();
					((ChkBodyOBJ)chb[i]).reserved2 = bf.get();
					((ChkBodyOBJ)chb[i]).reserved3 = bf.get();
					
					((ChkBodyOBJ)chb[i]).fn_srdet = bf.getInt();
					
					((ChkBodyOBJ)chb[i]).rectX = bf.getShort();
					((ChkBodyOBJ)chb[i]).rectY = bf.getShort();
					((ChkBodyOBJ)chb[i]).rectW = bf.getShort();
					((ChkBodyOBJ)chb[i]).rectH = bf.getShort();
					
					if (((ChkBodyOBJ)chb[i]).hValid == 1) {
						((ChkBodyOBJ)chb[i]).hdata = bf.getShort();
					}
					break;
				case IVCA_META_CKTYPE_CNT:
					chb[i] = new ChkBodyCNT();
					((ChkBodyCNT)chb[i]).id = bf.getShort();
					((ChkBodyCNT)chb[i]).reserved = bf.getShort();
					((ChkBodyCNT)chb[i]).value = bf.getInt();
					break;
				default:
					// A size that reaches past the end of the array makes position throw
					// IllegalArgumentException.
					bf.position(bf.position() + chh[i].size);
					break;
			}
		}
		
		
	}

	/**
	 * Chunk headers and bodies have no toString of their own, so Arrays.toString shows Object's
	 * default text for each, and "null" for skipped bodies.
	 */
	@Override
	public String toString() {
		return "VAMeta [signature=" + signature + ", framenum=" + framenum
				+ ", size=" + size + ", chid=" + chid + ", track_ref="
				+ track_ref + ", ckcount=" + ckcount + ", framerate="
				+ framerate + ", n_width=" + n_width + ", n_height=" + n_height
				+ ", p_width=" + p_width + ", p_height=" + p_height + ", chh="
				+ Arrays.toString(chh) + ", chb=" + Arrays.toString(chb) + "]";
	}
	
	
	
	
}
