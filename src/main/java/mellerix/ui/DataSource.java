/*
 * Contract for a source that supplies a value, a title and raw bytes.
 */
package mellerix.ui;

public interface DataSource {
   String getValue();

   String getTitle();

   byte[] getBytes();
}
