/*
 * Maps class ids to Externalisable classes so readers can create an empty instance for an id read
 * from the wire.
 */
package com.dradavex.secondscreen.client.io;

import java.util.HashMap;

public final class TypeRegistry {
	
	private static final HashMap<Short, Class<? extends Externalisable>> ID_TO_CLASS ;
	
	static {
		ID_TO_CLASS = new HashMap<Short, Class<? extends Externalisable>>();
	}
	
	
	private TypeRegistry() {		
	}
	
	
	static Externalisable getInstance(short classId) {
		try {
			Class<? extends Externalisable> clazz = ID_TO_CLASS.get(classId);
			
			// newInstance needs an accessible no-argument constructor; any failure is rethrown as
			// IllegalStateException, and an unknown id returns null.
			return clazz != null ?  clazz.newInstance() : null;
			
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	public static void registerClass(int classId, Class<? extends Externalisable> clazz) {
		//TODO: enforce that a class is only registered once
		
		ID_TO_CLASS.put((short) classId, clazz);
	}
}
