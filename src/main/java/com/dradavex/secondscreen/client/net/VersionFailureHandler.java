package com.dradavex.secondscreen.client.net;

/**
 * Notified when the local and a remote device's software versions are incompatible
 */
public interface VersionFailureHandler {

    /**
     * The remote device's version of the software is too old for this device.
     */
    void remoteWasTooOld();

    /**
     * This device's version of the software is too old for the remote device.
     */
    void deviceWasTooOld();
}
