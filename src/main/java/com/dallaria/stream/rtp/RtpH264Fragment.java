package com.dallaria.stream.rtp;

/**
 *
 * <p>Description:
 *  This is used for fragmenting large chunks of H264 into multiple RTP packets.  The packet payload is defined as:
 * <pre>
 *          0                   1                   2                   3
         0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
        |F|NRI|  Type   | FU header     | DON (optional)                |
        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+                               |
        |                           NAL unit                            |
        |                         +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
        |                         | RTP Padding   |
        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

                              A Fragmentation Payload packet
 * </pre>
 */

public class RtpH264Fragment {

}
