/*
 * Declares a single callback that hands one byte value to implementers.
 */
package mellerix.ui;

public interface ByteListener {
 
 void onValue(byte value);
 
}
