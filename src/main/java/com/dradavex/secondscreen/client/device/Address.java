package com.dradavex.secondscreen.client.device;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

/**
 * Holds the hostname and ports of a device.
 * 
 */
public class Address implements Externalisable {
	/**
	 * Returned by getClassId. Device uses 7, 8, 10 and 15 to 18, and this value differs from all
	 * of them.
	 */
	private static final short CLASS_ID = 1;

	// The hostname/ip of the device
	private String mHostname;

	// The unreliable port
	private int mUnreliablePort;

	// The reliable port
	private int mReliablePort;

	/**
	 * Leaves the hostname null and both ports 0 until readExternal or the setters fill them.
	 */
	public Address() {
	}

	/**
	 * Constructor used to assign the address and ports on instantiation
	 * 
	 * @param hostname
	 *            the hostname of the device
	 * @param unreliablePort
	 *            the unreliable port of the device
	 * @param reliablePort
	 *            the reliable port of the device
	 */
	public Address(String hostname, int unreliablePort, int reliablePort) {
		this.mHostname = hostname;
		this.mUnreliablePort = unreliablePort;
		this.mReliablePort = reliablePort;
	}

	/**
	 * Returns the address of the host device.
	 * 
	 * @return the address of the host device.
	 */
	public String getHostname() {
		return mHostname;
	}

	/**
	 * Sets the address of the host device.
	 * 
	 * @param address
	 *            the address of the host device.
	 */
	public void setHostname(String address) {
		this.mHostname = address;
	}

	/**
	 * Returns the unreliable port.
	 * 
	 * @return the unreliable port.
	 */
	public int getUnreliablePort() {
		return mUnreliablePort;
	}

	/**
	 * Set the unreliable port.
	 * 
	 * @param unreliablePort
	 *            the unreliable port.
	 */
	public void setUnreliablePort(int unreliablePort) {
		this.mUnreliablePort = unreliablePort;
	}

	/**
	 * Return the reliable port.
	 * 
	 * @return the reliable port.
	 */
	public int getReliablePort() {
		return mReliablePort;
	}

	/**
	 * Sets the reliable port.
	 * 
	 * @param reliablePort
	 *            the reliable port.
	 */
	public void setReliablePort(int reliablePort) {
		this.mReliablePort = reliablePort;
	}

	@Override
	public void readExternal(Reader in) {
		// Read in the same order writeExternal writes: hostname, unreliable port, reliable port.
		// Changing one order without the other corrupts the stream.
		mHostname = in.readUTF();
		mUnreliablePort = in.readInt();
		mReliablePort = in.readInt();
	}

	@Override
	public void writeExternal(Writer out) {
		out.writeUTF(mHostname);
		out.writeInt(mUnreliablePort);
		out.writeInt(mReliablePort);
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}

	@Override
	public String toString() {
		return "Address [address=" + mHostname + ", unreliablePort="
				+ mUnreliablePort + ", reliablePort=" + mReliablePort + "]";
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals. The unreliable port is left out, so ("h", 1, 2) and
		// ("h", 9, 2) are equal and hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mHostname == null) ? 0 : mHostname.hashCode());
		result = prime * result + mReliablePort;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof lets subclasses such as one of LocalDevice's addresses compare equal to a
		// plain Address.
		if (!(obj instanceof Address))
			return false;
		Address other = (Address) obj;
		// Two null hostnames count as equal.
		if (mHostname == null) {
			if (other.mHostname != null)
				return false;
		} else if (!mHostname.equals(other.mHostname))
			return false;
		if (mReliablePort != other.mReliablePort)
			return false;
		return true;
	}
}
