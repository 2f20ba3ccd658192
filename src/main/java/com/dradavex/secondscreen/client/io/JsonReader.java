/*
 * Reads the same field sequence as BinaryReader, but from JSON tokens pulled from a Jackson
 * parser, so each read first advances one token and then converts it. Objects are JSON arrays
 * whose first element is the class id, followed by the fields the object reads itself. Parser
 * exceptions are rethrown unchecked as RuntimeException.
 */
package com.dradavex.secondscreen.client.io;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/** JSON external adapter reading primitives and objects from a Jackson parser.
 * 
 */
public class JsonReader implements Reader {

	private final JsonParser parser;

	
	public JsonReader(JsonParser parser) {
		this.parser = parser;
	}

	@Override
	public boolean readBoolean() {
		try {
			parser.nextToken();
			return parser.getBooleanValue();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public short readShort() {
		try {
			parser.nextToken();
			return parser.getShortValue();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int readInt() {
		try {
			final JsonToken token = parser.nextToken();
			
			// Only this method turns a JSON null token into 0.
			if(token == JsonToken.VALUE_NULL) {
				return 0;
			}
			
			return parser.getIntValue();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public long readUnsignedInt() {
		try {
			parser.nextToken();
			return parser.getLongValue();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public float readFloat() {
		try {
			parser.nextToken();
			return parser.getFloatValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public double readDouble() {
		try {
			parser.nextToken();
			return parser.getDoubleValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String readUTF() {
		try {
			parser.nextToken();
			// A JSON null token yields the default "" rather than null.
			return parser.getValueAsString("");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Externalisable readObject() {
		try {
			parser.nextToken();
			//expects [ 
			assert parser.getCurrentToken() == JsonToken.START_ARRAY;
			
			//expect array to tell us what class this is
			final short type = readShort();
			// An id with no registered class gives null here, so the readExternal call below
			// throws, and that surfaces as a RuntimeException.
			final Externalisable obj = TypeRegistry.getInstance(type);

			obj.readExternal(this);

			// Consumes the closing bracket so the next read starts after this object; the asserts
			// check the brackets only when assertions are enabled.
			parser.nextToken();
			//expects ]
			assert parser.getCurrentToken() == JsonToken.END_ARRAY;

			return obj;

		} catch (Exception e) {
			
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] getBytes(int expectedLength) {
		try {
			
			parser.nextToken();
			
			// getBinaryValue decodes the Base64 text of the current string token.
			return parser.getBinaryValue();
			
		} catch (Exception e) {
			
			throw new RuntimeException(e);
		}
	}
	
	public void close() throws IOException {
		parser.close();
	}
}
