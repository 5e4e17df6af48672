/*
 * Looks up the MAC address the kernel's ARP cache holds for an IPv4 address by scanning
 * /proc/net/arp.
 */
package com.dallaria.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MyNetUtils {
    public static String getMacFromArpCache(String ip) {
        if (ip == null)
            return null;
        String macAddr = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are separated by runs of spaces: the first is the IP and the fourth the
                // hardware address. The header line never equals an address.
                String[] s = line.split(" +");
                if (s != null && s.length >= 4 && ip.equals(s[0])) {
                    macAddr = s[3];
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (br != null) {
	        	try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }

        // Basic sanity check
        if (macAddr != null && macAddr.matches("..:..:..:..:..:..")) { 
            return macAddr;
        }

        // Also reached after a read error or when no row matches.
        return null;
    }
}
