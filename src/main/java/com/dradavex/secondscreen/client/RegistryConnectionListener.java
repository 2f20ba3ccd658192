/*
 * Added through SecondScreenClient.addRegistryConnectionListener, so several may listen at once.
 */
package com.dradavex.secondscreen.client;

/**
 * Told when the registry connection is made (after registering) or lost.
 */
public interface RegistryConnectionListener {
	void onRegistryConnectionChanged(boolean connected);
}
