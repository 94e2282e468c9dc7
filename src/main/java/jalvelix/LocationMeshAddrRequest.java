/*
 * Requests a location's mesh address from location/meshaddr/{id} and passes it as an int to the
 * subclass's onMeshAddrReceived.
 */
package jalvelix;

import com.google.gson.JsonObject;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

/**
 * The next free mesh unicast address of a location ({@code {"meshAddr":n}}).
 */
public abstract class LocationMeshAddrRequest extends IoTApiRequest {
    public LocationMeshAddrRequest(String locationId) {
        addPath(String.format("location/meshaddr/%s?key=default", locationId));
    }

    @Override
    public void onResult(String result) {
        // Reads only the meshAddr field of the reply object; for example, {"meshAddr":5} gives 5.
        onMeshAddrReceived(new GsonJsonUtil().fromJson(result, JsonObject.class).get("meshAddr").getAsInt());
    }

    protected abstract void onMeshAddrReceived(int meshAddr);
}
