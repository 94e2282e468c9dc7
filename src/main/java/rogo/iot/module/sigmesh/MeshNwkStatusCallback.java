package rogo.iot.module.sigmesh;

/**
 * What a mesh session reports about its network and its link to the node.
 */
public interface MeshNwkStatusCallback {
    /** The network keys are loaded (or could not be). */
    void onNetworkReady(boolean isReady);

    /**
     * The link to the node: 31 open on the provisioning service, 30 open on the proxy service (a provisioned node),
     * 4 closed, 20/21 could not be opened (the radio's codes).
     */
    void onMeshConnectionStateChange(int state);
}
