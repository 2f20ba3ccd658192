/*
 * One touch point: its position, the screen size it was measured on, an id and a TouchPhase. It is
 * written inline by TouchSet and is not an Externalisable object itself. moveTo and setPhase drive
 * the phase while TouchSet advances and removes touches between sends.
 */
package com.dradavex.secondscreen.client.model;

import android.graphics.PointF;

import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

public class Touch
{
  private PointF position = new PointF(0.0F, 0.0F);
  private int screenWidth;
  private int screenHeight;
  /**
   * Package-private so TouchSet can key touches by this id after reading them.
   */
  int touchId;
  /**
   * Stays null on instances built with the no-arg constructor until readExternal sets it.
   */
  private TouchPhase phase;
  
  public Touch() {}
  
  public Touch(int touchId, float x, float y, int w, int h)
  {
    this.position.set(x, y);
    this.touchId = touchId;
    this.phase = TouchPhase.BEGAN;
    this.screenWidth = w;
    this.screenHeight = h;
  }
  
  public void moveTo(float x, float y) {
    // A move to the same coordinates changes nothing, not even the phase.
    if (this.position.x != x || this.position.y != y) {
      this.position.set(x, y);
      
      // Only a STATIONARY touch becomes MOVED. A BEGAN touch keeps BEGAN, so its start is still
      // reported even if it moved before being sent.
      if (this.phase == TouchPhase.STATIONARY)
        this.phase = TouchPhase.MOVED;
    }
  }
  
  public TouchPhase getPhase() {
    return this.phase;
  }
  
  public void setPhase(TouchPhase newPhase) {
    this.phase = newPhase;
  }
  
  public void readExternal(Reader in) {
    // Field order is x, y, width, height, phase, id, matching writeExternal. The two arguments are
    // evaluated left to right, so x is read before y.
    this.position = new PointF(in.readFloat(), in.readFloat());
    this.screenWidth = in.readShort();
    this.screenHeight = in.readShort();
    // The phase is stored as its 1-based number; see TouchPhase.fromInt.
    this.phase = TouchPhase.fromInt(in.readInt());
    this.touchId = in.readInt();
  }
  

  public void writeExternal(Writer out)
  {
    out.writeFloat(this.position.x);
    out.writeFloat(this.position.y);
    // Width and height go out as shorts, so they must fit in the short range to read back
    // unchanged.
    out.writeShort((short)this.screenWidth);
    out.writeShort((short)this.screenHeight);
    out.writeInt(this.phase.getPhase());
    out.writeInt(this.touchId);
  }
}
