/*
 * Exposes Java methods to page JavaScript through a WebView JavaScript interface. Through it the
 * page fetches the bridge script, forwards button presses and named messages to the host via the
 * RpcSender, drains queued outgoing messages from the PendingMessageQueue, and reports that the
 * bridge is ready. WebView calls these methods on its own background thread, so readiness is
 * posted through a Handler, which delivers the delegate callback on the Looper of the thread that
 * built this object. sendToHost turns a JSON array of scalars into typed Java objects before
 * forwarding them.
 */
package com.dradavex.secondscreen.client.controls.web;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dradavex.secondscreen.client.channel.RpcSender;
import com.dradavex.secondscreen.client.model.Invoke;
import com.dradavex.secondscreen.client.session.MessageToJs;

import java.lang.ref.WeakReference;

class ExposedJsInterface {
	private static final String TAG = "ExposedJsInterface";
	/**
	 * Message code the handler turns into a Delegate.onBridgeReady call.
	 */
	private static final int BRIDGE_READY = 1;
	
	interface Delegate {
		void onBridgeReady();
	}
	
	/**
	 * Holds the delegate weakly so a posted message does not keep it alive; if it has been
	 * collected, the message is dropped.
	 */
	private static class InternalHandler extends Handler {
		private final WeakReference<Delegate> mReference;
		
		private InternalHandler(final Delegate delegate) {
			mReference = new WeakReference<Delegate>(delegate);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			final Delegate delegate = mReference.get();
			if(delegate == null) {
				return;
			}
			
			if(BRIDGE_READY == msg.what) {
				delegate.onBridgeReady();
			}
		}
	}
	
	/**
	 * Makes only the first onBridgeReady call post a message, however often the script calls it.
	 */
	private boolean mReady = false;
	private final RpcSender mSender;
	private final InternalHandler mHandler;
	private final PendingMessageQueue mMessages;
	private final JsonFactory mJsonFactory;
	
	ExposedJsInterface(final RpcSender sender,final PendingMessageQueue messages,final Delegate delegate) {
		mSender = sender;
		mMessages = messages;
		mHandler = new InternalHandler(delegate);
		mJsonFactory = new JsonFactory();
	}
	
	/**
	 * Returns the bridge script, InjectedBridge.SOURCE.
	 */
	@JavascriptInterface
	public String injectMe() {
		return InjectedBridge.SOURCE;
	}

	@JavascriptInterface
	public void sendButton(final String button, final String state) {
		if(button != null && state != null) {
			mSender.sendInvoke(button, state);
		}
	}
	
	@JavascriptInterface
	public void onBridgeReady() {
		if(!mReady) {
			mReady = true;
			mHandler.sendEmptyMessage(BRIDGE_READY);
		}
	}
	
	@JavascriptInterface
	public String pollMessages(final boolean fromOnlineEvent) {
		return mMessages.popEncodedMessages(fromOnlineEvent);
	}
	
	@JavascriptInterface
	public void testLatency() {
		// Queues an empty "latencyReply" so the page can time a round trip through the queue and
		// its notification.
		mMessages.addMessage(new MessageToJs("latencyReply", new Object[0]));
	}
	
	@JavascriptInterface
	public void sendToHost(final String messageName,final int numArgs, final String argsJson) {
		// With no arguments, argsJson is not parsed at all.
		if(numArgs == 0) {
			mSender.sendInvoke("messageFromJs", new Invoke(messageName, new Object[0]));
			return;
		}
		
		// every encoded parameter takes at least one character of the JSON text
		if(numArgs < 0 || argsJson == null || numArgs > argsJson.length()) {
			Log.e(TAG, "sendToHost: invalid parameter count " + numArgs);
			return;
		}
		
		try {
			final Object[] params = new Object[numArgs];
			final JsonParser parser = mJsonFactory.createParser(argsJson);
			// Consumes the array's START_ARRAY, so each later token is one element;
			// "[\"up\",3,1.5,true,null]" with numArgs 5 yields {"up", 3, 1.5f, TRUE, ""}, and
			// elements past numArgs are ignored.
			parser.nextToken();
			for(int i = 0; i < numArgs; ++i) {
				final JsonToken next = parser.nextToken();
				switch(next) {
				case VALUE_STRING:
					params[i] = parser.getText();
					break;
					
				case VALUE_NUMBER_INT:
					// An integer outside int range makes getIntValue throw, and the catch below
					// drops the whole message.
					params[i] = Integer.valueOf(parser.getIntValue());
					break;
					
				case VALUE_NUMBER_FLOAT:
					params[i] = Float.valueOf(parser.getFloatValue());
					break;
					
				case VALUE_TRUE:
					params[i] = Boolean.TRUE;
					break;
					
				case VALUE_FALSE:
					params[i] = Boolean.FALSE;
					break;
					
				case VALUE_NULL:
					// null arrives as the empty string, matching the JS side's encoding
					params[i] = "";
					break;
					
				// Reached for nested arrays or objects, or for END_ARRAY when the array holds
				// fewer than numArgs elements; nothing is sent.
				default:
					Log.e(TAG, "sendToHost: unhandled parameter type " + parser.getCurrentToken() + " in " + argsJson);
					return;
				}
			}
			
			parser.close();
			mSender.sendInvoke("messageFromJs", new Invoke(messageName, params));
			return;
		} catch(final Exception e) {
			Log.e(TAG, "error parsing json", e);
		}
	}
}
