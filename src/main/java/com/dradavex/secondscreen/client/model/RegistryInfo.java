/*
 * Describes a device registered for an app: the Device, its Address, an app id, a slot id and, for
 * hosts, player counts. It is sent under class id 19 and exposed as HostInfo. The record has
 * variable length: the two player counts are present on the wire only when slotId is positive.
 * readExternal also attaches the address to the device, so callers get a Device that already knows
 * where it is.
 */
package com.dradavex.secondscreen.client.model;

import com.dradavex.secondscreen.client.HostInfo;
import com.dradavex.secondscreen.client.device.Address;
import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

public class RegistryInfo implements Externalisable, HostInfo 
{
    private static final short CLASS_ID = 19;
    
    private Device     device;
    private Address    deviceAddress;
    private String     appId;
    private short      slotId;
    private short      currentPlayers;
    private short      maxPlayers;

    public void setDevice(Device device)
    {
        this.device = device;
    }
    public void setDeviceAddress(Address deviceAddress)
    {
        this.deviceAddress = deviceAddress;
    }   

    /**
     * Delegates to device, so getName and getId need device to be set, by setDevice or
     * readExternal, before they are called.
     */
    @Override
    public String getName() 
    {
        return device.getDeviceName();
    }
    @Override
    public String getId() 
    {
        return device.getDeviceId();
    }    
    
    /**
     * The short fields are returned widened to int, so the values are unchanged.
     */
    public int getSlotId()
    {
        return slotId;
    }
    public int getCurrentPlayers()
    {
        return currentPlayers;
    }
    public void setCurrentPlayers(short currentPlayers)
    {
        this.currentPlayers = currentPlayers;
    }
    public int getMaxPlayers()
    {
        return maxPlayers;
    }
    public String getAppId() 
    {
        return appId;
    }
    public void setAppId(String appId) 
    {
        this.appId = appId;
    }
    
    /**
     * A positive slot marks a host. Zero or a negative slot marks a non-host.
     */
    boolean isHost()
    {
        if (slotId > 0) 
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    @Override
    public void readExternal(Reader in) 
    {
		// Device and address are read as separate objects, then linked on the next line.
		device = (Device) in.readObject();
        deviceAddress = (Address) in.readObject();
        device.setAddress(deviceAddress);
        appId = in.readUTF();
        // slotId must be read before isHost is checked, because it decides whether more fields
        // follow.
        slotId = in.readShort();        
        // For example, slotId 0 ends the record here, while slotId 2 means two more shorts follow:
        // currentPlayers, then maxPlayers.
        if (isHost())
        {
            currentPlayers = in.readShort();
            maxPlayers = in.readShort();
        }
    }
	@Override
	public void writeExternal(Writer out) 
	{
        out.writeObject(device);
        out.writeObject(deviceAddress);
        device.setAddress(deviceAddress);
        out.writeUTF(appId);
        out.writeShort(slotId);        
        // Keeps the write format in step with readExternal. For a non-host, the player counts are
        // neither written nor expected.
        if (isHost())
        {
            out.writeShort(currentPlayers);
            out.writeShort(maxPlayers);
        }
	}
    @Override
    public short getClassId() 
    {
        return CLASS_ID;
    }
    @Override
    public String toString() {
        return "RegistryInfo [device=" + device + ", deviceAddress="
                + deviceAddress + ", appId=" + appId + ", slotId=" + slotId
                + ", currentPlayers=" + currentPlayers + ", maxPlayers="
                + maxPlayers + "]";
    }

    
}
