/*
 * Reads the Wi-Fi DHCP address from the system WifiManager and writes it, as dotted text, into a
 * single Address that it keeps. Every getAddress call refreshes the hostname on that same
 * instance, so all callers share one object. Its ports stay unset here.
 */
package com.dradavex.secondscreen.client.device;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Provides the local Wi-Fi address of this device.
 * 
 */
public class AddressSource {
	private final Address address;
	private final WifiManager wifiManager;
	
	private static final String TAG = "AddressSource";

	public AddressSource(final Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		address = new Address();
	}

	private String getLocalIpAddress() {
		int ipAddress = 0;
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		if (dhcpInfo != null) {
			ipAddress = dhcpInfo.ipAddress ;
		} else {
			Log.w(TAG, "No dhcp found, using default ip");
		}
		return integerToIPString(ipAddress);
	}
	
	// The DHCP address is stored with the first octet in the lowest byte
	private static String integerToIPString(int addr) {
        // Example: 0x0101A8C0 gives 192.168.1.1. Masking with 0xff drops the sign bits that the
        // arithmetic shift copies in.
        return String.format("%s.%s.%s.%s",
                            (addr & 0xff),
                            (addr >> 8 & 0xff),
                            (addr >> 16 & 0xff),
                            (addr >> 24 & 0xff));
	}
	
	public Address getAddress() {
		address.setHostname(getLocalIpAddress());
		return address;
	}
}
