/*
 * Has the same onHostListChanged signature that SecondScreenClient forwards from
 * RegistryConnection.ChangeListener.
 */
package com.dradavex.secondscreen.client;

import java.util.List;

/**
 * Told of the registry's host list each time it changes; the list is read-only.
 */
public interface HostListListener {
	void onHostListChanged(List<HostInfo> hosts);
}
