package mellerix.net2;

import mellerix.ui.Component;
import mellerix.browser.Log;
import mellerix.browser.KeyValueBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds a packet of typed records. Each record is a little-endian int type,
 * a little-endian int size and the record data.
 */
public class PacketWriter {
  /**
   * Ends each string field; its 2 bytes count in the record size.
   */
  public static final byte[] CRLF = new byte[] {
      13, 10};
  private byte[] intBuffer;
  private byte[] shortBuffer;
  private ByteArrayOutputStream buffer;

  public PacketWriter() {
    this.intBuffer = new byte[4];
    this.shortBuffer = new byte[2];
    this.buffer = new ByteArrayOutputStream(256);
  }

  public byte[] toByteArray() {
    return this.buffer.toByteArray();
  }

  /**
   * write a body
   * @param data byte[]
   */
  public void writeBody(byte[] data) {
    // Null writes nothing. An empty array still writes a type 24 header with size 0.
    if (data == null) {
      return;
    }

    try {
      writeInt(24);
      this.writeInt(data.length);
      this.buffer.write(data);
      this.buffer.flush();
    }
    catch (IOException ex) {
    }
  }

  /**
   * write k-v pair
   * @param key String
   * @param value String
   */
  public void writeKeyValue(String key, String value) {
    // The size counts each non-null part plus its CRLF. For example, "ab" and "xyz" give 2+2+3+2 =
    // 9, a 17-byte record. When both are null, a header of size 0 is still written.
    int dSize = 0;
    byte[] dArray1 = null, dArray2 = null;

    try {
      if (key != null) {
        dArray1 = key.getBytes("utf-8");
        dSize += dArray1.length;
        dSize += 2;
      }

      if (value != null) {
        dArray2 = value.getBytes("utf-8");
        dSize += dArray2.length;
        dSize += 2;
      }
    }
    catch (UnsupportedEncodingException ex) {
      return;
    }

    // ByteArrayOutputStream does not fail here; the catch exists only because write(byte[])
    // declares IOException.
    try {
      writeInt(23);
      writeInt(dSize);

      if (dArray1 != null) {
        buffer.write(dArray1);
        buffer.write(CRLF);
      }

      if (dArray2 != null) {
        this.buffer.write(dArray2);
        this.buffer.write(CRLF);
      }

      this.buffer.flush();
    }
    catch (IOException ex) {
    }
  }

  /**
   * write a string array
   * @param value String[]
   */
  public void writeStringList(String[] value) {
    // value must not be null. Null elements are left out with no placeholder, so positions are
    // lost. An empty array writes nothing.
    int count = value.length;

    if (count == 0) {
      return;
    }

    byte[][] dArray = new byte[count][];
    int dSize = 0;

    try {
      for (int i = 0; i < count; i++) {
        if (value[i] != null) {
          dArray[i] = value[i].getBytes("utf-8");
          dSize += dArray[i].length;
          dSize += 2;
        }
      }
    }
    catch (UnsupportedEncodingException ex1) {
      return;
    }

    try {
      writeInt(30);
      writeInt(dSize);

      for (int i = 0; i < count; i++) {
        if (dArray[i] != null) {
          buffer.write(dArray[i]);
          buffer.write(CRLF);
        }
      }

      this.buffer.flush();
    }
    catch (IOException ex) {
    }
  }

  /**
   * write pairs, one record per element
   * @param pairs Vector of String[] {key, value}
   */
  public void writePairs(Vector pairs) {
    if (pairs == null) {
      return;
    }

    // Writes one type 21 record per element, and a null element gives a record of size 0. A failed
    // encoding stops the loop, leaving earlier records written.
    for (int i = 0; i < pairs.size(); i++) {
      byte[] dArray1 = null, dArray2 = null;
      int dSize = 0;

      try {
        String[] values = (String[]) pairs.elementAt(i);

        if (values != null) {
          if (values[0] != null) {
            dArray1 = values[0].getBytes("utf-8");
            dSize += dArray1.length;
            dSize += 2;
          }

          if (values[1] != null) {
            dArray2 = values[1].getBytes("utf-8");
            dSize += dArray2.length;
            dSize += 2;
          }
        }
      }
      catch (UnsupportedEncodingException ex1) {
        return;
      }

      try {
        writeInt(21);
        writeInt(dSize);

        if (dArray1 != null) {
          buffer.write(dArray1);
          buffer.write(CRLF);
        }

        if (dArray2 != null) {
          this.buffer.write(dArray2);
          this.buffer.write(CRLF);
        }

        this.buffer.flush();
      }
      catch (IOException ex) {
      }
    }
  }

  /**
   * write request info: key, value and proxyInfo with major and minor appended,
   * each line ended with CRLF
   * @param key String
   * @param value String
   * @param type int record type
   */
  public void writeRequestInfo(String key, String value, String proxyInfo,
                               byte major, byte minor, int type) {
    // The key and value lines are always present and are empty when null. The third line is
    // proxyInfo followed by ",major,minor", with each number left out unless positive. For
    // example, "GET", "/a", null, 1, 0 give the lines GET, /a and ",1,", size 14.
    int dSize = 0;
    byte[] dArray1 = null, dArray2 = null, dArray3 = null;

    try {
      if (key != null) {
        dArray1 = key.getBytes("utf-8");
        dSize += dArray1.length;
      }

      dSize += 2;
      if (value != null) {
        dArray2 = value.getBytes("utf-8");
        dSize += dArray2.length;
      }

      dSize += 2;
      if (proxyInfo == null) {
        proxyInfo = "";
      }

      if (proxyInfo != null) {
        proxyInfo += ",";

        if (major > 0) {
          proxyInfo += major;
        }

        proxyInfo += ",";

        if (minor > 0) {
          proxyInfo += minor;
        }

        dArray3 = proxyInfo.getBytes("utf-8");
        dSize += dArray3.length;
        dSize += 2;
      }
    }
    catch (UnsupportedEncodingException ex1) {
      return;
    }

    try {
      writeInt(type);
      //fill size
      writeInt(dSize);

      if (dArray1 != null) {
        buffer.write(dArray1);
      }

      buffer.write(CRLF); //EOL

      if (dArray2 != null) {
        this.buffer.write(dArray2);
      }

      this.buffer.write(CRLF); //EOL

      if (proxyInfo != null) {
        if (dArray3 != null) {
          this.buffer.write(dArray3);
        }

        this.buffer.write(CRLF); //EOL
      }

      this.buffer.flush();
    }
    catch (IOException ex) {
    }
  }

  /**
   * write a string followed by CRLF
   * @param value String
   */
  public void writeString(String value) {
    // Writes a type 5 record. Null or empty text writes nothing.
    int dSize = 0;
    byte[] dArray = null;

    try {
      if (value != null) {
        dArray = value.getBytes("utf-8");
        if (dArray.length > 0) {
          dSize += 2; //for \r\n
          dSize += dArray.length;
        }
      }
    }
    catch (UnsupportedEncodingException ex) {
    }

    if (dSize == 0) {
      return; //empty text is not written
    }

    try {
      writeInt(5);
      writeInt(dSize);

      if (dArray != null) {
        buffer.write(dArray);
        buffer.write(CRLF);
      }

      buffer.flush();
    }
    catch (IOException ex1) {
    }
  }

  /**
   * write a string with a zero in its tail, followed by an int
   * @param value String
   */
  public void writeStringInt(String value, int type) {
    // The layout is the string bytes, a zero byte, then the int argument; the record type is
    // always 7. For example, "ab" gives size 2+1+4 = 7. A null string leaves only the int, so
    // dSize is never 0.
    int dSize = 0;
    byte[] dArray = null;

    try {
      if (value != null) {
        dArray = value.getBytes("utf-8");
        dSize += dArray.length;
        dSize += 1; //for the trailing zero, written after an empty string too
      }
    }
    catch (UnsupportedEncodingException ex) {
    }

    dSize += 4; //for an int
    if (dSize == 0) {
      return;
    }

    try {
      writeInt(7);
      writeInt(dSize);

      if (dArray != null) {
        buffer.write(dArray);
        buffer.write(0);
      }

      writeInt(type);

      buffer.flush();
      Log.log("m_byArrayOS length:" + buffer.size());
    }
    catch (IOException ex1) {
    }
  }

  /**
   * write value items
   * @param value Vector
   */
  public void writeValues(Vector value) {
    // Entries are built in a separate stream so the size is known before the header. Each entry is
    // a little-endian index, the utf-8 description and a zero byte. An empty vector writes a
    // record of size 0. An exception while building drops the whole record.
    ByteArrayOutputStream m_byArrayOS = new ByteArrayOutputStream(256);
    int iSize = value.size();

    try {
      for (int i = 0; i < iSize; i++) {
        Component item = (Component) value.elementAt(i);
        String s = item.getDescription(); //each item is written with its index
        Log.log("vIA value:" + s);

        this.writeIntTo(item.index, m_byArrayOS);

        if (s != null && s.length() > 0) {
          m_byArrayOS.write(s.getBytes("utf-8"));
        }

        m_byArrayOS.write(0);
      }

      m_byArrayOS.flush();

      byte[] dArray = m_byArrayOS.toByteArray();

      this.writeInt(25);
      this.writeInt(dArray.length);
      buffer.write(dArray);
      buffer.flush();
      Log.log("m_byArrayOS length:" + buffer.size());
    }
    catch (Exception ex) {
    }
    m_byArrayOS = null;
  }

  /**
   * write items that changed
   * @param value Hashtable
   */
  public void writeTable(Hashtable value) {
    if (value == null) {
      return;
    }

    // Same entry layout as writeValues, with type 26. Entries follow Hashtable enumeration order,
    // which is not fixed.
    ByteArrayOutputStream m_byArrayOS = new ByteArrayOutputStream(64);

    try {
      Enumeration keyEnum = value.keys();
      Integer key;
      String s2;

      for (; keyEnum.hasMoreElements(); ) {
        key = (Integer) keyEnum.nextElement();

        this.writeIntTo(key.intValue(), m_byArrayOS);
        s2 = (String) value.get(key);
        m_byArrayOS.write(s2.getBytes("utf-8"));
        m_byArrayOS.write(0);
      }

      m_byArrayOS.flush();
      byte[] dArray = m_byArrayOS.toByteArray();

      this.writeInt(26);
      this.writeInt(dArray.length);

      buffer.write(dArray);
      buffer.flush();
    }
    catch (Exception ex) {
    }
    m_byArrayOS = null;
  }

  /**
   * write bytes with name
   * @param index int
   * @param value byte[]
   * @param name String
   */
  public boolean writeBytesWithName(int index, byte[] value, String name) {
    // The layout is the index int, the name bytes, a zero byte, then the data. For example, a
    // 10-byte value named "a.jpg" gives 10+5+1+4 = 20. Returns false in every case.
    if (value == null) {
      return false;
    }

    int length = value.length;
    byte[] dArray = null;

    try {
      if (name != null) {
        dArray = name.getBytes("utf-8");
        length += dArray.length;
      }
    }
    catch (UnsupportedEncodingException ex) {
    }

    length++; //for zero, written after a null or empty name too
    length += 4; //sizeof(int)
    try {
      this.writeInt(27);
      this.writeInt(length);

      this.writeInt(index);

      if (dArray != null) {
        this.buffer.write(dArray);
      }

      this.buffer.write(0);

      this.buffer.write(value);
      this.buffer.flush();
    }
    catch (IOException ex2) {
    }

    return false;
  }

  /**
   * write a string followed by CRLF
   * @param value String
   */
  public void writeText(String value) {
    // Same as writeString, but with record type 6.
    int dSize = 0;
    byte[] dArray = null;

    try {
      if (value != null) {
        dArray = value.getBytes("utf-8");
        if (dArray.length > 0) {
          dSize += 2; //for \r\n
          dSize += dArray.length;
        }
      }
    }
    catch (UnsupportedEncodingException ex) {
    }

    if (dSize == 0) {
      return; //empty text is not written
    }

    try {
      writeInt(6);
      writeInt(dSize);

      if (dArray != null) {
        buffer.write(dArray);
        buffer.write(CRLF);
      }

      buffer.flush();
    }
    catch (IOException ex1) {
    }
  }

  /**
   * write a header line followed by CRLF; the Referer line is never set here
   * @param s String header line
   * @param s2 String unused
   */
  public void writeHeader(String s, String s2) {
    // Writes a type 2 record. Null or empty s writes nothing, so writeCookie with a null bundle
    // adds no record.
    int dSize = 0;
    byte[] dArray = null;
    byte[] dArray2 = null;
    String value = null;

    try {
      if (s != null) {
        dArray = s.getBytes("utf-8");
        if (dArray.length > 0) {
          dSize += 2; //for \r\n
          dSize += dArray.length;
        }
      }

      if (value != null) {
        dArray2 = (new StringBuffer("Referer:").append(value)).toString().
            getBytes("utf-8");
        if (dArray2.length > 0) {
          dSize += 2; //for \r\n
          dSize += dArray2.length;
        }
      }
    }
    catch (UnsupportedEncodingException ex) {
    }

    if (dSize == 0) {
      return; //empty text is not written
    }

    try {
      writeInt(2);
      writeInt(dSize);

      if (dArray != null) {
        buffer.write(dArray);
        buffer.write(CRLF);
      }

      if (dArray2 != null) {
        buffer.write(dArray2);
        buffer.write(CRLF);
      }

      buffer.flush();
    }
    catch (IOException ex1) {
    }
  }

  /**
   *
   * @param value KeyValueBundle
   */
  public void writeCookie(KeyValueBundle value, String s) {
    // No space follows "Cookie:", and s is passed on unused.
    String cookie = null;
    if (null != value) {
      cookie = "Cookie:" + value.toString();
    }
    this.writeHeader(cookie, s);
  }

  /**
   * write the title and file name of an uploaded file
   * @param title String
   * @param fileName String
   */
  public void writeFileName(String title, String fileName) {
    // Written as an ordinary type 23 key-value record.
    this.writeKeyValue(title, fileName);
  }

  /**
   * write an int in little-endian order
   * @param value int
   * @throws IOException
   */
  protected void writeInt(int value) throws IOException {
    // Lowest byte first: 258 becomes 02 01 00 00. The byte cast drops the sign bits that the
    // top-byte shift brings in.
    this.intBuffer[0] = (byte) (value & 0xff);
    this.intBuffer[1] = (byte) ( (value & 0xff00) >> 8);
    this.intBuffer[2] = (byte) ( (value & 0xff0000) >> 16);
    this.intBuffer[3] = (byte) ( (value & 0xff000000) >> 24);

    this.buffer.write(this.intBuffer);
  }

  /**
   * write an int in little-endian order to the given stream
   * @param value int
   * @throws IOException
   */
  protected void writeIntTo(int value, ByteArrayOutputStream byteArrayOS) throws
      IOException {
    // Shares intBuffer with writeInt, so one writer must not be used by two threads at once.
    this.intBuffer[0] = (byte) (value & 0xff);
    this.intBuffer[1] = (byte) ( (value & 0xff00) >> 8);
    this.intBuffer[2] = (byte) ( (value & 0xff0000) >> 16);
    this.intBuffer[3] = (byte) ( (value & 0xff000000) >> 24);

    byteArrayOS.write(this.intBuffer);
  }
}
