/*
 * Declares one no-argument action that an owner invokes through perform.
 */
package mellerix.browser;

public interface Callback {
  void perform();
}
