/*
 * Static factory that builds a new MeshProxyConnectionHandler on each call.
 */
package rogo.iot.module.sigmesh;

public class SigMeshFactory {
    private SigMeshFactory() {
    }

    public static MeshProxyConnectionHandler facMeshProxyConnectionHandler() {
        return new MeshProxyConnectionHandler();
    }
}
