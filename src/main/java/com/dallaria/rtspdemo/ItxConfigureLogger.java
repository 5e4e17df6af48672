package com.dallaria.rtspdemo;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;

/**
 * Sets up the slf4j backend of the demo: log4j (slf4j-reload4j) writing to logcat.
 */
public class ItxConfigureLogger {

	public static void configure() {
		final LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setUseFileAppender(false);
		logConfigurator.setRootLevel(Level.INFO);
		logConfigurator.configure();
	}
}
