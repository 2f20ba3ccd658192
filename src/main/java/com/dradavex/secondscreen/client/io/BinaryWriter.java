package com.dradavex.secondscreen.client.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes values little-endian into a pooled buffer that grows when full; the layout matches
 * BinaryReader.
 */
public class BinaryWriter implements Writer {

	private static final int STRING_LENGTH_THRESHOLD = 32;
	
	private ByteBuffer buffer = ByteBufferPool.allocate();
	
	public BinaryWriter() {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	/**
	 * Guarantees room for size more bytes past the position. Growing copies bytes 0 to position
	 * into a new array of capacity + size; e.g. a full 256 buffer needing 4 becomes 260. The grown
	 * buffer is not from the pool.
	 */
	private void ensureSize(int size) {
		final int capacity = buffer.capacity();
		final int position = buffer.position();
		
		final int remaining = capacity - position;
		if(remaining >= size) {
			return;
		}
		
		//all this grow stuff needs to be separated
		final byte[] tmp = new byte[capacity + size];
		
		//Store old data in tmp
		buffer.flip();
		
		int i=0;
		while(buffer.hasRemaining()) {
			tmp[i++] = buffer.get();
		}
		
		//recreate buffer
		buffer.clear();
		buffer = ByteBuffer.allocate(tmp.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		//put data back into buffer
		buffer.put(tmp);
		
		//move to origin position
		buffer.position(position);
	}
	
	
	@Override
	public void writeBoolean(boolean value) {
		ensureSize(1);
		
		if (value) {
			buffer.put((byte) 0x1);
		} else {
			buffer.put((byte) 0x0);
		}
	}

	@Override
	public void writeShort(short value) {
		ensureSize(2);
		
		buffer.putShort(value);
	}
	
	@Override
	public void writeInt(int value) {
		ensureSize(4);
		
		buffer.putInt(value);
	}

	@Override
	public void writeUnsignedInt(long value) {
		// The low 32 bits; readUnsignedInt reads them back as 0 to 2^32 - 1.
		writeInt((int)value);
	}

	@Override
	public void writeFloat(float value) {
		ensureSize(4);
		
		buffer.putFloat(value);
	}

	@Override
	public void writeDouble(double value) {
		ensureSize(8);
		
		buffer.putDouble(value);
	}

	private void writeObjectMarker() {
    	// Same bytes as writeUTF("@"): a 2-byte length of 1, then '@' (64).
    	buffer.putShort((short)1);
    	buffer.put((byte)64);
	}
	
	
	
	@Override
	public void writeUTF(String value) {
    	if(value == null) {
    		writeShort((short) 0);
    		return;
    	}
    	
    	final int stringLength = value.length();
    	
    	// Short strings reserve the worst case of 3 bytes per char to skip a counting pass; e.g.
    	// 10 chars reserve 30 bytes.
    	final int numBytes = (stringLength > STRING_LENGTH_THRESHOLD)
    		? countBytes(value) : 3 * stringLength;
    	
    	//ensure we have enough room for number and number of bytes
		ensureSize(numBytes + 2);
		
		// Leaves 2 bytes for the length, which is only known after encoding.
		final int startPos = buffer.position() + 2; //write string after numBytes
		
		//encode the string into bytearray at computed offset
		int endPos = encode(buffer.array(), startPos, value);
		
		//go back and write the length
		buffer.putShort((short) (endPos - startPos));
		buffer.position(endPos);
	}

	private static int countBytes(String s) {
		int result = 0;
		
    	for(int i=0, n=s.length(); i < n; i++) {
            final char ch = s.charAt(i);
            
            if(ch <= 0x7F) {
                result++;
            } else if(ch <= 0x7FF) {
                result += 2;
            } else {
                result += 3;
            }
    	}
    	
    	return result;
	}
	
	/**
	 * Writes each char as 1 to 3 UTF-8 bytes, and each surrogate pair as the 4 bytes of its code
	 * point, and returns the offset after the last byte.
	 */
	private static int encode(byte[] dst, int start, String s) {
        int offset = start;
        
        for (int i = 0, n = s.length(); i < n; i++) {
        	
            final char ch = s.charAt(i);
            
            if(ch <= 0x7F) {
                dst[offset++] = (byte) ch;
            } else if(ch <= 0x7FF) {
                dst[offset++] = (byte)(0xC0 | 0x1f & ch >> 6);
                dst[offset++] = (byte)(0x80 | 0x3f & ch);
            } else if(Character.isHighSurrogate(ch) && i + 1 < n
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                final int cp = Character.toCodePoint(ch, s.charAt(++i));
                dst[offset++] = (byte)(0xF0 | cp >> 18);
                dst[offset++] = (byte)(0x80 | 0x3f & cp >> 12);
                dst[offset++] = (byte)(0x80 | 0x3f & cp >> 6);
                dst[offset++] = (byte)(0x80 | 0x3f & cp);
            } else {
                dst[offset++] = (byte)(0xE0 | 0x0f & ch >> 12);
                dst[offset++] = (byte)(0x80 | 0x3f & ch >> 6);
                dst[offset++] = (byte)(0x80 | 0x3f & ch);
            }
        }
        
        return offset;
	}

	
	@Override
	public void writeObject(Externalisable obj) {
		// 5 bytes cover the 3-byte marker and the 2-byte class id.
		ensureSize(5);
		
    	//write encoding marker
		writeObjectMarker();
		
		//write class id
		buffer.putShort(obj.getClassId());
    	
		//write data
    	obj.writeExternal(this);
	}

    public void writePacket(Packet obj) {
    	// 9 bytes: 4 for the size, 3 for the marker, 2 for the class id.
    	ensureSize(9);
    	
    	//skip the length, will compute later
    	buffer.position(4);

    	//write encoding marker
		writeObjectMarker();
		
		//write class id
		buffer.putShort(obj.getClassId());
    	
		//write data
    	obj.writeExternal(this);
    	
    	final int pos = buffer.position();
    	// The size excludes its own 4-byte prefix.
    	final int packetSize = pos - 4;

    	//go back and write packet size
    	buffer.position(0);
    	buffer.putInt(packetSize);
    	
    	//move back to end of the buffer
    	buffer.position(pos);
    }
    
	public ByteBuffer getBuffer() {
		return buffer;
	}

	public void close() {
		// Makes the written bytes readable from position 0; write nothing more after this.
		buffer.flip();
	}

}
