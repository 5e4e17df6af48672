/*
 * Receives ImageSave results: true with the file name when a file was saved, false with null when
 * saving failed.
 */
package com.dallaria.videoview;

public interface OnImageSaveListener {

	public void onImageSaveProc(boolean isSuccess,Object param);
}
