/*
 * Base for channel handlers that accept only one message type: processPacket checks the packet's
 * message against the class given to the constructor and passes matching messages to
 * handleMessage.
 */
package com.dradavex.secondscreen.client.channel;

import android.util.Log;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.PacketHandler;

abstract class AbstractChannel<T extends Externalisable> implements PacketHandler {

    private static final String TAG = "AbstractChannel";

    private final Class<T> mClass;

    AbstractChannel(Class<T> clazz){
        mClass = clazz;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void processPacket(Packet packet) {
        Externalisable message = packet.getMessage();
        // The runtime check is what makes the unchecked cast below hold; a message of any other
        // type is only logged and then dropped.
        if(mClass.isInstance(message)){
            handleMessage((T) message);
        } else {
            Log.w(TAG, "Unexpected payload: was " + message.getClass().getSimpleName()
                + ", but expected " + mClass.getSimpleName());
        }
    }

    protected abstract void handleMessage(T message);

}
