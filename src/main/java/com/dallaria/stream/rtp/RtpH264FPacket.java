package com.dallaria.stream.rtp;

/**
*    0                   1                   2                   3
 *       0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *       |F|NRI|  Type   | FU header     | DON (optional)                |
 *       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+                               |
 *       |                           NAL unit                            |
 *       |                         +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *       |                         | RTP Padding   |
 *       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *
 *                           A Fragmentation Payload packet
 */
public class RtpH264FPacket {

}
