/*
 * Holds one endpoint's fixed id, plus its status and input and output cluster ids set later.
 */
package rogo.iot.module.platform.entity;

/**
 * An endpoint of a Zigbee device and its clusters.
 */
public class IoTZigbeeEndpoint {
    private final int id;
    private int status;
    /**
     * The cluster arrays are stored by reference as given.
     */
    private int[] inClusters;
    private int[] outClusters;

    public IoTZigbeeEndpoint(int id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setInClusters(int[] inClusters) {
        this.inClusters = inClusters;
    }

    public void setOutClusters(int[] outClusters) {
        this.outClusters = outClusters;
    }
}
