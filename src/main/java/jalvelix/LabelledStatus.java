package jalvelix;

/** A reply status (the flag: success) with the label (new id) the device returned. */
public class LabelledStatus extends FlaggedValue {
    private final String label;

    public LabelledStatus(String label, boolean success) {
        super(success);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
