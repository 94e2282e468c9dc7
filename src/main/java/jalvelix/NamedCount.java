/*
 * Holds a name and count as a FlaggedValue; both are fixed at construction and cannot change.
 */
package jalvelix;

public class NamedCount extends FlaggedValue {
    private final String name;
    private final int count;

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
