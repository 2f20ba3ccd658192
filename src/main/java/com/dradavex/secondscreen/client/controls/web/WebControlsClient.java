/*
 * Follows the WebView page lifecycle. It tells the delegate once about the first finished load,
 * and about failures that happen before it. After that, it reports each new page start to the
 * remote side as an onControlsUrlChange invoke through the RpcSender.
 */
package com.dradavex.secondscreen.client.controls.web;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradavex.secondscreen.client.channel.RpcSender;

class WebControlsClient extends WebViewClient {
	private final WebControlsDelegate mDelegate;
	private final RpcSender mSender;

	/**
	 * Set to true at the first onPageFinished and never reset, so it separates the initial load
	 * from every later navigation.
	 */
	private boolean mHasLoaded = false;

	private static final String TAG = "WebControlsClient";

	WebControlsClient(WebControlsDelegate delegate, RpcSender sender) {
		mDelegate = delegate;
		mSender = sender;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.i(TAG, "Started loading " + url);

		// Don't notify if we're starting for the first time.
		if (mHasLoaded) {
			Log.d(TAG, "onControlsUrlChange " + url);
			// Passes the new URL by name so the receiving side can follow navigation inside the
			// controls.
			mSender.sendInvoke("onControlsUrlChange", url);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.i(TAG, "Finished loading " + url);

		if (!mHasLoaded) {
			mHasLoaded = true;
			mDelegate.onWebControlsLoaded();
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Log.e(TAG, "Failed to load " + failingUrl + " " + description);

		// Only report a failure of the initial load
		if (!mHasLoaded) {
			mDelegate.onWebControlsLoadFailed();
		}
	}
}
