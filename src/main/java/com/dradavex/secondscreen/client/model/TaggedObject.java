/*
 * Encodes single values with a short string tag naming their type, followed by the value, so
 * mixed-type data can be read back without a schema. Parameter and TaggedArray use it for each
 * value. Both methods depend on the tag table staying identical on both ends.
 */
package com.dradavex.secondscreen.client.model;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

final class TaggedObject
{
  private TaggedObject()
  {
  }
  
  public static Object readTagged(Reader in) {
    Object val = null;
    // The tag is read first and selects the reader for the bytes that follow.
    String encoding = in.readUTF();

    if ("@".equals(encoding))
      val = in.readObject();
    else if ("i".equals(encoding))
      val = Integer.valueOf(in.readInt());
    else if ("I".equals(encoding))
      val = Long.valueOf(in.readUnsignedInt());
    else if ("s".equals(encoding))
      val = Short.valueOf(in.readShort());
    else if ("S".equals(encoding))
      val = Integer.valueOf(in.readShort() & 0xFFFF);
    else if ("f".equals(encoding))
      val = Float.valueOf(in.readFloat());
    else if ("d".equals(encoding))
      val = Double.valueOf(in.readDouble());
    else if ("B".equals(encoding))
      val = Boolean.valueOf(in.readBoolean());
    else if ("*".equals(encoding))
      val = in.readUTF();

    // Any tag not listed, including the empty tag, returns null without reading more bytes.
    return val;
  }
  
  /**
   * Emits the tags readTagged understands, except S, which this method never writes.
   */
  public static void writeTagged(Object val, Writer out)
  {
    // Externalisable is tested first, so objects with their own format are sent whole under the @
    // tag.
    if (val instanceof Externalisable) {
      out.writeUTF("@");
      out.writeObject((Externalisable) val);
    }
    else if (val instanceof String) {
      out.writeUTF("*");
      out.writeUTF((String) val);
    }
    else if (val instanceof Boolean) {
      out.writeUTF("B");
      out.writeBoolean((Boolean) val);
    }
    else if (val instanceof Integer) {
      out.writeUTF("i");
      out.writeInt((Integer) val);
    }
    else if (val instanceof Long) {
      out.writeUTF("I");
      // A Long is written as an unsigned int under I, and readTagged returns it as a Long.
      out.writeUnsignedInt((Long) val);
    } else if (val instanceof Float) {
      out.writeUTF("f");
      out.writeFloat((Float) val);
    }
    else if (val instanceof Double) {
      out.writeUTF("d");
      out.writeDouble((Double) val);
    } else if (val instanceof Short) {
      out.writeUTF("s");
      out.writeShort((Short) val);
    } else {
      // null and other types: a tag that readTagged reads back as null
      out.writeUTF("");
    }
  }
}
