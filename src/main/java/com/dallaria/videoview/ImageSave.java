/*
 * Renders a decoded frame into a JPEG, either storing it under a key in a 10 MB disk LRU thumbnail
 * cache or writing it to a file in ITX.getFilePath() and, below Android 10, registering it in the
 * media store. One shared instance comes from getInstance; save and saveForPreview put their
 * arguments into its fields, then run the ImageSaveThread runnable, which reads them back. Because
 * Thread.run is called rather than start, the work runs on the caller's thread and the call
 * returns only once the save has finished. Success reaches the listener only on the file path,
 * where a stream is opened.
 */
package com.dallaria.videoview;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorvero.bigbrother.common.ITX;
import com.dallaria.utils.ByteUtils;
import com.dallaria.util.icodecHeader.ITXCodecHeader;
import com.galdevo.dvrviewer.activities.util.DiskLruImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSave {
	
	/**
	 * Created on the first getInstance call; every caller shares it and so shares the fields
	 * below.
	 */
	static ImageSave me = null;
	private Context ctx;
	private long rowID;
	private int chId;
	private boolean forPreview = false;
	private String cachekey = null;
	
	private OnImageSaveListener listener;
	
	private com.dallaria.decoder.BitmapData bmdata;

	private ImageSave(){}
	static public ImageSave getInstance(){
		
		if( me == null)
		{
			me = new ImageSave();
		}
		return me;
	}
	 
    private  void checkExternalMedia(){
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Can read and write the media
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Can only read the media
        } 
    }
    
    public void save(Context ctx, com.dallaria.decoder.BitmapData bmdata,int chId,OnImageSaveListener listener)
    {
    	this.ctx = ctx;
    	this.chId = chId;
    	this.bmdata = bmdata;
    	this.listener = listener;
    	
    	this.forPreview = false;
    	Thread th = new Thread(ImageSaveThread, "ImageSave");
		th.run();
    }
    
    /**
     * Unlike save, this leaves the listener as it was, and since no file stream is opened the
     * listener is never told of success.
     */
    public void saveForPreview(Context ctx, com.dallaria.decoder.BitmapData bmdata,int chId,String cachekey)
    {
    	this.ctx = ctx;
    	this.chId = chId;
    	this.bmdata = bmdata;
    	this.forPreview = true;
    	this.cachekey = cachekey;

    	Thread th = new Thread(ImageSaveThread, "ImageSave");
		th.run();
    }
    
    final Runnable ImageSaveThread = new Runnable() {

	     @Override
	     public void run() {
	    	    	
	    	File file;
	    	// Current time in ms plus the channel, e.g. channel 3 gives "<millis>_3.jpg".
	    	String filename = Long.toString(System.currentTimeMillis())+"_"+ Integer.toString(chId) +".jpg";
	    	FileOutputStream fos = null;
			try {
				
				 // Read unsigned so resolution codes from 128 to 255 compare as positive values.
				 int res =  ByteUtils.unsignedByte(bmdata.getItxHeader().getResolution());
				 
		         int  w =  bmdata.getWidth();
		         int  h =  bmdata.getHeight();
		        
		        // Any code not listed below copies the frame at its own size.
		        int newH = h, newW = w;
		        // the resolution code decides how the source is scaled vertically
		        switch(res)
		        {
		        // 2CIF frames are drawn into a bitmap twice as tall, e.g. 704x240 becomes 704x480.
		        case ITXCodecHeader.NF_RES_NTSC_2CIF:
		        case ITXCodecHeader.NF_RES_PAL_2CIF:
		        	newH = h * 2;   newW = w;
		        	break;
		        // The output keeps the original size, but the source rectangle is cut to the top
		        // half and stretched to full height, e.g. rows 0 to 239 of a 704x480 frame fill
		        // 704x480.
		        case ITXCodecHeader.NF_RES_NTSC_4CIF:
		        case ITXCodecHeader.NF_RES_PAL_4CIF:
		        case ITXCodecHeader.NF_RES_720x480:
		        	h = h / 2;   newW = w;
		        	break;
		        } 
		        
		        
		        Bitmap scaledBitmap;
				// RGB_565 takes 2 bytes per pixel and has no alpha, which JPEG cannot store
				// anyway.
				scaledBitmap = Bitmap.createBitmap(newW, newH, Bitmap.Config.RGB_565);
		        
		        Canvas c = new Canvas(scaledBitmap);

		        Rect rect1 = new Rect(0, 0, w, h);
		        Rect rect2 = new Rect(0, 0, newW, newH);
		        
		        c.drawBitmap(bmdata.getBitmap(), rect1, rect2, null);
		        
		        
		        if(forPreview)
		        {
		        	  DiskLruImageCache mDiskLrucache;
		        	
			        String DISK_CACHE_SUBDIR = "thumbnails";
			        int DISK_CACHE_SIZE = 1024 * 1024 * 10;     // 10MB
			          
					// Thumbnails go to a "thumbnails" cache of up to 10 MB as JPEG at quality 70,
					// under the caller's key.
					mDiskLrucache = DiskLruImageCache.getDiskLruImageCache(ctx, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE,
					                Bitmap.CompressFormat.JPEG, 70);
					 
					mDiskLrucache.putBitmap(cachekey,scaledBitmap);
		       
		        }else{
			        file = new File(ITX.getFilePath(), filename);
			    	
			    	fos = new FileOutputStream(file);
					 
					// Full-quality JPEG written straight into the open file stream.
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						
					ContentValues values = new ContentValues(7);
					values.put(MediaStore.Images.Media.TITLE, "DvrImages");
					values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
					values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
					values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
					// Android 10 and later refuse a media store entry that names its file (_data).
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
					ctx.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		        }
		        
			} catch (FileNotFoundException e) {
				// Only a target file that cannot be opened is caught here; unchecked exceptions
				// leave the runnable and, since it runs on the caller's thread, reach the caller
				// of save.
				if(listener != null)
				{
					listener.onImageSaveProc(false, null);
				} 
			} finally{
				if(fos != null)
				{
					try {
						
						 // Success is reported before the stream is closed, so if close then
						 // throws the listener gets a second call, with false.
						 if(listener != null)
						 {
							 listener.onImageSaveProc(true, filename);
						 }
						fos.close();
					} catch (IOException e) {
					
						if(listener != null)
						{
							listener.onImageSaveProc(false, null);
						}
					}
				} 
			}
	     }
    };

	public OnImageSaveListener getListener() {
		return listener;
	}

	public void setListener(OnImageSaveListener listener) {
		this.listener = listener;
	} 
    
}
