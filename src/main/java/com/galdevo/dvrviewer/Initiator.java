package com.galdevo.dvrviewer;

import android.app.Application;
import android.os.Build;

import com.dallaria.httpapi.proc.RequestManager;
import com.dorvero.bigbrother.common.ITX;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;

/**
 * App-wide setup, run by the splash screen before anything else: the slf4j backend (log4j to
 * logcat) the connection code logs through, the platform level the live view checks, and the
 * shared request queue kept on the application context rather than on the first screen that asks.
 */
public class Initiator {

	public static void init(Application app) {
		LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setUseFileAppender(false);
		logConfigurator.setRootLevel(Level.INFO);
		logConfigurator.configure();

		ITX.SDK_VERSION = Build.VERSION.SDK_INT;
		RequestManager.init(app);
	}
}
