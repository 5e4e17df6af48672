/*
 * Stream receiver that passes host and port unchanged to StreamReceiver.
 */
package com.dallaria.stream;

public class PlaybackReceiver extends StreamReceiver
{
	public PlaybackReceiver(String host, int port)
	{
		super(host, port);
	}
}
