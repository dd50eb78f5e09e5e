/*
 * Empty abstract class that extends u.d_2 and adds no members.
 */
package collections;

public abstract class CollectionsBase extends u.d_2 {
}
