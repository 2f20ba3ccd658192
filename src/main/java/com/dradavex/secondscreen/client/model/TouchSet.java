/*
 * Collection of active touches keyed by id, sent under class id 6. Incoming pointer events update
 * individual touches. The phase helpers then age touches between sends: BEGAN or MOVED become
 * STATIONARY, and ENDED or CANCELLED are dropped. On the wire, the set is a count followed by each
 * touch in Touch's own format.
 */
package com.dradavex.secondscreen.client.model;

import android.util.SparseArray;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

public class TouchSet implements Externalisable
{
  private final SparseArray<Touch> tset;
  private static final short CLASS_ID = 6;
  
  public TouchSet() {
    this.tset = new SparseArray<Touch>();
  }

  public void setTouch(Touch touch, int id) {
    this.tset.put(id, touch);
  }

  public Touch getTouch(int id) {
    return this.tset.get(id);
  }
  
  /**
   * After this call, a touch reports MOVED again only if moveTo changes its position.
   */
  public void markStationaryTouches() {
    int length = this.tset.size();
    
    for (int i = 0; i < length; i++) {
      Touch touch = this.tset.valueAt(i);
      if (touch.getPhase() == TouchPhase.MOVED || touch.getPhase() == TouchPhase.BEGAN)
        touch.setPhase(TouchPhase.STATIONARY);
    }
  }
  
  public void clearCompletedTouches() {
    // Iterates backward because remove shifts later indices down. A forward loop would skip the
    // entry after each removal.
    for (int i = this.tset.size() - 1; i >= 0; i--) {
      Touch touch = this.tset.valueAt(i);
      if (touch.getPhase() == TouchPhase.CANCELLED || touch.getPhase() == TouchPhase.ENDED)
        this.tset.remove(this.tset.keyAt(i));
    }
  }
  
  /**
   * Only marks touches as CANCELLED. They stay in the set until clearCompletedTouches removes
   * them.
   */
  public void cancelAllTouches() {
    int length = this.tset.size();
    for (int i = 0; i < length; i++) {
      Touch touch = this.tset.valueAt(i);
      touch.setPhase(TouchPhase.CANCELLED);
    }
  }
  
  public boolean hasTouches() {
    return this.tset.size() != 0;
  }
  
  public void readExternal(Reader in)
  {
    // Touches are added by their own id without clearing first, so reading into a non-empty set
    // merges with it, and a repeated id replaces the earlier touch.
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      Touch touch = new Touch();
      touch.readExternal(in);
      this.tset.put(touch.touchId, touch);
    }
  }
  
  public void writeExternal(Writer out)
  {
    int length = this.tset.size();
    // Writes in SparseArray index order, which is ascending by key.
    out.writeInt(length);
    for (int i = 0; i < length; i++) {
      Touch touch = this.tset.valueAt(i);
      touch.writeExternal(out);
    }
  }
  
  public void clear() {
    this.tset.clear();
  }
  
  public short getClassId()
  {
    return CLASS_ID;
  }
  
  public String toString() {
    return this.tset.toString();
  }
}
