/*
 * Empty public class with no fields or methods.
 */
package jalvelix;

public class PlaceholderHolder {
}
