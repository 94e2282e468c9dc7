/*
 * Three integer constants holding the values 0, 1 and 2.
 */
package jalvelix;

public class StateKind {
    public static final int KIND_ZERO = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
}
