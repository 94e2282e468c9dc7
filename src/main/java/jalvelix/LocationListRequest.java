/*
 * Fetches the location list from location/get and hands the parsed ArrayList of LocationRecord to
 * handleResult.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class LocationListRequest extends ApiRequest<ArrayList<LocationRecord>> {
    public LocationListRequest() {
        addPath("location/get?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<LocationRecord>>() {}.getType()));
    }
}
