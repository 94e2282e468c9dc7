package rogo.iot.module.sigmesh;

import rogo.iot.module.utils.ByteUtil;

/**
 * The keys of a BLE mesh network, as the cloud keeps them in {@code extraInfo.bleMesh} of a location or a device:
 * {@code {"uuid":"<32hex>","networkKeys":["<32hex>"],"appKeys":["<32hex>"]}}.
 */
public class MeshKeyInfo {
    private String uuid;
    private String[] networkKeys;
    private String[] appKeys;

    public MeshKeyInfo() {
    }

    public MeshKeyInfo(String uuid, String[] networkKeys, String[] appKeys) {
        this.uuid = uuid;
        this.networkKeys = networkKeys;
        this.appKeys = appKeys;
    }

    /** A new network: a random uuid, one network key and one app key, 16 bytes each as 32 hex digits. */
    public static MeshKeyInfo generateNewBleMesh() {
        return new MeshKeyInfo(randomKey(), new String[]{randomKey()}, new String[]{randomKey()});
    }

    private static String randomKey() {
        return ByteUtil.bytesToHex(ByteUtil.randomBytes(16));
    }

    public String getUuid() {
        return uuid;
    }

    public String[] getNetworkKeys() {
        return networkKeys;
    }

    public String[] getAppKeys() {
        return appKeys;
    }
}
