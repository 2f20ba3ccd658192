/*
 * Objects that write and read their own fields, identified on the wire by a class id.
 */
package com.dradavex.secondscreen.client.io;

public interface Externalisable {

	void readExternal(Reader reader);
	void writeExternal(Writer writer);
	
	short getClassId();
}
