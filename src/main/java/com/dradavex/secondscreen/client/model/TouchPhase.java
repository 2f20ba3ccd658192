/*
 * Lifecycle phases of a touch, each with a fixed number from 1 to 5 that is used on the wire.
 */
package com.dradavex.secondscreen.client.model;

public enum TouchPhase
{
  BEGAN(1), 
  MOVED(2), 
  STATIONARY(3), 
  ENDED(4), 
  CANCELLED(5);
  
  private final int phase;
  
  private TouchPhase(int p)
  {
    this.phase = p;
  }
  
  public int getPhase() {
    return this.phase;
  }
  
  static TouchPhase fromInt(int p) {
    // Numbers map to declaration order, so 3 gives values()[2], which is STATIONARY. Any number
    // outside 1 to 5 throws ArrayIndexOutOfBoundsException, and reordering the constants would
    // change the mapping.
    return values()[p - 1];
  }
}
