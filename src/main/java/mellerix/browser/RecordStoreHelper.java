/*
 * Singleton over MIDP record stores in which each key or store name is a whole RecordStore. write
 * and read treat a store as one value slot, while appendRecord, readRecordAt, setRecordAt and
 * deleteRecord treat it as a list of records. Each call opens and closes the store itself, and
 * record-store failures are swallowed so callers see null, true or no effect. remove, write,
 * appendRecord and deleteRecord hold a shared static lock while changing a store; setRecordAt
 * holds it only while overwriting, and reads take no lock.
 */
package mellerix.browser;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper implements KeyValueStore {

  private static byte[] lock = new byte[0];

  private static RecordStoreHelper instance;

  private static Hashtable cache = new Hashtable(10);

  private RecordStoreHelper() {
  }

  public static RecordStoreHelper getInstance() {
    if (null == instance) {
      instance = new RecordStoreHelper();
    }
    return instance;
  }

  public void remove(String key) {
    synchronized (lock) {
      try {
        // Deletes the entire store; a missing store raises an exception that is ignored.
        RecordStore.deleteRecordStore(key);
      } catch (RecordStoreException e) {
      }
    }
  }

  public boolean isStoreEmpty(String key) {
    RecordStore rs = null;
    try {
      // Opened without creating, so a missing store throws and is reported as empty.
      rs = RecordStore.openRecordStore(key, false);
      return rs.getNumRecords() <= 0;
    } catch (Exception e) {
      return true;
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception ex) {

      }
    }
  }

  public void write(String key, byte[] data) {
    RecordStore rs = null;
    try {
      Log.log("write to rms:" + key + "," + data.length);
      synchronized (lock) {
        rs = RecordStore.openRecordStore(key, true,
            RecordStore.AUTHMODE_PRIVATE, true);
        // only one key record for each store
        if (rs.getNumRecords() > 0) {
          RecordEnumeration r = rs.enumerateRecords(null, null, false);
          while (r.hasNextElement()) {
            rs.deleteRecord(r.nextRecordId());
          }
        }
        // Earlier records are deleted first, so read finds the newest value as the only record.
        rs.addRecord(data, 0, data.length);
      }
    } catch (RecordStoreException e) {
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Throwable t) {
      }
    }
  }

  public byte[] read(String key) {
    RecordStore rs = null;
    try {
      // Checking first avoids opening a missing store and returns null for one with no records.
      if (isStoreEmpty(key)) {
        return null;
      }
      rs = RecordStore.openRecordStore(key, false, RecordStore.AUTHMODE_PRIVATE,
          false);
      if (rs == null) {
        return null;
      }
      RecordEnumeration rEnum = rs.enumerateRecords(null, null, false);
      // Returns the first record enumerated, which is the single record write leaves.
      if (rEnum.hasNextElement())
        return rEnum.nextRecord();

    } catch (RecordStoreException e) {
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception ex) {

      }
    }
    return null;
  }

  public void appendRecord(String storeName, byte[] row) {
    RecordStore rs = null;
    try {
      synchronized (lock) {
        rs = RecordStore.openRecordStore(storeName, true);
        rs.addRecord(row, 0, row.length);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception ex) {

      }
    }
  }

  public void deleteRecord(String storeName, int index) {
    RecordStore rs = null;
    try {
      synchronized (lock) {
        rs = RecordStore.openRecordStore(storeName, true);
        // index here is an RMS record ID, which starts at 1, not a position as in readRecordAt and
        // setRecordAt.
        rs.deleteRecord(index);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception ex) {

      }
    }
  }

  public byte[] readRecordAt(String storeName, int index) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(storeName, false,
          RecordStore.AUTHMODE_PRIVATE, false);
      if (!hasNoRecords(rs)) {
        byte[] b = null;
        RecordEnumeration r = rs.enumerateRecords(null, null, false);
        byte[] rowdata;
        int e = 0;
        // Walks records in enumeration order and returns the one at position index, e.g. index 2
        // gives the third; past the end or on a missing store the result is null.
        while (r.hasNextElement()) {
          rowdata = r.nextRecord();
          if (e == index) {
            b = rowdata;
            break;
          }
          e++;
        }
        return b;
      }
    } catch (RecordStoreException e) {
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception ex) {

      }
    }
    return null;
  }

  public void setRecordAt(String storeName, byte[] b, int index) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(storeName, true);
      // An empty or newly created store gets b appended whatever index is, while a non-empty store
      // only has an existing position overwritten; an index past the end writes nothing.
      if (!hasNoRecords(rs)) {
        synchronized (lock) {
          RecordEnumeration r = rs.enumerateRecords(null, null, false);
          int e = 0;
          while (r.hasNextElement()) {
            int id = r.nextRecordId();
            if (e == index) {
              rs.setRecord(id, b, 0, b.length);
              break;
            }
            e++;
          }
        }
      } else {
        rs.addRecord(b, 0, b.length);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception ex) {

      }
    }
  }

  public boolean hasNoRecords(RecordStore rs) {
    int r = 0;
    try {
      r = rs.getNumRecords();
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
      // A store that is not open counts as empty.
      return true;
    }
    return r <= 0;
  }

}
