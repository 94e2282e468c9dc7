/*
 * Holds a camera's model together with the address and login used to reach it.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * The RTSP access of an IP camera, kept in the device's extra info.
 */
public class IoTIpCameraInfo {
    /**
     * model is fixed at construction. url, port, usrId and pwd each have a setter, so the access
     * details can change later.
     */
    private String model;
    private String url;
    private int port;
    private String usrId;
    private String pwd;

    /**
     * Values are stored without any validation.
     */
    public IoTIpCameraInfo(String model, String url, int port, String usrId, String pwd) {
        this.model = model;
        this.url = url;
        this.port = port;
        this.usrId = usrId;
        this.pwd = pwd;
    }

    public String getModel() {
        return model;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
