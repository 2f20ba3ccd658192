/*
 * Receives parse progress in bytes and the finished scheme from ControlSchemeParseTask.
 */
package com.dradavex.secondscreen.client.controls.parser;

public interface ParseDelegate
{
	public void setParseProgress(final int progress);
	public void handleControlScheme(final ControlScheme scheme);
}
