/*
 * Sets two options on the native Pdc library, one a log file path on external storage, then
 * initializes it each time an instance is built.
 */
package com.dallaria;

import android.os.Environment;

import com.nomad.pdc.Pdc;

public class PdcWrapper {

	final static String LOG_FILE_PATH = Environment.getExternalStorageDirectory()
			.getPath() + "/pdc.txt";

	int mHandle;
	String mHost;
	String mMac;
	int mHttpPort;

	public static PdcWrapper getInstance() {
		return new PdcWrapper();
	}

	private PdcWrapper() {

		Pdc.pdc_set_int(1, 3);
		Pdc.pdc_set_string(1, LOG_FILE_PATH);

		// Initialize pdc
		Pdc.pdc_initialize();

	}

}
