/*
 * Acknowledgement record carrying a Device and its Address, sent as an Externalisable object with
 * class id 9. readExternal and writeExternal both handle device before address, so the two methods
 * must change together or the two ends will misread each other.
 */
package com.dradavex.secondscreen.client.model;

import com.dradavex.secondscreen.client.device.Address;
import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

public class AckMessage implements Externalisable
{
	private static final short CLASS_ID = 9;
	private Device device;
	private Address address;

	public Device getDevice()
	{
		return device;
	}
	public Address getAddress()
	{
		return address;
	}
	@Override
	public void readExternal(Reader in)
	{
		device = (Device) in.readObject();
		address = (Address) in.readObject();
	}
	@Override
	public void writeExternal(Writer out)
	{
		out.writeObject(device);
		out.writeObject(address);
	}
	@Override
	public short getClassId()
	{
		return CLASS_ID;
	}
}
