/*
 * Keeps a per-install app id, taken from the time in seconds when it was first needed and saved in
 * preferences so later runs reuse it. The id is kept both as bytes and as hex. Requests go through
 * the cloud API handler. When asked, the app id, the lowercase MQTT endpoint and the app name are
 * added to the request path first. Subclasses supply onEvent.
 */
package jalvelix;

import java.util.Date;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.utils.ByteUtil;

public abstract class CloudApiBase {
    private final String TAG = "CloudSync";
    /**
     * The three %s slots take, in order, the app id hex, the MQTT endpoint and the app name.
     */
    private static final String QUERY_FORMAT = "&fromid=%s&endpoint=%s&partner=%s";
    private byte[] appIdBytes;
    private String appIdHex;

    public CloudApiBase() {
        int appIdbyTime = AppPref.getPrefUtil().getInt("appid_by_time", 0);
        // A stored 0 means no id has been saved yet, so the current epoch seconds are saved and
        // every later instance reads that same value back.
        if (appIdbyTime == 0) {
            appIdbyTime = (int) (new Date().getTime() / 1000);
            AppPref.getPrefUtil().setInt("appid_by_time", appIdbyTime);
        }
        appIdBytes = ByteUtil.intToBytes(appIdbyTime);
        appIdHex = "";
        // Each byte becomes two lowercase hex digits through %02x; for example, bytes 0x65 and
        // 0x1a give "651a".
        for (byte st : appIdBytes)
            appIdHex += String.format("%02x", st);
    }



    public void callApi(IoTHttpRequest request) {
        callApiWithParams(request,false);
    }

    public void callApiWithParams(IoTHttpRequest request, boolean needAppId) {
        ILogR.D(TAG, "callApi", request.getPath(),needAppId);
        if (needAppId) {
            String endpoint = AppDao.getLowerMqttEndpoint();
            String partner = AppDao.getAppName();
            String param = String.format(QUERY_FORMAT, appIdHex, endpoint, partner);
            // With no existing path, the parameters become the whole path; otherwise they are
            // appended to it.
            if (request.getPath() == null)
                request.addPath(param);
            else
                request.addPath(request.getPath() + param);
        }
        IoTCloud.getApiHandler().callHttpRequest(request);
    }

    public abstract void onEvent(IoTEventNotify action, String id);

    public byte[] getAppIdBytes() {
        return appIdBytes;
    }

    public String getAppIdHex() {
        return appIdHex;
    }
}
