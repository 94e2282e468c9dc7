/*
 * Linear search of an int array that returns true at the first equal element, so duplicates cost
 * nothing extra.
 */
package rogo.iot.module.utils;

public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** False for a null array. */
    public static boolean hasIntValue(int[] array, int value) {
        if (array == null) return false;
        for (int v : array) {
            if (v == value) return true;
        }
        return false;
    }
}
