/*
 * Sends each incoming packet to the handler registered for the packet's channel number; packets on
 * channels with no handler are logged and dropped.
 */
package com.dradavex.secondscreen.client.channel;

import android.util.Log;
import android.util.SparseArray;

import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.PacketHandler;

public class ChannelSorter implements PacketHandler {

    private static final String TAG = "ChannelSorter";

    private final SparseArray<PacketHandler> mChannels;

    public ChannelSorter(){
        mChannels = new SparseArray<PacketHandler>();
    }

    public void addChannel(ChannelType type, PacketHandler handler) {
        // Registering a second handler for the same type replaces the first one.
        mChannels.put(type.asInt(), handler);
    }

    @Override
    public void processPacket(Packet packet) {
        PacketHandler handler = mChannels.get(packet.getChannel());
        if(handler != null){
            handler.processPacket(packet);
        } else {
            Log.i(TAG, "Not processing packet: " + packet);
        }
    }

}
