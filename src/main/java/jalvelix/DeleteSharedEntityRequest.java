package jalvelix;

public abstract class DeleteSharedEntityRequest extends ResultApiRequest {
    public DeleteSharedEntityRequest() {
        addPath("share/delete?key=default");
    }
}
