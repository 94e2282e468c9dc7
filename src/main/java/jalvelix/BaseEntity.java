/*
 * Abstract supertype with no members, extended by several entity classes in this package.
 */
package jalvelix;

public abstract class BaseEntity {
}
