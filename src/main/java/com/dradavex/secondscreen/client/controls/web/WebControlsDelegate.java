/*
 * Callbacks through which the web controls report readiness, load outcome and progress.
 */
package com.dradavex.secondscreen.client.controls.web;

public interface WebControlsDelegate {
	void onWebControlsReady();

	void onWebControlsLoaded();

	void onWebControlsLoadFailed();

	void onWebControlsProgress(int progress);
}
