/*
 * Sends d-pad state on the DPAD channel with reliable ordered delivery, reusing one DpadState for
 * every change.
 */
package com.dradavex.secondscreen.client.session;

import com.dradavex.secondscreen.client.channel.CachedSender;
import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.channel.DpadHandler;
import com.dradavex.secondscreen.client.io.PacketSender;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.DpadState;

class DpadSender implements DpadHandler {

    private final CachedSender<DpadState> sender;
    private final DpadState dpad;

    DpadSender(final PacketSender packetSender) {
        this.sender =
            new CachedSender<DpadState>(packetSender, ChannelType.DPAD);
        this.sender.setReliability(Reliability.RELIABLE_ORDERED);
        this.dpad = new DpadState();
    }

    @Override
    public void onDpadChanged(final int horizontal, final int vertical) {
        // Both axes are narrowed to short, so values outside -32768..32767 wrap; 40000 becomes
        // -25536. The same object is sent each time, so its fields hold only the latest state.
        this.dpad.horizontal = (short) horizontal;
        this.dpad.vertical = (short) vertical;
        sender.send(this.dpad);
    }
}
