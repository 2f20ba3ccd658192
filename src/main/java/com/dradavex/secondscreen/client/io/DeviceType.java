/*
 * Maps device kinds to integer codes; fromInt indexes values() by the code, so each code must
 * equal its constant's ordinal, and codes out of range give ANY.
 */
package com.dradavex.secondscreen.client.io;

public enum DeviceType {
	
	ANY(0),
	UNITY(1),
	IPHONE(2),
	FLASH(3),
	ANDROID(4),
	NATIVE(5),
	PALM(6),
	SERVER(7);
	
	private final int type;
	
	private DeviceType(int type) {
		this.type = type;
	}
	
	public int asInt() {
		return type;
	}
	
	public static DeviceType fromInt(int type) {
		if(type < 0 || type >= values().length) {
			return ANY;
		}
		return values()[type];
	}

}
