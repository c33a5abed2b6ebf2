/*
 * Declares one callback through which implementers receive a MenuItem.
 */
package mellerix.ui;

public interface ResultListener {
 void onResult(MenuItem item);
}
