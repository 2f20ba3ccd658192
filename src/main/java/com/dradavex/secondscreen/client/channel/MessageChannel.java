/*
 * Runs each received Invoke against one fixed target object, using a method cache built once from
 * the target's runtime class.
 */
package com.dradavex.secondscreen.client.channel;

import com.dradavex.secondscreen.client.RpcTarget;
import com.dradavex.secondscreen.client.io.RpcMethodCache;
import com.dradavex.secondscreen.client.model.Invoke;

public class MessageChannel extends AbstractChannel<Invoke> {

    private final RpcTarget mTarget;
    private final RpcMethodCache mMethodCache;

    public MessageChannel(RpcTarget target) {
        super(Invoke.class);
        mTarget = target;
        mMethodCache = new RpcMethodCache(target.getClass());
    }

    @Override
    protected void handleMessage(Invoke invoke) {
        invoke.invoke(mTarget, mMethodCache);
    }

}
