package com.dradavex.secondscreen.client;

/**
 * Marks an object whose {@link RpcMethod} methods may be called by name from the remote side.
 */
public interface RpcTarget {
}
