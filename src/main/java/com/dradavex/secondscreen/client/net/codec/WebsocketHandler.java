/*
 * Handles websocket traffic after the HTTP upgrade. decode parses incoming frames incrementally,
 * unmasks them, reassembles fragmented messages and dispatches each complete message; encode wraps
 * outgoing packets as JSON text frames. The first data message, text or binary, is taken as the
 * remote version handshake and answered with the local one, and later messages are parsed as
 * Packets. Parse state, frame header fields and the fragment buffer persist between decode calls,
 * and protocol errors disconnect.
 */
package com.dradavex.secondscreen.client.net.codec;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.dradavex.secondscreen.client.io.BinaryReader;
import com.dradavex.secondscreen.client.io.JsonReader;
import com.dradavex.secondscreen.client.io.JsonWriter;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.net.VersionHandshake;
import com.dradavex.secondscreen.client.util.ByteBufferOutputStream;
import com.dradavex.secondscreen.client.util.floatconversion.FloatJsonFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class WebsocketHandler implements PacketDecoder, PacketEncoder {
    private static final String TAG = "WebsocketHandler";

	/**
	 * This is where parsing resumes on the next decode call after too few bytes arrived. It
	 * returns to FRAME_START only once a whole payload is consumed.
	 */
	private State state = State.FRAME_START;
	private static final JsonFactory jsonFactory = new FloatJsonFactory();
    private final Connection connection;
    /**
     * Set before the first data message is parsed, so a failed handshake parse is never retried on
     * a later message.
     */
    private boolean gotVersion;

    public WebsocketHandler(Connection connection) {
    	this.connection = connection;
    }
    
    private void error() {
    	this.connection.disconnect();
    }
    
    private void close() {
    	this.connection.disconnect();
    }

    private void sendFrameSync(byte[] frame) {
    	this.connection.sendSynchronous(ByteBuffer.wrap(frame));
    }
    
    private void sendFrame(byte[] frame) {
    	this.connection.sendAsync(ByteBuffer.wrap(frame));
    }
    
    private void sendVersionHandshake() throws IOException {
    	final ByteBufferOutputStream stream = new ByteBufferOutputStream();
    	final JsonGenerator generator = jsonFactory.createGenerator(stream);
    	// Leaves two bytes free at the front for the frame header, which is filled in once the
    	// JSON length is known.
    	stream.position(2);

    	VersionHandshake.LOCAL_HANDSHAKE.write(generator);
    	
    	generator.close();
    	
    	int totalLength = stream.position();
    	byte len = (byte)(totalLength-2);
    	
    	byte[] frame = stream.getArray();
    	frame[0] = (byte)(OPCODE_TEXT | 0x80);
    	frame[1] = len;
    	
    	ByteBuffer buffer = stream.getBuffer();
    	buffer.flip();
    	connection.sendSynchronous(buffer);
    }
    
    /**
     * Parses a text message as JSON. Any exception while parsing, replying or dispatching is
     * logged and disconnects.
     */
    private boolean handlePayload(byte[] data, int offset, int length) {
		try {
    		JsonParser parser = jsonFactory.createParser(data, offset, length);
			
    		if(!gotVersion) {
	    		gotVersion = true;
	    		VersionHandshake remote = VersionHandshake.fromJson(parser);
	    		parser.close();
	    		// Replies with the local handshake before checking, so the peer receives it even
	    		// when the versions disagree and the link is then closed.
	    		sendVersionHandshake();
	    		if(!connection.checkVersionHandshake(remote)) {
	    			close();
	    			return false;
	    		}
	    		return true;
    		}

			JsonReader reader = new JsonReader(parser);
			Packet packet = (Packet)reader.readObject();
			reader.close();
			connection.processPacket(packet);
		} catch(Exception e) {
			Log.w(TAG, "Error parsing packet", e);
			error();
			return false;
		}
		
		return true;
    }
    
    private boolean handleBinaryPayload(byte[] data, int offset, int length) {
		try {
    		ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
    		buffer.order(ByteOrder.LITTLE_ENDIAN);

    		if(!gotVersion) {
    			gotVersion = true;
	    		VersionHandshake remote = VersionHandshake.fromBuffer(buffer);
	    		sendVersionHandshake();
	    		if(!this.connection.checkVersionHandshake(remote)) {
	    			close();
	    			return false;
	    		}
	    		return true;
    		}

    		BinaryReader reader = new BinaryReader(buffer);
			Packet packet = (Packet)reader.readObject();
	        this.connection.processPacket(packet);
		} catch(Exception e) {
			Log.w(TAG, "Error parsing packet", e);
			error();
			return false;
		}
		
		return true;
    }

    /**
     * Dispatches a complete message by frameOpcode, which for reassembled messages holds the first
     * fragment's opcode. It returns false only when the connection was closed.
     */
    private boolean handleFrame(byte[] data, int offset, int length) {
    	if(OPCODE_TEXT == frameOpcode) {
    		return handlePayload(data, offset, length);
    	} else if (OPCODE_BINARY == frameOpcode) {
    		return handleBinaryPayload(data, offset, length);
    	} else if (OPCODE_PING == frameOpcode) {
    		// A ping is answered asynchronously with a pong carrying the same payload.
    		sendFrame(buildFrame(OPCODE_PONG, data, offset, length));
    	} else if (OPCODE_PONG == frameOpcode) {
    		// Pongs are ignored
    	} else if (OPCODE_CLOSE == frameOpcode) {
    		// A close is answered with an empty close frame through sendSynchronous before
    		// disconnecting.
    		sendFrameSync(buildFrame(OPCODE_CLOSE, EMPTY, 0, 0));
    		close();
    		return false;
    	}
    	
    	return true;
    }
    
    private boolean isReserved(int opcode) {
    	// Opcodes 0xB to 0xF count as reserved here. Opcodes 0x3 to 0x7 are rejected separately by
    	// the data-frame check in decodeInternal.
    	if(opcode > 0xA) return true;
    	return false;
    }
    
    /**
     * Builds a final, unmasked frame in a new array. A 200-byte payload uses marker 126 and two
     * big-endian length bytes, giving header 0x80|opcode, 126, 0x00, 0xC8. Lengths above 0xFFFF
     * use marker 127 and eight bytes.
     */
    private byte[] buildFrame(byte opcode, byte[] payload, int offset, int length) {
    	byte[] frame;
    	byte prefix = (byte)(0x80 | opcode);
    	
		if (length <= 125) {
			frame = new byte[length+2];
			frame[0] = prefix;
			frame[1] = (byte)length;
			System.arraycopy(payload, offset, frame, 2, length);
		} else if (length <= 0xFFFF) {
			frame = new byte[length+4];
			frame[0] = prefix;
			frame[1] = 126;	
			frame[2] = (byte)(length >> 8);
			frame[3] = (byte)(length & 0xFF);
			System.arraycopy(payload, offset, frame, 4, length);
		} else {
			frame = new byte[length+10];
			frame[0] = prefix;
			frame[1] = 127;
	
			frame[2] = frame[3] = frame[4] = frame[5] = 0;
			frame[6] = (byte)(length >> 24);
			frame[7] = (byte)(length >> 16);
			frame[8] = (byte)(length >> 8);
			frame[9] = (byte)(length & 0xFF);
			System.arraycopy(payload, offset, frame, 10, length);
		}

   		return frame;	
    }


    @Override
	public boolean decode(ByteBuffer buffer) {
		boolean success = decodeInternal(buffer);
		
		// Rewinds to the mark decodeInternal left, which is the end of the last fully parsed
		// stage. Partly read bytes of a short stage are therefore read again, while a dispatched
		// frame stays consumed.
		buffer.reset();
		
		return success;
	}

    private static enum State { FRAME_START, MASKING_KEY, PAYLOAD }
	private static final byte OPCODE_CONT   = 0x0;
	private static final byte OPCODE_TEXT   = 0x1;
	private static final byte OPCODE_BINARY = 0x2;
	private static final byte OPCODE_CLOSE  = 0x8;
	private static final byte OPCODE_PING   = 0x9;
	private static final byte OPCODE_PONG   = 0xA;
	private static final byte[] EMPTY = new byte[0];
	private boolean frameFinalFlag;
	private int frameOpcode;
	private int framePayloadLength;
	private boolean frameMasked;
	private static final int FRAME_MASK_LENGTH = 4;
	private final byte[] mask = new byte[FRAME_MASK_LENGTH];
	/**
	 * Nonzero while a fragmented message is being collected, and it counts that message's frames.
	 */
	private int fragmentedFramesCount;
	/**
	 * Holds the concatenated payloads of that message until its final continuation frame.
	 */
	private ByteArrayOutputStream fragmentedOutput;
	private int fragmentOpcode;

    private boolean decodeInternal(ByteBuffer buffer) {
    	buffer.mark();
    	
    	switch(state) {
	    	case FRAME_START:
	    		if (buffer.remaining() < 2) return false;
	    		
	            byte b = buffer.get();
	            frameFinalFlag = (b & 0x80) != 0;
	            int frameRsv = (b & 0x70) >> 4;
	            frameOpcode = b & 0x0F;
	
	            b = buffer.get();
	            frameMasked = (b & 0x80) != 0;
	            int framePayloadLen1 = b & 0x7F;
	
	            // Reserved bits must be zero and every incoming frame must be masked; anything
	            // else closes the connection.
	            if (frameRsv != 0 || !frameMasked) {
	            	error();
	                return false;
	            }
	
	            // Opcodes 8 and above are control frames, which may not be fragmented and carry at
	            // most 125 bytes.
	            boolean isControlFrame = frameOpcode > 7;
	            
	            if (isControlFrame && (!frameFinalFlag || framePayloadLen1 > 125)) {
	            	error();
	                return false;
	            }
	
	            if (isReserved(frameOpcode)) {
	            	error();
	                return false;
	            }
	            
	            if (!isControlFrame) {
	            	if(OPCODE_CONT != frameOpcode && OPCODE_TEXT != frameOpcode && OPCODE_BINARY != frameOpcode) {
		            	error();
		            	return false;
		            }
	                // A continuation with no message in progress is a protocol error, and so is a
	                // new text or binary frame while one is in progress.
	                if (fragmentedFramesCount == 0 && OPCODE_CONT == frameOpcode) {
		            	error();
	                    return false;
	                }
	                if (fragmentedFramesCount != 0 && OPCODE_CONT != frameOpcode && OPCODE_PING != frameOpcode) {
	                	error();
	                    return false;
	                }
	            }
	
	            buffer.order(ByteOrder.BIG_ENDIAN);
	            // 126 means the length follows in two big-endian bytes, so 0x01 0x00 gives 256.
	            // 127 means eight bytes, limited here to the int range.
	            if (framePayloadLen1 == 126) {
	            	if(buffer.remaining() < 2) return false;
	                int c1 = buffer.get() & 0xFF;
	                framePayloadLength = (c1 << 8 | buffer.get() & 0xFF);
	            } else if (framePayloadLen1 == 127) {
	            	if(buffer.remaining() < 8) return false;
	                long longPayloadLength = buffer.getLong();
	                if (longPayloadLength < 0 || longPayloadLength > Integer.MAX_VALUE) {
	                	error();
	                	return false;
	                }
	                framePayloadLength = (int)longPayloadLength;
	            } else {
	                framePayloadLength = framePayloadLen1;
	            }

	            // The header is fully read, so a rewind after a short read now comes back here
	            // instead of to the frame start.
	            buffer.mark();
	            state = State.MASKING_KEY;
		    case MASKING_KEY:
		    	if(frameMasked) {
		    		if(buffer.remaining() < FRAME_MASK_LENGTH) return false;
		    		buffer.get(mask);
		            buffer.mark();
		    	}
	            state = State.PAYLOAD;
		    case PAYLOAD:
		    	if(buffer.remaining() < framePayloadLength) return false;
		        break;
		    default:
		    	return true;
    	}
    	
    	// Index into the backing array, so the buffer must be array-backed. The mask is applied in
    	// place there.
    	int bufferStart = buffer.arrayOffset()+buffer.position();
    	int endPosition = framePayloadLength + buffer.position();

    	byte[] bytes = buffer.array();

        buffer.position(endPosition);
        buffer.mark();
        state = State.FRAME_START;
        
        if (frameMasked) {
        	applyMask(bufferStart, bytes);
        }
        
        // A non-continuation frame without the final flag starts a new fragmented message, and a
        // continuation frame appends to it.
        if (OPCODE_CONT != frameOpcode && !frameFinalFlag) {
        	fragmentedFramesCount = 1;
        	fragmentedOutput = new ByteArrayOutputStream();
            fragmentedOutput.write(bytes, bufferStart, framePayloadLength);
        	fragmentOpcode = frameOpcode;
        } else if(OPCODE_CONT == frameOpcode && fragmentedFramesCount > 0) {
        	fragmentedFramesCount++;
        	fragmentedOutput.write(bytes, bufferStart, framePayloadLength);
        }
        
        if (frameFinalFlag) {
        	// The last continuation frame dispatches the whole concatenated message under the
        	// first fragment's opcode, then clears the fragment state.
        	if(OPCODE_CONT == frameOpcode) {
        		frameOpcode = fragmentOpcode;
        		fragmentOpcode = 0;
        		fragmentedFramesCount = 0;
        		byte[] fragments = fragmentedOutput.toByteArray();
				boolean result = handleFrame(fragments, 0, fragments.length);
        		fragmentedOutput = null;
        		return result;        		
        	} else {
        		return handleFrame(bytes, bufferStart, framePayloadLength);
        	}
        }

        return true;
    }
    
    /**
     * XORs the payload in place with the key, four bytes per step and then the leftovers one by
     * one. For a 6-byte payload at index 10, the fast loop covers 10 to 13, and the tail uses key
     * bytes 0 and 1 for 14 and 15.
     */
    private void applyMask(final int bufferStart, final byte[] bytes) {
    	final byte mask0 = mask[0];
    	final byte mask1 = mask[1];
    	final byte mask2 = mask[2];
    	final byte mask3 = mask[3];
    	
    	final int end = bufferStart + framePayloadLength;
    	final int endFast = end-3;
    	int i;
    	// improve speed on larger buffers
    	for(i = bufferStart; i < endFast; i += 4) {
    		bytes[i] ^= mask0;
    		bytes[i+1] ^= mask1;
    		bytes[i+2] ^= mask2;
    		bytes[i+3] ^= mask3;
    	}
    	for(; i < end; i++) {
    		bytes[i] ^= mask[(i-bufferStart) & 0x3];
    	}
    }

    
	/**
	 * Writes the JSON after 10 reserved bytes, then fills a header that ends exactly where the
	 * JSON begins. A 50-byte body uses bytes 8 and 9 (0x81, 50); a 300-byte body uses bytes 6 to 9
	 * (0x81, 126, 0x01, 0x2C). Returns null if writing fails.
	 */
	@Override
	public ByteBuffer encode(Packet packet) {
    	final ByteBufferOutputStream stream = new ByteBufferOutputStream();
    	stream.position(10);
    	try {
    		JsonWriter writer = new JsonWriter(stream, jsonFactory);
	    	writer.writeObject(packet);
	    	writer.close();
    	} catch(Exception e) {
    		Log.e(TAG, "Error writing packet", e);
    		return null;
    	}
    	final int end = stream.position(); 
    	final int length = end - 10;
    	final byte prefix = (byte)(OPCODE_TEXT | 0x80);
    	final byte[] frame = stream.getArray();
    	int start;
		if (length <= 125) {
			start = 8;
			frame[start  ] = prefix;
			frame[start+1] = (byte)length;
		} else if (length <= 0xFFFF) {
			start = 6;
			frame[start  ] = prefix;
			frame[start+1] = 126;	
			frame[start+2] = (byte)(length >> 8);
			frame[start+3] = (byte)(length & 0xFF);
		} else {
			start = 0;
			frame[0] = prefix;
			frame[1] = 127;

			frame[2] = frame[3] = frame[4] = frame[5] = 0;
			frame[6] = (byte)(length >> 24);
			frame[7] = (byte)(length >> 16);
			frame[8] = (byte)(length >> 8);
			frame[9] = (byte)(length & 0xFF);
		}
		
    	final ByteBuffer buffer = stream.getBuffer();
    	// flip puts the limit at the end of the JSON, and the position is then moved to the
    	// header's first byte.
    	buffer.flip();
    	buffer.position(start);
    	
    	return buffer;
	}
}
