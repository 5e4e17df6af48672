/*
 * Image cache for Volley's ImageLoader that stores bitmaps on disk through a Volley DiskBasedCache
 * in a named subdirectory. putBitmap compresses to JPEG at quality 70 and stamps the entry with
 * the current time and a five-hour lifetime; getBitmap treats older entries as misses and decodes
 * the rest. getDiskLruImageCache keeps one shared instance, and the constructors scan the cache
 * directory, so creating one does disk work on the calling thread.
 */
package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class DiskLruImageCache implements ImageLoader.ImageCache {
  private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
  private int mCompressQuality = 70;
  private static final int APP_VERSION = 1;
  private static final int VALUE_COUNT = 1;
  private static int IO_BUFFER_SIZE = 8 * 1024;
  


  
  
  private static DiskLruImageCache mDiskLruImageCache = null;
  DiskBasedCache mDiskCache;
  private File mCacheDir;
  public DiskLruImageCache(
      Context context,
      String uniqueName,
      int diskCacheSize,
      Bitmap.CompressFormat compressFormat,
      int quality
      ) {
       
	  File diskCacheDir = getDiskCacheDir(context, uniqueName);
	  mCacheDir = diskCacheDir;
	  mDiskCache = new DiskBasedCache(diskCacheDir); 
	  // initialize() reads the existing cache files so entries written in earlier runs can be
	  // found again.
	  mDiskCache.initialize();
  }
  
  public DiskLruImageCache(
	      String contextpath,
	      String uniqueName,
	      int diskCacheSize,
	      Bitmap.CompressFormat compressFormat,
	      int quality
	      ) {
	       
		  File diskCacheDir = getDiskCacheDir(contextpath, uniqueName);
		  mCacheDir = diskCacheDir;
		  mDiskCache = new DiskBasedCache(diskCacheDir); 
		  mDiskCache.initialize();
	  }
  
  /**
   * The instance is created on the first call; later calls return that same instance, whatever
   * arguments they pass.
   */
  public static DiskLruImageCache getDiskLruImageCache(Context context,String uniqueName,int diskCacheSize,Bitmap.CompressFormat compressFormat,int quality) {
	  
	  if(mDiskLruImageCache==null) 
		  mDiskLruImageCache = new DiskLruImageCache(context, uniqueName, diskCacheSize, compressFormat, quality);
	  
	  return mDiskLruImageCache;
  }



  /**
   * Compresses the bitmap with the instance's format and quality into stream 0 of a DiskLruCache
   * editor, closing the buffered stream even when compress throws.
   */
  private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
      throws IOException, FileNotFoundException {
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
      return bitmap.compress(mCompressFormat, mCompressQuality, out);
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }

  // Creates a subdirectory of the app's internal cache directory.
  private File getDiskCacheDir(Context context, String uniqueName) {
    final String cachePath = context.getCacheDir().getPath();
    return new File(cachePath + File.separator + uniqueName);
  }
  
  /**
   * Same layout as the Context variant, but under a caller-given base path instead of the app
   * cache directory.
   */
  private File getDiskCacheDir(String contextpath, String uniqueName) {
	    final String cachePath = contextpath;
	    return new File(cachePath + File.separator + uniqueName);
	  }

  @Override
  public void putBitmap(String key, Bitmap data) {
    
	  Cache.Entry mentry = new Cache.Entry();
	  ByteArrayOutputStream bao = new ByteArrayOutputStream();  
	  data.compress(Bitmap.CompressFormat.JPEG, 70, bao);  
	  mentry.data = bao.toByteArray();  
	  // 5 * 60 * 60 * 1000 = 18,000,000 ms, i.e. five hours; serverDate records the write time
	  // that getBitmap measures age from.
	  mentry.ttl  = 5 * 60 * 60 * 1000L;  
	  mentry.serverDate = System.currentTimeMillis(); 
	  mDiskCache.put(key, mentry);
    
  }

  @Override
  public Bitmap getBitmap(String key) {
   
	  Bitmap bitmap = null;  
      Cache.Entry entry = mDiskCache.get(key);  
      long lValueTime = System.currentTimeMillis(); 
      // An entry stored 6 hours ago is 21,600,000 ms old, over the 18,000,000 ms ttl, so null is
      // returned; this method does not delete the entry.
      if(entry!=null && (lValueTime - entry.serverDate) > entry.ttl) 
      { 
         //Cache data expired 
         entry = null; 
      }
      if(entry!=null){  
          bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);  
      } 
     
      return bitmap;
    
  }

  
  /**
   * Notice that this method makes a disk operation.
   */
  public boolean containsKey(String key) {

    // the entries are in mDiskCache, where putBitmap writes them (an expired one counts)
    return mDiskCache.get(key) != null;

  }

  public void clearCache() {
    mDiskCache.clear();
  }

  public File getCacheFolder() {
    return mCacheDir;
  }
  

}
