/*
 * Posts caller JSON to location/add and hands the cloud's reply, parsed as LocationRecord, to
 * handleResult.
 */
package jalvelix;

public abstract class LocationAddRequest extends ApiRequest<LocationRecord> {
    public LocationAddRequest(String json) {
        addPostBody(json);
        addPath("location/add?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, LocationRecord.class));
    }
}
