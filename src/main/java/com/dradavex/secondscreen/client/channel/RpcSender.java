/*
 * Sending side for named remote calls with any arguments.
 */
package com.dradavex.secondscreen.client.channel;

public interface RpcSender {

    void sendInvoke(String method, Object... parameters);

}
