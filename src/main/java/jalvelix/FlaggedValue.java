/*
 * Base for value holders that carry one boolean flag, false unless set by a constructor or the
 * setter.
 */
package jalvelix;

public abstract class FlaggedValue {
    private boolean flag;

    public FlaggedValue() {
    }

    public FlaggedValue(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
