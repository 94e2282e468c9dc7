package jalvelix;

/** A Wi-Fi device waiting for its configuration, as the device announces it. */
public class WifiDeviceInfo extends FlaggedValue {
    private String name;
    private String uuid;
    private String location;
    private int type;

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setType(int type) {
        this.type = type;
    }
}
