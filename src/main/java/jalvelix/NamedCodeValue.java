/*
 * Holds a name with a byte code and a byte level, plus the inherited flag. The name-only
 * constructor leaves code and level at zero, Java's default for byte fields.
 */
package jalvelix;

public class NamedCodeValue extends FlaggedValue {
    private String name;
    private byte code;
    private byte level;

    public NamedCodeValue(String name) {
        this.name = name;
    }

    public NamedCodeValue(String name, byte code, byte level) {
        this.name = name;
        this.code = code;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        this.level = level;
    }
}
