/*
 * Class with no members, which carries no state and no behavior.
 */
package jalvelix;

public class EmptyMarker {

}
