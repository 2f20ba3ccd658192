/*
 * Notified with the session each time a message for JavaScript is queued.
 */
package com.dradavex.secondscreen.client.session;

public interface MessageToJsListener {
    void onMessageToJs(InternalSession sessionData);
}
