/*
 * Shared accessors for form controls, implemented by BaseItem and ValueItem.
 */
package mellerix.ui2;

public interface  ItemInfo {
    void activate();

    String getTitle();
    String getValue();

    void setValue(String s);

	String getTip();

    int getMaxLength();
    int getConstraints();
}
