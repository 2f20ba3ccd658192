package com.dradavex.secondscreen.client.device;

/**
 * Listener for device connect and disconnect events.
 */
public interface DeviceListener {
	/**
	 * Both callbacks receive the Device whose connection changed.
	 */
	public void onDeviceConnected(Device device);
	public void onDeviceDisconnected(Device device);
}
