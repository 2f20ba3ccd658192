/*
 * Runs received Invokes on a target that may be set later. Messages that arrive with no target are
 * queued, and setTarget replays the queue in arrival order before it clears the queue.
 */
package com.dradavex.secondscreen.client.channel;

import com.dradavex.secondscreen.client.RpcTarget;
import com.dradavex.secondscreen.client.io.RpcMethodCache;
import com.dradavex.secondscreen.client.model.Invoke;

import java.util.ArrayList;
import java.util.List;

public class SdkMessageChannel extends AbstractChannel<Invoke> {

    private RpcTarget mTarget;
    private RpcMethodCache mMethodCache;
    private final List<Invoke> mPendingInvokes;

    public SdkMessageChannel() {
        super(Invoke.class);
        mPendingInvokes = new ArrayList<Invoke>();
    }

    public void setTarget(RpcTarget target) {
        mTarget = target;
        // A null target keeps the old method cache and makes later messages queue again.
        if (mTarget != null) {
            mMethodCache = new RpcMethodCache(target.getClass());
            for (Invoke invoke : mPendingInvokes) {
                invoke.invokeCoerce(mTarget, mMethodCache);
            }
            mPendingInvokes.clear();
        }
    }

    @Override
    protected void handleMessage(Invoke invoke) {
        if (mTarget != null) {
            invoke.invokeCoerce(mTarget, mMethodCache);
        } else {
            mPendingInvokes.add(invoke);
        }
    }

}
