/*
 * Lets a media handler claim interleaved packets from the shared buffer before they are parsed as
 * RTSP; returning true claims them.
 */
package com.dallaria.stream.rtsp.client;

import com.dallaria.stream.net.StreamBuffer;
import com.dallaria.util.ITX_SEED;

import java.io.IOException;

public interface RTSPInterleaveListener {

	public boolean interleavedPacketReceived(StreamBuffer streamBuffer, int encryptionMask, ITX_SEED itx_seed, boolean ignoreFlag)  throws IOException;
	public boolean interleavedPacketReceived(StreamBuffer streamBuffer) throws IOException;
}
