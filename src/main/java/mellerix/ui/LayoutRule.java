/*
 * Strategy that sizes and positions the children of a widget group.
 */
package mellerix.ui;

public interface LayoutRule {
   void layout(WidgetGroup group);
}
