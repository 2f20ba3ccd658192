/*
 * An ANDROID Device whose address comes from an optional AddressSource. The address is re-read on
 * every getAddress so it follows Wi-Fi changes.
 */
package com.dradavex.secondscreen.client.device;

import com.dradavex.secondscreen.client.io.DeviceType;

/**
 * A device that represents the local machine.
 *
 */
public class LocalDevice extends Device {
	private final AddressSource addressSource;

	public LocalDevice(String deviceName, String deviceId,
			AddressSource addressSource) {
		super(deviceName, deviceId, DeviceType.ANDROID);
		this.addressSource = addressSource;

		// With a null source, the address starts null and only changes through setAddress.
		if (addressSource != null) {
			super.setAddress(addressSource.getAddress());
		}
	}

	@Override
	public Address getAddress() {
		if (addressSource != null) {
			super.setAddress(addressSource.getAddress());
		}

		return super.getAddress();
	}
}
