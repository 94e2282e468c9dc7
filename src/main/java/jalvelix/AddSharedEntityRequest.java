/*
 * Builds a cloud POST that adds a share from caller-supplied JSON.
 */
package jalvelix;

public abstract class AddSharedEntityRequest extends ResultApiRequest {
    public AddSharedEntityRequest(String json) {
        addPostBody(json);
        addPath("share/add?key=default");
    }
}
