/*
 * Channel identifiers. asInt gives the number that senders stamp on packets and that ChannelSorter
 * dispatches on.
 */
package com.dradavex.secondscreen.client.channel;

public enum ChannelType {

    BROADCAST(0),
    ACCELERATION(1),
    TOUCH(2),
    MESSAGE(3),
    STRING(4),
    BYTES(5),
    GYRO(6),
    ORIENTATION(7),
    DPAD(8),
    SLIDER(9),
    SDK_MESSAGE(10);

    private final int type;

    ChannelType(int type) {
        this.type = type;
    }

    int asInt(){
        return type;
    }

}
