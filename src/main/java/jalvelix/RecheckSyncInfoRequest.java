package jalvelix;

/**
 * Sends the sync info of the entities just synced; the answer is the cloud's sync info of them.
 */
public abstract class RecheckSyncInfoRequest extends GetSyncInfoRequest {
    public RecheckSyncInfoRequest(String json) {
        addPostBody(json);
        addPath("sync/check?key=default");
    }
}
