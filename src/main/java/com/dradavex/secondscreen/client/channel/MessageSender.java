/*
 * Sends remote calls as Invoke payloads over a channel, which is MESSAGE unless another is given,
 * with reliable ordered delivery. sendInvoke passes an empty return-method name,
 * sendInvokeWithReturn passes the caller's, and both end in the same send.
 */
package com.dradavex.secondscreen.client.channel;

import com.dradavex.secondscreen.client.io.PacketSender;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.Invoke;

public class MessageSender implements RpcSender {

    private final ChannelSender<Invoke> mSender;

    public MessageSender(PacketSender sender, ChannelType type){
        mSender = new ChannelSender<Invoke>(sender, type);
        // Set once here, so every Invoke from this sender uses this reliability.
        mSender.setReliability(Reliability.RELIABLE_ORDERED);
    }

    public MessageSender(PacketSender sender){
        this(sender, ChannelType.MESSAGE);
    }

    @Override
    public void sendInvoke(String method, Object... parameters){
        sendInvokeInternal(method, "", parameters);
    }

    public void sendInvokeWithReturn(String method, String returnMethod, Object... parameters) {
        sendInvokeInternal(method, returnMethod, parameters);
    }

    private void sendInvokeInternal(String method, String returnMethod, Object[] parameters) {
        Invoke invoke = new Invoke(method, parameters);
        invoke.setReturnMethodName(returnMethod);
        mSender.send(invoke);
    }

}
