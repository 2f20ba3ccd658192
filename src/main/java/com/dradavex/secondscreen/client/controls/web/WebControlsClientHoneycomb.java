/*
 * Answers any request whose URL ends in bm-inject.js locally with the InjectedBridge script bytes
 * instead of loading it. Every other request falls back to the default handling.
 */
package com.dradavex.secondscreen.client.controls.web;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dradavex.secondscreen.client.channel.RpcSender;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class WebControlsClientHoneycomb extends WebControlsClient {
	WebControlsClientHoneycomb(WebControlsDelegate delegate, RpcSender sender) {
		super(delegate, sender);
	}

	private static final String TAG = "WebControlsClientHoneycomb";

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// Matches on the suffix only, so any host or path ending in that file name gets the
		// bridge.
		if (url.endsWith("bm-inject.js")) {
			Log.d(TAG, "injecting javascript bridge");
			byte[] source = InjectedBridge.SOURCE_BYTES;
			// A fresh stream is made per request, because each response reads its stream to the
			// end.
			InputStream data = new ByteArrayInputStream(source);
			return new WebResourceResponse("text/javascript", "UTF-8", data);
		}

		return super.shouldInterceptRequest(view, url);
	}
}
