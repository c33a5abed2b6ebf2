/*
 * A Tag implementation with no members, serving as a plain marker.
 */
package mellerix.browser;

final class EmptyTag implements Tag {
}
