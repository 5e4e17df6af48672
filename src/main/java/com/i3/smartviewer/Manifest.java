/*
 * Holds the C2D message permission name as a string constant.
 */
package com.i3.smartviewer;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
	}
}
