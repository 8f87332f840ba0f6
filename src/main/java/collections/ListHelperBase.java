/*
 * Declares an empty package-private abstract subclass of AbstractListBase that adds no members of
 * its own.
 */
package collections;

abstract class ListHelperBase extends AbstractListBase {
}
