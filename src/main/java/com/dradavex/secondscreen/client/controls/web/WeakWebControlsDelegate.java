/*
 * Forwards each WebControlsDelegate callback to a weakly held target, doing nothing once that
 * target is collected or clear() has been called, so the web view clients that hold this wrapper
 * do not keep the real delegate alive.
 */
package com.dradavex.secondscreen.client.controls.web;

import java.lang.ref.WeakReference;

class WeakWebControlsDelegate implements WebControlsDelegate {
	private final WeakReference<WebControlsDelegate> mDelegate;
	
	WeakWebControlsDelegate(final WebControlsDelegate delegate) {
		mDelegate = new WeakReference<WebControlsDelegate>(delegate);
	}
	
	/**
	 * Cuts off all further forwarding; WebControls.cleanUp calls it first.
	 */
	void clear() {
		mDelegate.clear();
	}
	
	@Override
	public void onWebControlsReady() {
		final WebControlsDelegate delegate = mDelegate.get();
		if(delegate != null) {
			delegate.onWebControlsReady();
		}
	}
	
	@Override
	public void onWebControlsLoaded() {
		final WebControlsDelegate delegate = mDelegate.get();
		if(delegate != null) {
			delegate.onWebControlsLoaded();
		}
	}
	
	@Override
	public void onWebControlsLoadFailed() {
		final WebControlsDelegate delegate = mDelegate.get();
		if(delegate != null) {
			delegate.onWebControlsLoadFailed();
		}
	}
	
	@Override
	public void onWebControlsProgress(final int progress) {
		final WebControlsDelegate delegate = mDelegate.get();
		if(delegate != null) {
			delegate.onWebControlsProgress(progress);
		}
	}
}
