/*
 * Emits values as JSON tokens through a Jackson generator writing to the given OutputStream, in
 * the layout JsonReader expects. writeObject wraps each object in an array that starts with its
 * class id. The object's writeExternal then adds its fields inside that array through this writer,
 * so nested objects become nested arrays. IOExceptions become RuntimeException, and close flushes
 * the generator's buffered output.
 */
package com.dradavex.secondscreen.client.io;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;

public class JsonWriter implements Writer {

	private JsonGenerator generator;
    

    public JsonWriter(OutputStream outputStream, JsonFactory factory) throws IOException {
    	this.generator = factory.createGenerator(outputStream);	
    }

    @Override
    public void writeBoolean(boolean value) {
    	try {
			generator.writeBoolean(value);
		} catch (IOException e) {
			
			throw new RuntimeException(e);
		}
    }

    @Override
    public void writeShort(short value) {
    	try {
			generator.writeNumber(value);
		} catch (IOException e) {
			
			throw new RuntimeException(e);
		}
    }

    @Override
    public void writeInt(int value) {
    	try {
			generator.writeNumber(value);
		} catch (IOException e) {
			
			throw new RuntimeException(e);
		}
    }

    @Override
    public void writeUnsignedInt(long value) {
    	try {
			generator.writeNumber(value);
		} catch (IOException e) {
			
			throw new RuntimeException(e);
		}
    }

    @Override
    public void writeFloat(float value) {
    	try {
			generator.writeNumber(value);
		} catch (IOException e) {
			
			throw new RuntimeException(e);
		}
    }

    @Override
    public void writeDouble(double value) {
    	try {
			generator.writeNumber(value);
		} catch (IOException e) {
			
			throw new RuntimeException(e);
		}
    }

    @Override
    public void writeUTF(String value) {
    	try {
			// A null string is written as a JSON null.
			generator.writeString(value );
		} catch (IOException e) {
			
			throw new RuntimeException(e);
		}
    }

    @Override
    public void writeObject(Externalisable obj) {
    	try {
    		generator.writeStartArray();
	    	
	    	//write class id
	    	generator.writeNumber( obj.getClassId() );
	    	
	    	obj.writeExternal( this );
    		// Closing the array after the fields lets JsonReader consume the matching END_ARRAY.
    		generator.writeEndArray();
			
		} catch (IOException e) {
			
			throw new RuntimeException(e);
		}
    }

	public void close() {
    	try {
			generator.close();
		} catch (IOException e) {
			
			throw new RuntimeException(e);
		}
	}
}
