package jalvelix;

/** A paired device reported by a gateway: its hex id (name), product id and profile/type. */
public class NamedIdentifiedEntry extends FlaggedValue {
    private final String name;
    private final String id;
    private final int type;

    public NamedIdentifiedEntry(String name, String id, int type) {
        this.name = name;
        this.id = id;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
