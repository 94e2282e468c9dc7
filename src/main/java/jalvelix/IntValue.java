/*
 * Holds one mutable int together with the inherited flag, as a FlaggedValue result.
 */
package jalvelix;

public class IntValue extends FlaggedValue {
    private int value;

    public IntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
