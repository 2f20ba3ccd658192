package com.dradavex.secondscreen.client.device;

import com.dradavex.secondscreen.client.io.DeviceType;
import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

/**
 * Holds the Device information, name, type and id.
 */
public class Device implements Externalisable {
	/**
	 * Holds connection details for this device
	 */
	private Address mAddress;

	/**
	 * The Device Type
	 */
	private DeviceType mType;

	/**
	 * The Device id
	 */
	private String mId;

	/**
	 * The Device name
	 */
	private String mName;

	/**
	 * Device Constructor, sets the details of the device
	 * 
	 * @param deviceName
	 *            the Device name
	 * @param deviceId
	 *            the Device id
	 * @param deviceType
	 *            the Device Type
	 */
	public Device(final String deviceName, final String deviceId,
			final DeviceType deviceType) {
		mName = deviceName;
		mId = deviceId;
		mType = deviceType;
	}

	/**
	 * Used before readExternal. All fields are null until it runs.
	 */
	public Device() {
	}

	/**
	 * Returns the device address.
	 * 
	 * @return the device address instance.
	 */
	public Address getAddress() {
		return mAddress;
	}

	/**
	 * Set the device address.
	 * 
	 * @param address
	 *            the device address instance.
	 */
	public void setAddress(Address address) {
		this.mAddress = address;
	}

	/**
	 * Returns device id.
	 * 
	 * @return the id passed to this device.
	 */
	public String getDeviceId() {
		return mId;
	}

	/**
	 * Returns device name.
	 * 
	 * @return the name assigned to this device.
	 */
	public String getDeviceName() {
		return mName;
	}

	/**
	 * Set the device's name.
	 * 
	 * @param deviceName
	 *            the name of this device.
	 */
	public void setDeviceName(String deviceName) {
		this.mName = deviceName;
	}

	/**
	 * Returns device type.
	 * 
	 * @return the type passed to this device.
	 */
	public DeviceType getDeviceType() {
		return mType;
	}

	@Override
	public void readExternal(Reader input) {
		// Type, id and name are read in the order writeExternal writes them. The address is not
		// serialised, so a device that has been read has a null address.
		mType = DeviceType.fromInt(input.readInt());
		mId = input.readUTF();
		mName = input.readUTF();
	}

	@Override
	public void writeExternal(Writer output) {
		// mType must be set. An instance from the no-arg constructor can only be written after
		// readExternal.
		output.writeInt(mType.asInt());
		output.writeUTF(mId);
		output.writeUTF(mName);
	}

	@Override
	public short getClassId() {
		// The class id depends on the device type, so mType must not be null. Any type not listed
		// here maps to 18.
		switch (mType) {
		case ANDROID:
			return 10;
		case IPHONE:
			return 7;
		case NATIVE:
			return 15;
		case PALM:
			return 16;
		case SERVER:
			return 17;
		case UNITY:
			return 8;
		default:
			return 18;
		}
	}

	@Override
	public String toString() {
		return "Device [deviceType=" + mType + ", deviceId=" + mId
				+ ", deviceName=" + mName + ", address=" + mAddress + "]";

	}
}
