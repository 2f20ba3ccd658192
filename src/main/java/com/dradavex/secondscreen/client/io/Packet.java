/*
 * Envelope sent between devices: header fields for routing, timing and sender identity, plus an
 * optional nested payload object. writeExternal and readExternal must keep the same field order,
 * because both the binary and the JSON readers consume fields purely by position. On write, a zero
 * sequence is replaced by the next value of a counter shared by all packets in the process, so the
 * first packet written gets 1. The sending address and the reliability are not serialised and are
 * held only locally.
 */
package com.dradavex.secondscreen.client.io;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public final class Packet implements Externalisable {
	
	/**
	 * Shared across threads; incrementAndGet gives each packet with no sequence set a distinct
	 * number.
	 */
	private static final AtomicInteger counter = new AtomicInteger(0);
	
	//info about the sending device
	private PacketType packetType = PacketType.DATA;
	private Reliability reliability = Reliability.UNRELIABLE;
	private DeviceType deviceType = DeviceType.ANDROID;
	private String deviceId;
	private String deviceName;
	
	//stuff for transmission
	private int sequence; //unique incrementing number easy tracking
	private int channel = 0;
	
	//timing info
	private double timestamp = 0;
	private double rtt;
	
	//the payload
	private Externalisable message;

    private SocketAddress sendingAddress;
	
	
	public SocketAddress getSendingAddress() {
        return sendingAddress;
    }

    public Reliability getReliability() {
        return reliability;
    }


    public void setReliability(Reliability reliability) {
        this.reliability = reliability;
    }


    public void setSendingAddress(SocketAddress addr) {
        sendingAddress = addr;
    }

    public PacketType getPacketType() {
		return packetType;
	}

	public void setPacketType(PacketType packetType) {
		this.packetType = packetType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}
	
	public Externalisable getMessage() {
		return message;
	}

	public void setMessage(Externalisable message) {
		this.message = message;
	}

	@Override
	public void readExternal(Reader in) {
		
		//should be in same order as writeExternal
		channel = in.readInt();
		sequence = in.readInt();
        
		timestamp = in.readDouble();
        rtt = in.readDouble();
        
		// Codes outside PacketType's range decode as UNKNOWN, and device codes outside
		// DeviceType's range decode as ANY.
		packetType = PacketType.fromInt(in.readInt());
		
        deviceType = DeviceType.fromInt(in.readInt());
        deviceId = in.readUTF();
        deviceName = in.readUTF();
        
        // A flag precedes the payload; when it is false, message keeps its current value rather
        // than being cleared.
        final boolean hasMessage = in.readBoolean();
        if(hasMessage) {
        	message = in.readObject();
        }
	}

	@Override
	public void writeExternal(Writer out) {
		//set sequence num if not set
		if(sequence == 0 ) {
			// The number is stored in the field, so writing the same packet again sends the same
			// sequence.
			sequence = counter.incrementAndGet();
		}
		
		out.writeInt(channel);
		out.writeInt(sequence);
		
        out.writeDouble(timestamp );
        out.writeDouble(rtt );
        
        out.writeInt( packetType.asInt() );
		
		out.writeInt( deviceType.asInt() );
        out.writeUTF( deviceId );
        out.writeUTF( deviceName );
	   
        if ( message != null ) {
            out.writeBoolean( true );
            out.writeObject( message );
        } else {
            out.writeBoolean( false );
        }

	}

	@Override
	public short getClassId() {
		// The readers map id 0 to a class through TypeRegistry, and readPacket's cast succeeds
		// only if Packet is what is registered there.
		return 0;
	}


    @Override
    public String toString() {
        return "Packet [deviceType=" + deviceType + ", deviceId=" + deviceId
                + ", deviceName=" + deviceName + ", packetType=" + packetType
                + ", channel=" + channel + ", sequence=" + sequence
                + ", timestamp=" + timestamp + ", rtt=" + rtt + ", message="
                + message + "]";
    }
}
