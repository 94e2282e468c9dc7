/*
 * Plain mutable holder for a camera account's access token, account id and app key, plus the
 * device's series number, verify code, supported event codes and per-element info keyed by
 * integer. No field is checked or derived, and each getter returns exactly what its setter or
 * constructor stored. The array and the map are shared by reference, not copied.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTElementInfo;

public class IoT3rdCameraInfo {
    private String accessToken;
    private String accountId;
    private String appKey;
    private HashMap<Integer,IoTElementInfo> elementInfos;
    private String seriesNo;
    private int[]   eventSupport;
    private String verifyCode;

    /**
     * Leaves every field null; callers fill them through the setters.
     */
    public IoT3rdCameraInfo(){

    }

    /**
     * Sets only the three credential fields; element infos, series number, event support and
     * verify code stay null until set.
     */
    public IoT3rdCameraInfo(String accessToken, String accountId, String appKey){
        this.accessToken = accessToken;
        this.accountId = accountId;
        this.appKey = appKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public HashMap<Integer, IoTElementInfo> getElementInfos() {
        return elementInfos;
    }

    public void setElementInfos(HashMap<Integer, IoTElementInfo> elementInfos) {
        this.elementInfos = elementInfos;
    }

    public String getSeriesNo() {
        return seriesNo;
    }

    public void setSeriesNo(String seriesNo) {
        this.seriesNo = seriesNo;
    }

    public int[] getEventSupport() {
        return eventSupport;
    }

    public void setEventSupport(int[] eventSupport) {
        this.eventSupport = eventSupport;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
