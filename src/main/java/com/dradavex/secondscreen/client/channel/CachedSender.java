/*
 * A channel sender that passes the same Packet object to every send, overwriting its channel,
 * reliability, sequence and message each time instead of creating a new one.
 */
package com.dradavex.secondscreen.client.channel;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.PacketSender;

public class CachedSender<T extends Externalisable> extends ChannelSender<T> {

    private final Packet mPacket;

    public CachedSender(PacketSender sender, ChannelType channel){
        super(sender, channel);
        mPacket = new Packet();
    }

    @Override
    protected Packet getPacket() {
        return mPacket;
    }
}
