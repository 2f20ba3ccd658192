/*
 * Forwards page console output from the WebView to the Android log at a matching priority, and
 * passes each load progress update on to the delegate.
 */
package com.dradavex.secondscreen.client.controls.web;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebControlsChrome extends WebChromeClient {
	private final WebControlsDelegate mDelegate;

	private static final String TAG = "WebView";

	WebControlsChrome(WebControlsDelegate delegate) {
		mDelegate = delegate;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		String message = String.format("%s:%d - %s", cm.sourceId(),
				cm.lineNumber(), cm.message());

		switch (cm.messageLevel()) {
		case TIP:
		case LOG:
			Log.i(TAG, message);
			break;
		case WARNING:
			Log.w(TAG, message);
			break;
		case ERROR:
			Log.e(TAG, message);
			break;
		case DEBUG:
			Log.d(TAG, message);
			break;
		}

		// Returning true marks the console message as handled by this client.
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		Log.d(TAG, "WebView Loading Progress: " + newProgress);

		mDelegate.onWebControlsProgress(newProgress);
	}
}
