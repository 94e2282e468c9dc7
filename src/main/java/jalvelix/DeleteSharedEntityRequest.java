/*
 * Builds a cloud POST that removes a share described by caller JSON.
 */
package jalvelix;

public abstract class DeleteSharedEntityRequest extends ResultApiRequest {
    public DeleteSharedEntityRequest(String json) {
        addPostBody(json);
        addPath("share/delete?key=default");
    }
}
