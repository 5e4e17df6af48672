/*
 * Checked I/O exception meaning the buffered bytes do not yet hold a whole message.
 */
package com.dallaria.stream.rtsp;

import java.io.IOException;

public class IncompleteMessageException extends IOException {
	
	private static final long serialVersionUID = -2965559263580173275L;

}
