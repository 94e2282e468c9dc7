/*
 * Sends the version string unchanged as the body to a fixed absolute address through addUrl rather
 * than addPath, and parses no reply itself.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

public abstract class ApiGetFirmwareVersion extends IoTHttpRequest {
    private final String apiName = "ApiGetFirmwareVersion";
    public ApiGetFirmwareVersion(String version) {
        addPostBody(version);
        addUrl("https://device.iot-vendor.example/api/cloudconfig/getVerLatestName?from=device");
    }
}
