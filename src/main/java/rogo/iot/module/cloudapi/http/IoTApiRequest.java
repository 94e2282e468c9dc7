package rogo.iot.module.cloudapi.http;

/**
 * A request to the IoT cloud API: it carries the app key and secret and, once signed in, the user's access token.
 */
public abstract class IoTApiRequest extends IoTHttpRequest {
}
