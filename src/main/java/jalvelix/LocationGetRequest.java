/*
 * Fetches one location by uuid from location/get/{uuid} and hands the parsed LocationRecord to
 * handleResult.
 */
package jalvelix;

public abstract class LocationGetRequest extends ApiRequest<LocationRecord> {
    public LocationGetRequest(String uuid) {
        addPath(String.format("location/get/%s?key=default", uuid));
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, LocationRecord.class));
    }
}
