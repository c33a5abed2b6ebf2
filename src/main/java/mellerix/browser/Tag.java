/*
 * Marker interface with no methods; EmptyTag implements it unchanged.
 */
package mellerix.browser;

public interface Tag {
}
