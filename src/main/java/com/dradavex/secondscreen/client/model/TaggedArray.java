/*
 * Variable-length array of mixed values sent under class id 21. Each value is prefixed with a type
 * tag by TaggedObject, so elements may differ in type.
 */
package com.dradavex.secondscreen.client.model;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

public class TaggedArray implements Externalisable
{
  private static final Object[] EMPTY_VALUES = new Object[0];
  private static final short CLASS_ID       = 21;

  /**
   * The shared empty array means a new instance writes a count of 0, not a null array.
   */
  public Object[] values = EMPTY_VALUES;

public TaggedArray() {
}

public void readExternal(Reader in) {
  // The count is a short, read and written before the tagged values. Unrecognised tags leave null
  // elements.
  int length = in.readShort();
  this.values = new Object[length];
  for (int i = 0; i < length; i++)
    this.values[i] = TaggedObject.readTagged(in);
}

public void writeExternal(Writer out)
{
  out.writeShort((short)this.values.length);
  for (Object val : this.values)
    TaggedObject.writeTagged(val, out);
}

public short getClassId() {
  return CLASS_ID;
}
}
