package com.dradavex.secondscreen.client.net;

/**
 * What the socket workers report to: received packets, lost devices and version failures.
 */
interface WorkerDelegate extends BMConnection, VersionFailureHandler {
}
