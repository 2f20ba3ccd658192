/*
 * Passed back to SecondScreenClient.connectToHost to pick a host.
 */
package com.dradavex.secondscreen.client;

/**
 * A game host listed by the registry.
 */
public interface HostInfo {
	String getName();

	String getId();
}
