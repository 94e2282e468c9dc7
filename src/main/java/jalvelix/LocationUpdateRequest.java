/*
 * Posts caller JSON to location/update and hands the cloud's reply, parsed as LocationRecord, to
 * handleResult.
 */
package jalvelix;

public abstract class LocationUpdateRequest extends ApiRequest<LocationRecord> {
    public LocationUpdateRequest(String json) {
        addPostBody(json);
        addPath("location/update?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, LocationRecord.class));
    }
}
