/*
 * Decodes little-endian values from a ByteBuffer in the layout BinaryWriter produces. Strings are
 * an unsigned 16-bit byte count followed by UTF-8 bytes. Objects are a marker string, a class id,
 * and then fields the object reads through this reader. Every read advances the position, so
 * fields must be read in the order they were written.
 */
package com.dradavex.secondscreen.client.io;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BinaryReader implements Reader {

	private final static String TAG = "BinaryReader";
	
	private final ByteBuffer buffer;
	
	public BinaryReader(ByteBuffer buffer) {
		this.buffer = buffer;
		// Sets the order on the caller's buffer itself, so that buffer stays little-endian after
		// this reader is done.
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	@Override
	public boolean readBoolean() {
		final byte b = this.buffer.get();
		
		if(b != 0) return true;
		
		return false;
	}

	@Override
	public short readShort() {
		return this.buffer.getShort();
	}

	@Override
	public int readInt() {
		return this.buffer.getInt();
	}
	
	@Override
	public long readUnsignedInt() {
		// The mask keeps all 32 bits unsigned: bytes FF FF FF FF give getInt -1, which is returned
		// as 4294967295.
		return this.buffer.getInt() & 0xFFFFFFFFL;
	}

	@Override
	public float readFloat() {
		return this.buffer.getFloat();
	}

	@Override
	public double readDouble() {
		return this.buffer.getDouble();
	}

	@Override
	public String readUTF() {
		// The mask allows lengths up to 65535: bytes 00 80 give getShort -32768, which is used as
		// 32768.
		final int len = this.buffer.getShort() & 0xFFFF;
		
		if (len == 0) return "";
		
		final byte[] buf = new byte[len];
		this.buffer.get(buf);
		
		try {
			return new String(buf,"UTF8");
		} catch (final UnsupportedEncodingException e) {
			Log.e(TAG, "Error reading UTF from buffer", e);
			return "";
		}
	}

	@Override
	public Externalisable readObject() {
		//read the encoding marker
		final String encoding = this.readUTF();
		
		if(!"@".equals(encoding)) {
			Log.d(TAG, "Error reading Object, unknown encoding: " + encoding);
			return null;
		}
		
		//read the class id
		final short classId = readShort();
		
		//create the instance
		final Externalisable obj = TypeRegistry.getInstance(classId);
		
		if(obj == null) {
			Log.d(TAG, "Error reading Object, unknown class id: " + classId);
			return null;
		}
		
		//decode the contents
		obj.readExternal(this);
		
		return obj;
	}
	
    public Packet readPacket() {
        //skip the packet size
        this.readInt();

        return (Packet) this.readObject();
    }
	
	@Override
	public byte[] getBytes(int length) {
		final byte[] buf = new byte[length];
		buffer.get(buf);
		return buf;
	}

}
