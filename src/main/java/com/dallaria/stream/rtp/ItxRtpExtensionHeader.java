/*
 * Checks extension bytes: when the first byte is 0x10, reads the second as a type.
 */
package com.dallaria.stream.rtp;

import com.dallaria.vca.VAEvent;

public class ItxRtpExtensionHeader {
    private VAEvent vaEvent;
    static void parse(byte[] data){
        if(data[0]==0x10){
            byte type = data[1];
        }
    }
}
