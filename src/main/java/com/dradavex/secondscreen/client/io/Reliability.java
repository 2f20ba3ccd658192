/*
 * Delivery modes coded by ordinal; fromInt throws ArrayIndexOutOfBoundsException for codes outside
 * 0 to 2.
 */
package com.dradavex.secondscreen.client.io;

public enum Reliability {
    
    UNRELIABLE,
    
    RELIABLE_UNORDERED,
    
    RELIABLE_ORDERED;

    public static Reliability fromInt(int reliability) {
        return values()[reliability];
    }
}
