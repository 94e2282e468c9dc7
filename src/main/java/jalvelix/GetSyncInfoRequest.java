package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

/**
 * The cloud's sync info: the last update time of every entity of the user.
 */
public abstract class GetSyncInfoRequest extends IoTApiRequest {
    public GetSyncInfoRequest() {
        addPath("sync/get?key=default");
    }

    @Override
    public void onResult(String result) {
        ArrayList<SyncInfo> items = new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<SyncInfo>>() {}.getType());
        onItemResponse(items);
    }

    protected abstract void onItemResponse(ArrayList<SyncInfo> items);
}
