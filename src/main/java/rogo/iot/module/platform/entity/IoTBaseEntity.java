package rogo.iot.module.platform.entity;

/**
 * Base of the entities the cloud sends and the local store keeps: creation and update times as the cloud writes them.
 */
public abstract class IoTBaseEntity {
    private String createdAt;
    private String updatedAt;

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
