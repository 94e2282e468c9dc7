/*
 * Gson-mapped set of optional details for a device: mesh keys, IR header and remote, camera info,
 * a map of paired entries, linked device ids and a verify code. Each field is read and written
 * under the key named in its @SerializedName, so renaming a field doesn't change the stored JSON.
 * The class has no logic, and its getters return the stored references, so arrays and the map are
 * shared with callers. DeviceInfoConverter turns whole instances into JSON strings and back.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import rogo.iot.module.platform.entity.ZbPaired;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.sigmesh.MeshKeyInfo;

public class DeviceDetail extends BaseEntity {

    /**
     * Uses the same JSON key, bleMesh, as BleMeshEntity, so both read the same mesh key object
     * from matching JSON.
     */
    @SerializedName("bleMesh")
    private MeshKeyInfo meshKeyInfo;

    /**
     * The JSON key is the lower-case mdkey, which differs from the field name.
     */
    @SerializedName("mdkey")
    private String mdKey;

    /**
     * Stays null when the JSON has no eventSupport key, which is different from an empty array.
     */
    @SerializedName("eventSupport")
    private int[] eventSupport;

    @SerializedName("seriesNo")
    private String seriesNo;

    /**
     * Stored under the shortened key ipCamInf.
     */
    @SerializedName("ipCamInf")
    private IoTIpCameraInfo ipCameraInfo;

    /**
     * Declared as a HashMap, so Gson builds a HashMap keyed by string. The field stays null when
     * the key is absent.
     */
    @SerializedName("zbPaireds")
    private HashMap<String, ZbPaired> zbPaireds;

    @SerializedName("irHeader")
    private String irHeader;

    @SerializedName("irRemote")
    private IoTIrRemote irRemote;

    @SerializedName("linkingSpotifyId")
    private String linkingSpotifyId;

    @SerializedName("linkingSpotifyName")
    private String linkingSpotifyName;

    /**
     * Null when absent from the JSON. Callers have to tell that case apart from an empty array.
     */
    @SerializedName("linkedDeviceIds")
    private String[] linkedDeviceIds;

    @SerializedName("verifyCode")
    private String verifyCode;

    public IoTIrRemote getIrRemote() {
        return irRemote;
    }

    public void setIrRemote(IoTIrRemote irRemote) {
        this.irRemote = irRemote;
    }

    /**
     * Returns the array itself, so a caller that changes its elements changes this object.
     */
    public int[] getEventSupport() {
        return eventSupport;
    }

    public void setEventSupport(int[] eventSupport) {
        this.eventSupport = eventSupport;
    }

    public MeshKeyInfo getMeshKeyInfo() {
        return meshKeyInfo;
    }

    public void setMeshKeyInfo(MeshKeyInfo meshKeyInfo) {
        this.meshKeyInfo = meshKeyInfo;
    }

    public String getSeriesNo() {
        return seriesNo;
    }

    public void setSeriesNo(String seriesNo) {
        this.seriesNo = seriesNo;
    }

    /**
     * Returns the live map, so entries added or removed by a caller show up in this object and in
     * the JSON built from it later.
     */
    public HashMap<String, ZbPaired> getZbPaireds() {
        return zbPaireds;
    }

    public void setZbPaireds(HashMap<String, ZbPaired> zbPaireds) {
        this.zbPaireds = zbPaireds;
    }

    public String getMdKey() {
        return mdKey;
    }

    public void setMdKey(String mdKey) {
        this.mdKey = mdKey;
    }

    public IoTIpCameraInfo getIpCameraInfo() {
        return ipCameraInfo;
    }

    public void setIpCameraInfo(IoTIpCameraInfo ipCameraInfo) {
        this.ipCameraInfo = ipCameraInfo;
    }

    public String getIrHeader() {
        return irHeader;
    }

    public void setIrHeader(String irHeader) {
        this.irHeader = irHeader;
    }

    /**
     * Returns the stored array without copying it.
     */
    public String[] getLinkedDeviceIds() {
        return linkedDeviceIds;
    }

    public void setLinkedDeviceIds(String[] linkedDeviceIds) {
        this.linkedDeviceIds = linkedDeviceIds;
    }

    public String getLinkingSpotifyId() {
        return linkingSpotifyId;
    }

    public void setLinkingSpotifyId(String linkingSpotifyId) {
        this.linkingSpotifyId = linkingSpotifyId;
    }

    public String getLinkingSpotifyName() {
        return linkingSpotifyName;
    }

    public void setLinkingSpotifyName(String linkingSpotifyName) {
        this.linkingSpotifyName = linkingSpotifyName;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
