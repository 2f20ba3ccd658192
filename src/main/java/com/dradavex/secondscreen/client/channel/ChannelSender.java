/*
 * Wraps each payload in a Packet stamped with a fixed channel number, the current reliability and
 * a sequence number, then passes it to a PacketSender; subclasses change only how the Packet is
 * obtained.
 */
package com.dradavex.secondscreen.client.channel;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.PacketSender;
import com.dradavex.secondscreen.client.io.Reliability;

import java.util.concurrent.atomic.AtomicInteger;

class ChannelSender<T extends Externalisable> {

    private final int channel;
    /**
     * Stays at this default until setReliability is called.
     */
    private Reliability reliability = Reliability.UNRELIABLE;
    private final PacketSender sender;
    /**
     * Sequence numbers start at 1, and getAndIncrement gives each send its own value even when
     * several threads send.
     */
    private final AtomicInteger localSequence = new AtomicInteger(1);

    public ChannelSender(PacketSender sender, ChannelType channel) {
        this.channel = channel.asInt();
        this.sender = sender;
    }

    Packet getPacket() {
        return new Packet();
    }

    public final void send(T payload){
        Packet packet = getPacket();
        packet.setChannel(channel);
        packet.setReliability(reliability);
        packet.setSequence(localSequence.getAndIncrement());
        packet.setMessage(payload);
        sender.send(packet);
    }

    public void setReliability(Reliability reliability){
        this.reliability = reliability;
    }

    public Reliability getReliability(){
        return reliability;
    }
}
