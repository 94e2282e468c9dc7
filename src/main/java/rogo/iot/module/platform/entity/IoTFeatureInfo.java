/*
 * Records a device feature's id, name, load status and activation status, each replaceable through
 * a setter. The description is separate from these.
 */
package rogo.iot.module.platform.entity;

/**
 * A feature add-on of a device and its load and activation status.
 */
public class IoTFeatureInfo {
    private int id;
    private String name;
    private int loadStatus;
    private int activeStatus;
    private String desc;

    /**
     * The description is not a constructor argument and stays null until setDesc is called.
     */
    public IoTFeatureInfo(int id, String name, int loadStatus, int activeStatus) {
        this.id = id;
        this.name = name;
        this.loadStatus = loadStatus;
        this.activeStatus = activeStatus;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }

    public void setActiveStatus(int activeStatus) {
        this.activeStatus = activeStatus;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
