/*
 * Declares an empty package-private abstract subclass of AbstractCollectionBase that adds no
 * members.
 */
package collections;

abstract class AbstractCollectionsBase extends AbstractCollectionBase {
}
