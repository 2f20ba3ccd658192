/*
 * Buffers messages bound for the page and hands them over as one JSON string when the bridge
 * script polls. Delivery is signalled indirectly: addMessage posts to a handler, which sets the
 * WebView's network availability to the current online flag, and the page reacts to the resulting
 * online or offline event by calling pollMessages(true). That call flips the flag, so the next
 * notification produces the opposite event, and it drains the buffer. The list and the flag are
 * accessed under the instance lock in addMessage and popEncodedMessages.
 */
package com.dradavex.secondscreen.client.controls.web;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.dradavex.secondscreen.client.session.MessageToJs;
import com.dradavex.secondscreen.client.util.floatconversion.FloatJsonFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

class PendingMessageQueue {
	private static final String TAG = "PendingMessageQueue";
	/**
	 * Message code for a pending notification to the page.
	 */
	private static final int TOGGLE_ONLINE = 1;
	
	/**
	 * Holds the queue weakly so posted messages do not keep it alive.
	 */
	private static class InternalHandler extends Handler {
		private final WeakReference<PendingMessageQueue> mReference;
		
		private InternalHandler(final PendingMessageQueue queue) {
			mReference = new WeakReference<PendingMessageQueue>(queue);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			final PendingMessageQueue queue = mReference.get();
			if(queue == null) {
				return;
			}
			
			if(TOGGLE_ONLINE == msg.what) {
				queue.notifyOnline();
			}
		}
	}
	
	private final Handler mHandler;
	private final WebView mWebView;
	private final ArrayList<MessageToJs> mMessages = new ArrayList<MessageToJs>();
	private final JsonFactory mJsonFactory;
	/**
	 * Worked cycle: availability starts true and the flag false; a message sets availability false
	 * (offline event), the poll flips the flag to true, the next message sets it true (online
	 * event), and the poll flips it back to false.
	 */
	private boolean online = false;
	
	PendingMessageQueue(final WebView webView) {
		mHandler = new InternalHandler(this);
		mWebView = webView;
		mJsonFactory = new FloatJsonFactory();
		// Starting as available while the flag is false makes the first notification a real
		// change.
		mWebView.setNetworkAvailable(true);
	}
	
	void addMessage(final MessageToJs message) {
		synchronized(this) {
			mMessages.add(message);
			// The WebView call is deferred to the handler's thread instead of running on the
			// caller's thread.
			mHandler.sendEmptyMessage(TOGGLE_ONLINE);
		}
	}
	
	// Flipping network availability fires an online/offline event in the page, which makes the script poll for messages
	private void notifyOnline() {
		// Skips the event when the page already drained the list before the handler ran.
		if(!mMessages.isEmpty()) {
			mWebView.setNetworkAvailable(online);
		}
	}
	
	/**
	 * Writes one scalar; an unsupported type is logged and skipped, which shortens the argument
	 * array, so {"a", aList, 2} is written as ["a",2].
	 */
	private void outputParam(final Object param,final JsonGenerator generator) throws IOException {
		if(param instanceof String) {
			generator.writeString((String)param);
		}
		else if(param instanceof Integer) {
			generator.writeNumber(((Integer)param).intValue());
		}
		else if(param instanceof Boolean) {
			generator.writeBoolean(((Boolean)param).booleanValue());
		}
		else if(param instanceof Float) {
			generator.writeNumber(((Float)param).floatValue());
		}
		else if(param instanceof Double) {
			generator.writeNumber(((Double)param).doubleValue());
		}
		else if(param instanceof Short) {
			generator.writeNumber(((Short)param).shortValue());
		}
		else if(param instanceof Long) {
			generator.writeNumber(((Long)param).longValue());
		}
		else {
			Log.w(TAG, "unknown parameter type: " + param);
		}
	}
	
	/**
	 * Each message becomes [name, [args...]], matching message[0] and message[1] in the bridge
	 * script.
	 */
	private void outputMessage(final MessageToJs message,final JsonGenerator generator) throws IOException {
		generator.writeStartArray();
		generator.writeString(message.getMessageName());
		generator.writeStartArray();
		for(final Object param: message.getParams()) {
			outputParam(param, generator);
		}
		generator.writeEndArray();
		generator.writeEndArray();
	}
	
	String popEncodedMessages(final boolean fromOnlineEvent) {
		synchronized(this) {
			// The flag is flipped before the empty check so it keeps matching the WebView state
			// even when there is nothing to send.
			if(fromOnlineEvent) {
				online = !online;
			}
			
			if(mMessages.isEmpty()) {
				return null;
			}
			
			final StringWriter writer = new StringWriter();
			try {
				final JsonGenerator generator = mJsonFactory.createGenerator(writer);
				generator.writeStartArray();
				for(final MessageToJs message: mMessages) {
					outputMessage(message, generator);
				}
				
				generator.writeEndArray();
				generator.flush();
				generator.close();
				// Example result for one queued latency test: [["latencyReply",[]]].
				return writer.getBuffer().toString();
			} catch(final Exception e) {
				Log.w(TAG, "Error encoding messages", e);
				return null;
			} finally {
				// The list is cleared even when encoding fails, so a message that cannot be
				// encoded is dropped along with the rest rather than retried on every poll.
				mMessages.clear();
			}
		}
	}
}
