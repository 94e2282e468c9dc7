/*
 * Posts caller JSON to linking/add and hands the reply, parsed as LinkingRecord, to handleResult.
 */
package jalvelix;

public abstract class LinkingAddRequest extends ApiRequest<LinkingRecord> {
    public LinkingAddRequest(String linkId, String json) {
        addPostBody(json);
        // A null linkId leaves the linkId query parameter out entirely.
        addPath("linking/add?key=default" + (linkId != null ? "&linkId=" + linkId : ""));
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, LinkingRecord.class));
    }
}
