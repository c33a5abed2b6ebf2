/*
 * Holds a name, a category and ordered key-value pairs kept at matching positions in two Vectors,
 * and converts them to and from a byte form. Every string is written as a two-byte length followed
 * by its UTF-8 bytes, in the order name, category, pair count, then key and value for each pair.
 * For name a, category b and pair k=v the result is the 14 bytes 00 01 61 00 01 62 00 01 00 01 6B
 * 00 01 76.
 */
package mellerix.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class KeyValueBundle {

  private String category;

  private String name;

  public Vector keys = new Vector(10);

  public Vector values = new Vector(10);

  /**
   * 反序列化
   * 
   * @param bytes
   */
  public KeyValueBundle(byte[] bytes) {
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    DataInputStream inputStream = new DataInputStream(bais);
    try {
      byte[] buffer = new byte[bytes.length]; // no field is longer than the record
      // Reading repeats while bytes remain, so concatenated bundles leave the last name and
      // category and merge all their pairs; any exception ends parsing and keeps what was read so
      // far.
      while (inputStream.available() > 0) {
        short length = inputStream.readShort();
        String key;
        String val;
        if (inputStream.read(buffer, 0, length) >= 0) {
          name = new String(buffer, 0, length, "utf-8");
        } else {
          continue;
        }
        length = inputStream.readShort();
        if (inputStream.read(buffer, 0, length) >= 0) {
          category = new String(buffer, 0, length, "utf-8");
        } else {
          continue;
        }
        length = inputStream.readShort();
        int size = length;
        for (int i = 0; i < size; i++) {
          length = inputStream.readShort();
          if (inputStream.read(buffer, 0, length) >= 0) {
            key = new String(buffer, 0, length, "utf-8");
          } else {
            continue;
          }
          length = inputStream.readShort();
          if (inputStream.read(buffer, 0, length) >= 0) {
            val = new String(buffer, 0, length, "utf-8");
          } else {
            continue;
          }
          this.putPair(key, val);
        }
      }
    } catch (Exception e) {
    }
  }

  public boolean matches(String name, String category) {
    // The given category must start with the stored one, so a bundle in category news matches
    // news/local.
    return name.equals(this.name) && category.startsWith(this.category);
  }

  public KeyValueBundle(String name, String category, String key, String value) {
    this.name = name;
    this.category = category;
    putPair(key, value);
  }

  public void removeKey(String key) {
    if (key != null && keys.contains(key)) {
      int index = keys.indexOf(key);
      // Both Vectors lose the same position to keep keys and values aligned.
      keys.removeElementAt(index);
      values.removeElementAt(index);
    }
  }

  public void putPair(String key, String value) {
    if (key != null && value != null) {
      // An existing key keeps its position and only its value changes, so toBytes order stays
      // stable.
      if (!keys.contains(key)) {
        keys.addElement(key);
        values.addElement(value);
      } else {
        int index = keys.indexOf(key);
        keys.setElementAt(key, index);
        values.setElementAt(value, index);
      }
    }
  }

  /**
   * Serialization
   * 
   * @return the serialized bundle, or null if it is incomplete
   * @throws IOException
   */
  public byte[] toBytes() throws IOException {
    // A bundle without a name serializes to null rather than partial bytes.
    if (keys == null || values == null || name == null) {
      return null;
    }
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bo);
    byte[] nameBytes = name.getBytes("utf-8");
    byte[] categoryBytes = category.getBytes("utf-8");
    int size = keys.size();
    dos.writeShort(nameBytes.length);
    dos.write(nameBytes);

    dos.writeShort(categoryBytes.length);
    dos.write(categoryBytes);

    dos.writeShort(size);
    for (int i = 0; i < size; ++i) {
      String key = (String) keys.elementAt(i);
      // Null entries, possible because the Vectors are public, are written as n and v.
      if (key == null) {
        key = "n";
      }
      String value = (String) values.elementAt(i);
      if (value == null) {
        value = "v";
      }
      byte[] keyBytes = key.getBytes("utf-8");
      byte[] valBytes = value.getBytes("utf-8");
      dos.writeShort(keyBytes.length);
      dos.write(keyBytes);

      dos.writeShort(valBytes.length);
      dos.write(valBytes);
    }
    dos.close();
    return bo.toByteArray();
  }

  public String toString() {
    int size = keys.size();
    StringBuffer sb = new StringBuffer(100);
    // Produces key=value; for each pair, e.g. a=1;b=2;.
    for (int i = 0; i < size; ++i) {
      sb.append((String) keys.elementAt(i)).append('=').append(
          (String) values.elementAt(i)).append(';');
    }
    return sb.toString();
  }
}
