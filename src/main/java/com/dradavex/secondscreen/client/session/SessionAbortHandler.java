/*
 * SecondScreenClient implements it by logging the message and disconnecting the current host.
 */
package com.dradavex.secondscreen.client.session;

/**
 * Ends a session that cannot go on, with the reason.
 */
public interface SessionAbortHandler {
    void abortWithMessage(String message);
}
