/*
 * Builds and owns a WebView that hosts web-based controls. The constructor wires a
 * PendingMessageQueue, the page clients that report to a weakly held delegate, and an
 * ExposedJsInterface registered under the name the injected script reads, then enables JavaScript.
 * Session messages flow into the queue, and bridge readiness flows out to the delegate. After
 * cleanUp the WebView is destroyed and must not be used.
 */
package com.dradavex.secondscreen.client.controls.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradavex.secondscreen.client.channel.RpcSender;
import com.dradavex.secondscreen.client.session.InternalSession;
import com.dradavex.secondscreen.client.session.MessageToJs;
import com.dradavex.secondscreen.client.session.MessageToJsListener;

public class WebControls implements MessageToJsListener, ExposedJsInterface.Delegate {
	private final WebView mWebView;
	private final PendingMessageQueue mMessageQueue;
	private final WeakWebControlsDelegate mDelegate;

	@SuppressLint("SetJavaScriptEnabled")
	public WebControls(final Context context,final RpcSender sender,WebControlsDelegate delegate) {
		mWebView = new WebView(context);
		// The queue must exist before the interface that drains it is built.
		mMessageQueue = new PendingMessageQueue(mWebView);
		mDelegate = new WeakWebControlsDelegate(delegate);
				
		mWebView.setWebViewClient(buildClient(mDelegate, sender));
		mWebView.setWebChromeClient(new WebControlsChrome(mDelegate));
		final ExposedJsInterface api = new ExposedJsInterface(sender, mMessageQueue, this);
		// Must match env.bmnative in InjectedBridge.SOURCE.
		mWebView.addJavascriptInterface(api, "bmnative");
		
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
	}
	
	public void cleanUp() {
		// Clearing the delegate first stops callbacks from reaching it while the view is torn
		// down.
		mDelegate.clear();
		mWebView.setWebViewClient(null);
		mWebView.setWebChromeClient(null);
		mWebView.stopLoading();
		mWebView.destroy();
	}
	
	private static WebViewClient buildClient(WebControlsDelegate delegate,final RpcSender sender) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new WebControlsClientHoneycomb(delegate, sender);
		}
		else {
			return new WebControlsClient(delegate, sender); 
		}	
	}
	
	public void load(String url) {
		mWebView.loadUrl(url);
	}
	
	public WebView getView() {
		return mWebView;
	}
	
	@Override
	public void onMessageToJs(InternalSession session) {
		// Copies the session's pending messages into the queue, then clears them so a later
		// notification does not deliver them twice.
		for(MessageToJs message: session.getMessagesToJs()) {
			mMessageQueue.addMessage(message);
		}
		
		session.clearMessagesToJs();
	}

	@Override
	public void onBridgeReady() {
		// Runs on the handler's thread after the bridge script reports it is ready.
		mDelegate.onWebControlsReady();
	}
}
