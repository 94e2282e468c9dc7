/*
 * Holds one mutable string together with the inherited flag, as a FlaggedValue result.
 */
package jalvelix;

public class TextValue extends FlaggedValue {
    private String text;

    public TextValue(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
