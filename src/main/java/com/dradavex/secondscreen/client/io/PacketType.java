/*
 * Packet kinds with integer codes; fromInt indexes values() by the code, so codes below 0 or past
 * the last ordinal map to UNKNOWN.
 */
package com.dradavex.secondscreen.client.io;

public enum PacketType {
	
	DATA(0),
	PING(1),
	ACK(2),
	ECHO(3),
	ANALYSIS(4),
	KEEP_ALIVE(5),
	UNKNOWN(-1);
	
	private final int type;
	
	private PacketType(int type) {
		this.type = type;
	}
	
	public int asInt() {
		return type;
	}
	
	public static PacketType fromInt(int type) {
		if(type < 0 || type >= values().length) {
			return UNKNOWN;
		}
		return values()[type];
	}

}
