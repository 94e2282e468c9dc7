/*
 * Asks for the extra info of one service at user/extrainfo/{service}; subclasses handle the raw
 * answer.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class UserExtraInfoRequest extends IoTApiRequest {
    public UserExtraInfoRequest(String service) {
        addPath(String.format("user/extrainfo/%s?key=default", service));
    }
}
